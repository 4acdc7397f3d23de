/*
 * Extends the JDK RSA key generation spec with CloudHSM attributes for the public and private
 * keys, kept in one CloudHsmKeyPairAttributesMap. Each constructor lets the superclass store the
 * size and exponent, then checks the size against a fixed list and rejects null or even exponents.
 * It also requires both labels to be non-empty, throwing IllegalArgumentException on any failure.
 * Extractable and persistent flags are set only on the private key, and the getters read them back
 * from there.
 */
package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.CloudHsmKeyPairAttributesMap;
import com.amazonaws.cloudhsm.SupportsCloudHsmKeyPairAttributes;
import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

public class BriviraRSAKeyGenParameterSpec
        extends RSAKeyGenParameterSpec implements SupportsCloudHsmKeyPairAttributes {
    /**
     * Returns a copy so callers cannot change the list that checkKeySize relies on.
     */
    @Deprecated
    public static int[] getSupportedKeySizes() {
        return SUPPORTED_KEY_SIZES.clone();
    }

    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent) {
        // Labels default to "ck_rsa_public_<uuid>" and "ck_rsa_private_<uuid>", with a
        // non-extractable, non-persistent private key.
        this(keysize, publicExponent,
                BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_public"),
                BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_private"),
                false, false);
    }

    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent, String publicKeyLabel,
            String privateKeyLabel, boolean isExtractable, boolean isPersistent) {
        super(keysize, publicExponent);

        // Argument validation
        checkKeySize(keysize);
        validatePublicExponent(publicExponent);

        validatePrivateLabel(privateKeyLabel);
        validatePublicLabel(publicKeyLabel);

        this.keyPairAttributesMap.getPrivate().setLabel(privateKeyLabel);
        this.keyPairAttributesMap.getPrivate().setExtractable(isExtractable);
        this.keyPairAttributesMap.getPrivate().setToken(isPersistent);
        this.keyPairAttributesMap.getPublic().setLabel(publicKeyLabel);
    }

    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent,
                                        CloudHsmKeyPairAttributesMap userProvidedKeyPairAttributesMap) {
        super(keysize, publicExponent);

        // Argument validation
        checkKeySize(keysize);
        validatePublicExponent(publicExponent);

        // Default attributes
        this.keyPairAttributesMap.putAll(
                new CloudHsmKeyPairAttributesMap(CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR));

        // User provided attributes
        if (null != userProvidedKeyPairAttributesMap) {
            this.keyPairAttributesMap.putAll(userProvidedKeyPairAttributesMap);
        }

        // Checked only after merging, since the final labels are known only then.
        validatePrivateLabel(this.keyPairAttributesMap.getPrivate().getLabel());
        validatePublicLabel(this.keyPairAttributesMap.getPublic().getLabel());
    }

    private void validatePrivateLabel(String privateKeyLabel) {
        if (privateKeyLabel == null || privateKeyLabel.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PRIVATE_LABEL"));
        }
    }

    private void validatePublicLabel(String publicKeyLabel) {
        if (publicKeyLabel == null || publicKeyLabel.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PUBLIC_LABEL"));
        }
    }

    public String getPublicKeyLabel() {
        return this.keyPairAttributesMap.getPublic().getLabel();
    }

    public String getPrivateKeyLabel() {
        return this.keyPairAttributesMap.getPrivate().getLabel();
    }

    public boolean isExtractable() {
        return this.keyPairAttributesMap.getPrivate().isExtractable();
    }

    public boolean isPersistent() {
        return this.keyPairAttributesMap.getPrivate().isToken();
    }

    private void checkKeySize(int keysize) {
        // Binary search needs SUPPORTED_KEY_SIZES sorted ascending, and a negative result means
        // the size was not found. For example, 2048 is at index 1 and passes, while 2000 gives a
        // negative index and fails.
        int index = Arrays.binarySearch(SUPPORTED_KEY_SIZES, keysize);
        if (0 > index) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_WRONG_SIZE"));
        }
    }

    private void validatePublicExponent(BigInteger exponent) {
        if (exponent == null) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_NULL_EXPONENT"));
        }
        // Oddness test: 65537 leaves remainder 1 and passes, while 4 leaves 0 and is rejected.
        if (exponent.remainder(new BigInteger("2")).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_EVEN_EXPONENT"));
        }
    }

    /**
     * Must stay in ascending order for the binary search in checkKeySize.
     */
    private static final int[] SUPPORTED_KEY_SIZES =
        {1024, 2048, 2304, 2560, 2816, 3072, 3328, 3584, 3840, 4096};

    private final CloudHsmKeyPairAttributesMap keyPairAttributesMap = new CloudHsmKeyPairAttributesMap();

    @Override
    public CloudHsmKeyPairAttributesMap getCloudHsmKeyPairAttributesMap() {
        // Returns the live internal map, so changes made through it alter this spec.
        return keyPairAttributesMap;
    }

}
