package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.CloudHsmKeyPairAttributesMap;
import com.amazonaws.cloudhsm.SupportsCloudHsmKeyPairAttributes;
import com.brivira.cfm2.Util;
import com.brivira.utils.MessageUtil;

import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class specifies EC key pair parameters
 */
public class BriviraECGenParameterSpec extends ECGenParameterSpec implements SupportsCloudHsmKeyPairAttributes {
    public final static String PRIME256V1 = "prime256v1";
    public final static String PRIME256 = "secp256r1";
    public final static String PRIME384 = "secp384r1";
    public final static String K256 = "secp256k1";

    /**
     * Names are stored lower case, and the constructors lower-case input before the lookup, so
     * matching ignores case.
     */
    final private static String[] SUPPORTED_NAMES = {PRIME256V1, PRIME256, PRIME384, K256};

    /**
     * Creates Brivira EC spec with default public and private keys
     *
     * @param name of the EC parameters
     */
    public BriviraECGenParameterSpec(String name) {
        // Labels are generated for both keys; the private key defaults to non-extractable and
        // non-persistent.
        this(name, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_public"),
                BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_private"), false, false);
    }

    /**
     * Creates Brivira EC spec with key properties
     *
     * @param name        name of EC parameters
     * @param publicLabel public key label
     * @param label       private key label
     * @param persistent  storage type true for long-term (NVRAM) or false for temporary (DRAM).
     * @param extractable true to allow exiting the module or false otherwise.
     */
    public BriviraECGenParameterSpec(String name, String publicLabel, String label, boolean extractable, boolean persistent) {
        super(name);
        // toLowerCase throws NullPointerException for a null name, but super has already rejected
        // null by then.
        if (!Arrays.asList(SUPPORTED_NAMES).contains(name.toLowerCase())) {
            throw new IllegalArgumentException(
                    MessageUtil.getError("EC_WRONG_NAME"));
        }
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(label);

        keyPairAttributesMap.getPrivate().setLabel(label);
        keyPairAttributesMap.getPrivate().setExtractable(extractable);
        keyPairAttributesMap.getPrivate().setToken(persistent);

        // A null public label leaves the public label at the map default.
        if (null != publicLabel) {
            keyPairAttributesMap.getPublic().setLabel(publicLabel);
        }
    }

    /**
     * wrap CloudHSM SDK
     *
     * @param name        name of EC parameters
     * @param cloudHsmKeyPairAttributesMap CloudHSM SDK specific key attributes
     */
    public BriviraECGenParameterSpec(String name, CloudHsmKeyPairAttributesMap cloudHsmKeyPairAttributesMap) {
        super(name);
        if (!Arrays.asList(SUPPORTED_NAMES).contains(name.toLowerCase())) {
            throw new IllegalArgumentException(
                    MessageUtil.getError("EC_WRONG_NAME"));
        }
        // Permissive generation defaults are applied first, so caller entries override them and
        // unset attributes keep the defaults.
        keyPairAttributesMap.putAll(new CloudHsmKeyPairAttributesMap(CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR));
        if (null != cloudHsmKeyPairAttributesMap) {
            keyPairAttributesMap.putAll(cloudHsmKeyPairAttributesMap);
        }
        // label validation
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(keyPairAttributesMap.getPublic().getLabel());
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(keyPairAttributesMap.getPrivate().getLabel());
    }

    /**
     * Maps only 256 and 384; any other size gives a null name, which the ECGenParameterSpec
     * constructor rejects.
     */
    private static HashMap<Integer, String> size_name = new HashMap<>();

    static {
        size_name.put(256, "secp256r1");
        size_name.put(384, "secp384r1");
    }


    @Deprecated
    public BriviraECGenParameterSpec(int keySize, String publicLabel, String privateLabel, boolean extractable,
                                    boolean privateKeyToken) {
        super(size_name.get(keySize));
        String name = getName();
        // secp256k1 cannot be reached through size_name, so int-size construction supports only
        // the P-256 and P-384 curves.
        if (!(name.equalsIgnoreCase(PRIME256V1) ||
                name.equalsIgnoreCase(PRIME256) ||
                name.equals(PRIME384))) {
            throw new IllegalArgumentException(
                    MessageUtil.getError("EC_WRONG_NAME"));
        }
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(privateLabel);

        keyPairAttributesMap.getPrivate().setLabel(privateLabel);
        keyPairAttributesMap.getPrivate().setExtractable(extractable);
        keyPairAttributesMap.getPrivate().setToken(privateKeyToken);

        if (null != publicLabel) {
            keyPairAttributesMap.getPublic().setLabel(publicLabel);
        }
    }

    /**
     * wrap CloudHSM SDK
     *
     * @param keySize                      key size selecting the named curve
     * @param cloudHsmKeyPairAttributesMap CloudHSM SDK specific key attributes
     */
    public BriviraECGenParameterSpec(int keySize, CloudHsmKeyPairAttributesMap cloudHsmKeyPairAttributesMap) {
        super(size_name.get(keySize));
        String name = getName();
        if (!(name.equalsIgnoreCase(PRIME256V1) ||
                name.equalsIgnoreCase(PRIME256) ||
                name.equals(PRIME384))) {
            throw new IllegalArgumentException(
                    MessageUtil.getError("EC_WRONG_NAME"));
        }
        keyPairAttributesMap.putAll(new CloudHsmKeyPairAttributesMap(CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR));
        if (null != cloudHsmKeyPairAttributesMap) {
            keyPairAttributesMap.putAll(cloudHsmKeyPairAttributesMap);
        }
        // label validation
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(keyPairAttributesMap.getPublic().getLabel());
        BriviraKeyGenAlgorithmParameterSpec.validateLabel(keyPairAttributesMap.getPrivate().getLabel());
    }


    @Deprecated
    public static int getCurveIdFromSpec(ECParameterSpec spec) {
        return BriviraECKeyDomainParameters.getCurveIdFromSpec(spec);
    }

    @Deprecated
    public static byte[] getCurveOIdFromSpec(ECParameterSpec spec) {
        final int cId = BriviraECKeyDomainParameters.getCurveIdFromSpec(spec);
        byte[] ret = null;
        // The curve ids match the ones loaded in BriviraECKeyDomainParameters; any other spec
        // returns null.
        switch (cId) {
            case Util.P256:
                ret = Util.getEcCurvePrime256();
                break;
            case Util.P384:
                ret = Util.getEcCurvePrime384();
                break;
            case Util.Secp256k1:
                ret = Util.getEcCurveK256();
                break;
        }
        return ret;
    }

    @Deprecated
    public static int getCurveNIdFromSpec(ECParameterSpec spec) {
        return BriviraECKeyDomainParameters.getCurveNIdFromSpec(spec);
    }

    @Deprecated
    public BriviraKeyGenAlgorithmParameterSpec getSpec() {
        return new BriviraKeyGenAlgorithmParameterSpec(keyPairAttributesMap.getPrivate());
    }

    /**
     * Gets public key label
     *
     * @return public key label
     */
    public String  getPublicLabel(){
        return keyPairAttributesMap.getPublic().getLabel();
    }
    /**
     * Gets private key label
     *
     * @return private key label
     */
    public String  getPrivateLabel() {
        return keyPairAttributesMap.getPrivate().getLabel();
    }
    /**
     * Gets private key extractable flag
     *
     * @return The private key of the key pair is extractable flag
     */
    public boolean extractable(){
        return keyPairAttributesMap.getPrivate().isExtractable();
    }

    /**
     * Gets private key persistency
     *
     * @return persistency of the private key of the key pair
     */
    public boolean persistent() {
        return keyPairAttributesMap.getPrivate().isToken();
    }

    @Override
    public CloudHsmKeyPairAttributesMap getCloudHsmKeyPairAttributesMap() {
        return keyPairAttributesMap;
    }

    /**
     * Field initialisers run before the constructor bodies, so this map exists when constructors
     * write to it.
     */
    private final CloudHsmKeyPairAttributesMap keyPairAttributesMap = new CloudHsmKeyPairAttributesMap();
}
