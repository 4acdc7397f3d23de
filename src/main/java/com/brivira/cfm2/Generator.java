package com.brivira.cfm2;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.amazonaws.cloudhsm.CloudHsmKeyPairAttributesMap;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates AES, DES3, generic secret, RSA and EC keys.
 *
 */
public class Generator {
    private static final Logger logger = LogManager.getLogger(Generator.class.getSimpleName());

    /**
     * Generates EC key pair with the given keySize for the specified label, extractable and token attributes if
     * label is null CFM2 generates a default label.
     * @param keySize size of the key to generate
     * @param paramSpec curve parameter spec
     * @param label label to set for the key pair
     * @param extractable set the extractable attribute for the key pair
     * @param token set the token attribute for the key pair
     * @return KeyPair(public and private key) holder object
     * @throws CFM2Exception
     * @deprecated Use three param generateECKeyPair with CloudHsmKeyPairAttributesMap
     */
    @Deprecated
    public static KeyPair generateECKeyPair(int keySize, String paramSpec, String label, boolean extractable, boolean token) throws CFM2Exception {
        // Only the private key attributes are set; the public key gets the builder defaults.
        CloudHsmKeyAttributesMap privateMap = new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable)
                .withToken(token).build();
        CloudHsmKeyPairAttributesMap keyMap = new CloudHsmKeyPairAttributesMap.Builder().withPrivate(privateMap).build();
        return generateECKeyPair(keySize, paramSpec, keyMap);
    }

    /**
     * Generates EC key pair with the given keySize and CloudHsmKeyPairAttributesMap.
     * If label is null CFM2 generates a default label for private/public key.
     * @param keySize size of the key to generate
     * @param paramSpec curve parameter spec
     * @param keyMap attributes for the key pair
     * @return KeyPair(public and private key) holder object
     * @throws CFM2Exception
     */
    public static KeyPair generateECKeyPair(int keySize, String paramSpec, CloudHsmKeyPairAttributesMap keyMap) throws CFM2Exception {
        long[] priHandle = new long[1];
        long[] pubHandle = new long[1];
        // Attributes are sent both as separate arguments and as an encoded block.
        byte[] cloudHsmKeyAttrs = CloudHsmKeyAttributes.toBrivira(keyMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = generateECKeyPair(lm.getSessionid(), keySize, paramSpec, keyMap.getPrivate().getLabel(),
                keyMap.getPrivate().isExtractable(), keyMap.getPrivate().isToken(), cloudHsmKeyAttrs, pubHandle, priHandle);
        Util.handleCfm2Failure(lm, ret, "generateECKeyPair");
        // Attributes are read back from the HSM for each handle, so the returned keys reflect what
        // was actually stored and not the requested map.
        CloudHsmKeyAttributesMap attrs = CloudHsmKeyAttributes.fromBrivira(Util.getKeyAttributes(priHandle[0]));
        BriviraECPrivateKey priv = new BriviraECPrivateKey(priHandle[0], attrs);
        attrs = CloudHsmKeyAttributes.fromBrivira(Util.getKeyAttributes(pubHandle[0]));
        BriviraECPublicKey pub = new BriviraECPublicKey(pubHandle[0], attrs);
        return new KeyPair(pub, priv);
    }

    private static native int generateECKeyPair(int sessionId, int keySize, String paramSpec, String label, boolean extractable, boolean token,
            byte[] attrs, long[] pubHandle, long[] priHandle);

    /**
     * Generates RSA key pair with the given keySize for specified label, extractable and token attributes
     * if label is null CFM2 generates a default label
     * @param keySize size of the key to generate
     * @param publicExponentFactor public exponent
     * @param keyLabel key name
     * @param label label to set for the key pair
     * @param extractable set the extractable attribute for the key pair
     * @param token set the token attribute for the key pair
     * @return KeyPair(public and private key) holder object
     * @throws CFM2Exception
     * @deprecated Use four param generateRSAKeyPair with CloudHsmKeyPairAttributesMap
     */
    @Deprecated
    public static KeyPair generateRSAKeyPair(int keySize, BigInteger publicExponentFactor, String keyLabel, String label, boolean extractable,
            boolean token) throws CFM2Exception {
        // As with EC, the legacy flags apply to the private key only. keyLabel is passed
        // separately as the key name.
        CloudHsmKeyAttributesMap privateMap = new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable)
                .withToken(token).build();
        CloudHsmKeyPairAttributesMap keyMap = new CloudHsmKeyPairAttributesMap.Builder().withPrivate(privateMap).build();
        return generateRSAKeyPair(keySize, publicExponentFactor, keyLabel, keyMap);
    }

    /**
     * Generates RSA key pair with the given keySize and CloudHsmKeyPairAttributesMap.
     * If label is null CFM2 generates a default label for private/public key.
     * @param keySize size of the key to generate
     * @param publicExponentFactor public exponent
     * @param keyLabel key name
     * @param keyMap attributes for the key pair
     * @return KeyPair(public and private key) holder object
     * @throws CFM2Exception
     */
    public static KeyPair generateRSAKeyPair(int keySize, BigInteger publicExponentFactor, String keyLabel, CloudHsmKeyPairAttributesMap keyMap)
            throws CFM2Exception {
        long[] priHandle = new long[1];
        long[] pubHandle = new long[1];
        byte[] cloudHsmKeyAttrs = CloudHsmKeyAttributes.toBrivira(keyMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // The exponent is narrowed with intValue, so only exponents that fit in an int are passed
        // on.
        int ret = generateRSAKeyPair(lm.getSessionid(), keySize, publicExponentFactor.intValue(), keyLabel, keyMap.getPrivate().getLabel(),
                keyMap.getPrivate().isExtractable(), keyMap.getPrivate().isToken(), cloudHsmKeyAttrs, pubHandle, priHandle);
        Util.handleCfm2Failure(lm, ret, "generateRSAKeyPair");
        CloudHsmKeyAttributesMap attrs = CloudHsmKeyAttributes.fromBrivira(Util.getKeyAttributes(priHandle[0]));
        BriviraRSAPrivateKey priv = new BriviraRSAPrivateKey(priHandle[0], attrs);
        attrs = CloudHsmKeyAttributes.fromBrivira(Util.getKeyAttributes(pubHandle[0]));
        BriviraRSAPublicKey pub = new BriviraRSAPublicKey(pubHandle[0], attrs);
        return new KeyPair(pub, priv);
    }

    private static native int generateRSAKeyPair(int sessionId, int keySize, int publicExponentFactor, String keyName, String keyLabel,
            boolean extractable, boolean token, byte[] attrs, long[] pubHandle, long[] priHandle);

    /**
     * Generate AES key inside HSM for specified attributes values
     * @param keyLength size of the key to generate
     * @param label label to set for the key
     * @param extractable set the extractable attribute for the key
     * @param token  set the token attribute for the key
     * @return BriviraKey(AES key) holder object
     * @throws CFM2Exception
     * @deprecated use two param generateAESKey
     */
    @Deprecated
    public static BriviraKey generateAESKey(int keyLength, String label, boolean extractable, boolean token) throws CFM2Exception {
        CloudHsmKeyAttributesMap keyMap = new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable).withToken(token)
                .build();
        return generateAESKey(keyLength, keyMap);
    }

    /**
     * Generate AES key inside HSM for specified CloudHsmKeyAttributes
     * @param keyLength size of the key to generate
     * @param keyMap attributes for the key
     * @return BriviraKey(AES key) holder object
     * @throws CFM2Exception
     */
    public static BriviraKey generateAESKey(int keyLength, CloudHsmKeyAttributesMap keyMap) throws CFM2Exception {
        long[] key_handle = new long[1];
        byte[] cloudHsmKeyAttrs = CloudHsmKeyAttributes.toBrivira(keyMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int status = generateAESKey(lm.getSessionid(), keyLength, keyMap.getLabel(), keyMap.isExtractable(), keyMap.isToken(), cloudHsmKeyAttrs,
                key_handle);
        Util.handleCfm2Failure(lm, status, "generateAESKey");
        // Attributes are rebuilt from the handle after creation rather than taken from the
        // requested map.
        CloudHsmKeyAttributesMap attrs = CloudHsmKeyAttributes.fromBrivira(key_handle[0]);
        return new BriviraAESKey(keyLength, key_handle[0], attrs);
    }

    private static native int generateAESKey(int sessionId, int keyLength, String label, boolean extractable, boolean token, byte[] attrs,
            long[] key_handle);

    /**
     * Generates DES key with the given label, extractable and token attributes
     * @param label
     * @param extractable
     * @param token
     * @return BriviraDES3Key(DES3 key) holder object
     * @throws CFM2Exception
     * @deprecated use one param generateDESKey
     */
    @Deprecated
    public static BriviraDES3Key generateDESKey(String label, boolean extractable, boolean token) throws CFM2Exception {
        CloudHsmKeyAttributesMap keyMap = new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable).withToken(token)
                .build();
        return generateDESKey(keyMap);
    }

    /**
     * Generates DES key with the given CloudHsmKeyAttributes
     * @param keyMap attributes for the key
     * @return BriviraDES3Key(DES3 key) holder object
     * @throws CFM2Exception
     */
    public static BriviraDES3Key generateDESKey(CloudHsmKeyAttributesMap keyMap) throws CFM2Exception {
        long[] key_handle = new long[1];
        byte[] cloudHsmKeyAttrs = CloudHsmKeyAttributes.toBrivira(keyMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int status = generateDESKey(lm.getSessionid(), keyMap.getLabel(), keyMap.isExtractable(), keyMap.isToken(), cloudHsmKeyAttrs, key_handle);
        Util.handleCfm2Failure(lm, status, "generate3DESKey");
        CloudHsmKeyAttributesMap attrs = CloudHsmKeyAttributes.fromBrivira(key_handle[0]);
        return new BriviraDES3Key(key_handle[0], attrs);
    }

    private static native int generateDESKey(int sessionId, String label, boolean extractable, boolean token, byte[] attrs, long[] key_handle);

    /**
     * Generates generic secret key with the given keyLength, label, extractable and token attributes
     * @param keyLength
     * @param label
     * @param extractable
     * @param token
     * @return BriviraKey(BriviraKey) holder object
     * @throws CFM2Exception
     */
    @Deprecated
    public static BriviraKey generateGenericSecretKey(int keyLength, String label, boolean extractable, boolean token) throws CFM2Exception {
        CloudHsmKeyAttributesMap keyMap = new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable).withToken(token)
                .build();
        return generateGenericSecretKey(keyLength, keyMap);

    }

    /**
     * Generates generic secret key with the given keyLength and CloudHsmKeyAttributes
     * @param keyLength
     * @param keyMap attributes for the key
     * @return BriviraGenericSecretKey(GenericSecret key) holder object
     * @throws CFM2Exception
     */
    public static BriviraKey generateGenericSecretKey(int keyLength, CloudHsmKeyAttributesMap keyMap) throws CFM2Exception {
        // Rounds the length up to a multiple of 8: 1 becomes 8, 8 stays 8, 13 becomes 16. Zero
        // stays 0, and values near Integer.MAX_VALUE overflow.
        keyLength = (keyLength + 7) / 8 * 8; // round up to a multiple of 8
        long[] key_handle = new long[1];
        byte[] cloudHsmKeyAttrs = CloudHsmKeyAttributes.toBrivira(keyMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int status = generateGenericSecretKey(lm.getSessionid(), keyLength, keyMap.getLabel(), keyMap.isExtractable(), keyMap.isToken(),
                cloudHsmKeyAttrs, key_handle);
        Util.handleCfm2Failure(lm, status, "generateSecretKey");
        CloudHsmKeyAttributesMap attrs = CloudHsmKeyAttributes.fromBrivira(key_handle[0]);
        return new BriviraGenericSecretKey(key_handle[0], attrs);
    }

    private static native int generateGenericSecretKey(int sessionId, int keyLength, String label, boolean extractable, boolean token,
            byte[] attrs, long[] key_handle);
}
