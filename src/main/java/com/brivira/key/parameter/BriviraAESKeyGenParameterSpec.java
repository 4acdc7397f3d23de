package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

/**
 * This class specifies AES specific key pair parameters
 */
public class BriviraAESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {
    /**
     * AES IVs are 16 bytes, the AES block size.
     */
    private static final int IV_SIZE = 16;

    /**
     * Constructs an empty {@link BriviraAESKeyGenParameterSpec}
     * <p>
     * Defaults are: key size = 256, non-extractable:false, persistent:false
     *
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraAESKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        super(256, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), false, false);
    }

    /**
     * Constructs an empty {@link BriviraAESKeyGenParameterSpec} with attributes defined in CloudHSM SDK
     * <p>
     * Defaults are: key size = 256,
     * defaults define by map should be defined by user
     *
     * @param cloudHsmKeyAttributesMap CloudHSM SDK attributes, defines are CloudHSM SDK level
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraAESKeyGenParameterSpec(CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(256, cloudHsmKeyAttributesMap);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given key size
     * <p>
     * Defaults are: non-extractable:false, persistent:false
     *
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraAESKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException {
        super(keySize, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), false, false);
    }


    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given key size and attributes defined in CloudHSM SDK
     * <p>
     * Defaults define by map should be defined by user
     *
     * @param keySize                  key size
     * @param cloudHsmKeyAttributesMap CloudHSM SDK attributes, defines are CloudHSM SDK level
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraAESKeyGenParameterSpec(int keySize, CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(keySize, cloudHsmKeyAttributesMap);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given IV and other attributes
     * <p>
     * Defaults are: key size = 256
     *
     * @param iv IV used in wrapping/unwrapping
     * @deprecated use alternative constructor
     */
    @Deprecated
    public BriviraAESKeyGenParameterSpec(byte[] iv, String label, boolean persistent, boolean nextractable)
            throws InvalidAlgorithmParameterException {
        // The IV size is passed so the superclass can check the supplied IV against it.
        super(256, IV_SIZE, iv, label, persistent, nextractable);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given IV and attributes defined in CloudHSM SDK
     * <p>
     * Defaults are: key size = 256
     * defaults define by map should be defined by user
     *
     * @param iv                       IV used in wrapping/unwrapping
     * @param cloudHsmKeyAttributesMap attributes defined in CloudHSM SDK
     */
    public BriviraAESKeyGenParameterSpec(byte[] iv, CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(256, IV_SIZE, iv, cloudHsmKeyAttributesMap);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given AES key size
     *
     * @param nbytes key size
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraAESKeyGenParameterSpec(int nbytes, String label, boolean persistent, boolean nextractable)
            throws InvalidAlgorithmParameterException {
        super(nbytes, label, persistent, nextractable);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given key size and IV
     *
     * @param nbytes key size
     * @param iv     IV used in wrapping/unwrapping
     * @throws InvalidAlgorithmParameterException
     * @deprecated use alternative constructor
     */
    @Deprecated
    public BriviraAESKeyGenParameterSpec(int nbytes, byte[] iv, String label, boolean persistent, boolean nextractable)
            throws InvalidAlgorithmParameterException {
        super(nbytes, IV_SIZE, iv, label, persistent, nextractable);
    }

    /**
     * Constructs a {@link BriviraAESKeyGenParameterSpec} initialized
     * with the given key size and IV and attributes defined in CloudHSM SDK
     *
     * @param nbytes                   key size
     * @param iv                       IV used in wrapping/unwrapping
     * @param cloudHsmKeyAttributesMap CloudHSM  SDK attributes, defines are CloudHSM SDK level
     */
    public BriviraAESKeyGenParameterSpec(int nbytes, byte[] iv, CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(nbytes, IV_SIZE, iv, cloudHsmKeyAttributesMap);
    }

    /**
     * Must stay sorted ascending, because checkKeySize uses binary search. Sizes are in bits.
     */
    private final static int[] SUPPORTED_KEY_SIZES = new int[]{128, 192, 256};

    @Override
    protected int[] getSupportedKeySizes() {
        // A clone is returned so callers cannot change the shared table.
        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError(
                "AES_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // A negative binarySearch result means keySize is absent; for example 200 is rejected and
        // 192 accepted.
        if (Arrays.binarySearch(getSupportedKeySizes(), keySize) < 0)
            throwKeySizeError();
    }
}
