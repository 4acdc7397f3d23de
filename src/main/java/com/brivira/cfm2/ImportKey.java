package com.brivira.cfm2;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.ObjectidTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines methods to import build an internal representation of a key in the hsm.
 */
public class ImportKey {

    /**
     * Import a key to a provider
     * THIS IS THE PREFERRED METHOD OF IMPORT over the non BriviraKeyGenAlgorithmParameterSpec apis
     *
     * @param key  a java.security.Key object to be imported into the HSM
     * @param spec a BriviraKeyGenAlgorithmParamSpec object identifying the type parameters of the key to be imported
     * @return a BriviraKey object referencing the created in-HSM key.
     * @throws InvalidKeyException incase of malformed keys or a failed import.
     */
    public static Key importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws InvalidKeyException {

        Key impKey = null;
        if(key == null){
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
        }
        // Keys that cannot export their encoding carry no material to send to the HSM, so they are
        // refused before any session is opened.
        if (key.getEncoded() == null) {
            throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_NO_KEY_DATA"));
        }
        // With no spec given, a default one is created and marked extractable.
        if (spec == null) {
            spec = new BriviraKeyGenAlgorithmParameterSpec();
            spec.setExtractable(true); //default behaviour
        }

        // A label is required even when the spec was built by default just above.
        Util.checkNotEmpty(spec.getLabel(), "key label");

        // Keys that already live in the HSM cannot be imported again.
        if (key instanceof BriviraKey) {
            throw new InvalidKeyException(MessageUtil.getError("KEY_IMPORT_BRIVIRA_KEY"));

        }
        logger.debug("IMPORTING Key with label {} of class {} algorithm {}",spec.getLabel(),key.getClass().getCanonicalName(),key.getAlgorithm());
        try {
            // The algorithm name decides the import path and is compared case-insensitively; this
            // list must stay in step with the one in importSymmetricKey, or a name passes here and
            // then fails there.
            if (key.getAlgorithm().equalsIgnoreCase("aes") || key.getAlgorithm().equalsIgnoreCase("desede") || key.getAlgorithm().equalsIgnoreCase("TlsRsaPremasterSecret")
                    || key.getAlgorithm().equalsIgnoreCase("TlsPremasterSecret")|| key.getAlgorithm().equalsIgnoreCase("genericSecret")
                    || key.getAlgorithm().equalsIgnoreCase("hmacSha1") || key.getAlgorithm().equalsIgnoreCase("hmacSha224") || key.getAlgorithm().equalsIgnoreCase("hmacSha256")
                    || key.getAlgorithm().equalsIgnoreCase("hmacSha384") || key.getAlgorithm().equalsIgnoreCase("hmacSha512")) {
                // The cast throws if a key reports a symmetric algorithm but is not a SecretKey;
                // the catch below converts that into InvalidKeyException.
                impKey = importSymmetricKey((SecretKey)key, spec);
            } else if (key.getAlgorithm().equalsIgnoreCase("rsa")) {
                impKey = importRSAKey(key, spec);
            } else if (key.getAlgorithm().equalsIgnoreCase("ec")) {
                impKey = importECKey(key, spec);
            }
        } catch (Exception e) {
            throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_FAILED")+" : "+ e.getMessage(), e);
        }
        // An unknown algorithm, or an RSA or EC key that is neither public nor private, leaves
        // impKey null and ends up here.
        if(impKey == null){
            throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_FAILED"));
        }
        return impKey;
    }

    private static final Logger logger = LogManager.getLogger("ImportKey");

    private static final boolean IMPLICITLY_IMPORT_KEY = true;

    /**
     * Implicitly import a key to a provider
     * THIS API IS DEPRECATED, please use importKey() instead.
     * @param key  a java.security.Key object to be imported into the HSM
     * @param spec a BriviraKeyGenAlgorithmParamSpec object identifying the type parameters of the key to be imported
     * @return a BriviraKey object referencing the created in-HSM key.
     * @throws InvalidKeyException incase of malformed keys or a failed import.
     */
    @Deprecated
    public static Key implicitImportKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws InvalidKeyException {

        return importKey(key, spec);
    }

    /**
     * Import a symmetric Key as a java SecretKey into the HSM
     *
     * @param key  the symmetric key
     * @param spec the parameters of the key being imported
     * @return a SecretKey representing the key in the HSM
     * @throws CFM2Exception
     * @throws InvalidKeyException
     */
    private static SecretKey importSymmetricKey(SecretKey key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws CFM2Exception, InvalidKeyException {

        byte[] keyMaterial = key.getEncoded();
        String keyAlgo = key.getAlgorithm();
        // Native key type codes: KEY_TYPE_AES, KEY_TYPE_DES3 for DESede, KEY_TYPE_GENERIC_SECRET for
        // every generic secret and HMAC name; the same codes pick the wrapper class after import.
        int msgKeyType = 0;
        if (keyAlgo.equalsIgnoreCase("aes")) {
            msgKeyType = Util.KEY_TYPE_AES;
        } else if (keyAlgo.equalsIgnoreCase("desede")) {
            msgKeyType = Util.KEY_TYPE_DES3;
        } else if (keyAlgo.equalsIgnoreCase("TlsRsaPremasterSecret") ||
                keyAlgo.equalsIgnoreCase("TlsPremasterSecret") ||
                keyAlgo.equalsIgnoreCase("genericSecret") ||
                keyAlgo.equalsIgnoreCase("hmacSha1") ||
                keyAlgo.equalsIgnoreCase("hmacSha224") ||
                keyAlgo.equalsIgnoreCase("hmacSha256") ||
                keyAlgo.equalsIgnoreCase("hmacSha384") ||
                keyAlgo.equalsIgnoreCase("hmacSha512")
        ) {
            msgKeyType = Util.KEY_TYPE_GENERIC_SECRET;
        } else {
            throw new IllegalArgumentException(MessageUtil.getError("IMPORT_KEY_WRONG_ALGORITHM"));
        }
        // Building a SecretKeySpec only checks that the material is non-empty; a failure here is
        // reported as invalid key data before the HSM is touched.
        try {
            // validates the key material
            new SecretKeySpec(keyMaterial, 0, keyMaterial.length, keyAlgo);
        } catch (Exception e) {
            logger.catching(e);
            throw new InvalidKeyException(MessageUtil.getError("KEY_IMPORT_INVALID_KEY_DATA",keyAlgo,e.getMessage()));
        }
        // A one-element array serves as the out-parameter that receives the new key handle from
        // native code.
        long[] aesKeyHandle = new long[1];
        CloudHsmKeyAttributesMap att = spec.getCloudHsmKeyAttributesMap();
        byte[] cfm1Attributes = CloudHsmKeyAttributes.toBrivira(att);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int importBehaviour;
        // Every native private and symmetric import is passed this behaviour flag; the AES key wrap
        // mechanism, with or without PKCS5 padding, is chosen by Util.is14Behaviour and must be
        // computed the same way at each call site.
        if(Util.is14Behaviour()){
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
        }else{
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP;
        }
        int errorCode = importSymmetricKey(lm.getSessionid(), msgKeyType, keyMaterial, att.getLabel(), att.isToken(),
                att.isExtractable(), cfm1Attributes, aesKeyHandle,importBehaviour);
        // This must run before the handle is read, because after a failure the handle slot holds
        // no valid key.
        Util.handleCfm2Failure(lm, errorCode, "importSymmetricKey");
        SecretKey secretKey = null;
        // The attributes are read back from the HSM, so the returned key reflects what was
        // actually stored rather than what was asked for.
        byte[] genAttributes = Util.getKeyAttributes(aesKeyHandle[0]);
        if (msgKeyType == Util.KEY_TYPE_AES) {
            secretKey = new BriviraAESKey(aesKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
        } else if (msgKeyType == Util.KEY_TYPE_DES3) {
            secretKey = new BriviraDES3Key(aesKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
        } else {
            secretKey = new BriviraGenericSecretKey(aesKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
        }
        return secretKey;
    }

    /**
     * Import a symmetric key into the HSM
     *
     * @param sessionId the session to be used
     * @param keytype   the class of symmetric key being imported
     * @param keyMaterial the raw bytes of the key being imported
     * @param label the label to be used for the key
     * @param token is the key a token key (persisted in the HSM)
     * @param extractable is the key extractable from the HSM?
     * @param attributes byte array of CFM1 formatted cloudhsm attributes
     * @param key_handle the handle to the created key
     * @return the status code of the operation
     */
    private native static int importSymmetricKey(int sessionId, int keytype, byte[] keyMaterial, String label, boolean token,
            boolean extractable, byte[] attributes, long[] key_handle, int importBehaviour);


    /**
     * This method imports an RSA Key in the HSM
     *
     * @param key  the key to be imported
     * @param spec the cloudhsm key attributes map along with key label details.
     * @return the imported BriviraRSAKey object
     * @throws CFM2Exception when there is an error in import
     */
    private static BriviraRSAKey importRSAKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception,
            InvalidKeyException {

        BriviraRSAKey rsaKey = null;
        // The private check comes first; a key that is neither private nor public returns null,
        // which importKey reports as a failed import.
        if (key instanceof RSAPrivateKey) {
            rsaKey = (BriviraRSAKey) importRSAPrivateKey((RSAPrivateKey) key, spec);
        } else if (key instanceof RSAPublicKey) {
            rsaKey = (BriviraRSAKey) importRSAPublicKey((RSAPublicKey) key, spec);
        }
        return rsaKey;
    }


    /**
     * Import an EC Key in the HSM
     *
     * @param key  the key to be imported
     * @param spec the cloudhsm key attributes map along with key label details.
     * @return the imported BriviraEcKey object
     * @throws CFM2Exception
     */
    private static BriviraECKey importECKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception,
            InvalidKeyException {

        BriviraECKey ecKey = null;
        // Same dispatch as for RSA: private first, and null when the key is neither kind.
        if (key instanceof ECPrivateKey) {
            ecKey = (BriviraECKey) importECPrivateKey((ECPrivateKey) key, spec);
        } else if (key instanceof ECPublicKey) {
            ecKey = (BriviraECKey) importECPublicKey((ECPublicKey) key, spec);
        }
        return ecKey;
    }

    /**
     * Import an RSA Private key to the HSM.
     *
     * @param spec the keyspec representing the raw RSA Key, either RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec
     * @return the PrivateKey object representing the new HSM key being imported.
     * @throws CFM2Exception thrown in case of an error
     */
    @Deprecated
    public static PrivateKey importRSAPrivateKey(KeySpec spec) throws CFM2Exception {
        long[] rsaPrivateKeyHandle = new long[1];
        byte[] der = null;
        int modlen = 0;
        int pubExponent = 0;
        if (spec instanceof RSAPrivateCrtKeySpec) {

            RSAPrivateCrtKeySpec keySpec = (RSAPrivateCrtKeySpec) spec;
            // Modulus size in bits rounded up to a multiple of 8; a 2047-bit modulus gives 2048.
            modlen = SizeUtil.roundup(keySpec.getModulus().bitLength(), 8);

            // encode as a PKCS#8 PrivateKeyInfo
            der = Encoder.encodeSequence(
                    Encoder.encodeBigInteger(new BigInteger("0")),
                    Encoder.encodeSequence(Encoder.encodeOid(Util.getRsaOid()), Encoder.encodeNull()),
                    Encoder.encodeOctectString(Encoder.encodeSequence(
                            Encoder.encodeBigInteger(new BigInteger("0")),
                            Encoder.encodeBigInteger(keySpec.getModulus()),
                            Encoder.encodeBigInteger(keySpec.getPublicExponent()),
                            Encoder.encodeBigInteger(keySpec.getPrivateExponent()),
                            Encoder.encodeBigInteger(keySpec.getPrimeP()),
                            Encoder.encodeBigInteger(keySpec.getPrimeQ()),
                            Encoder.encodeBigInteger(keySpec.getPrimeExponentP()),
                            Encoder.encodeBigInteger(keySpec.getPrimeExponentQ()),
                            Encoder.encodeBigInteger(keySpec.getCrtCoefficient()))));
            // Same truncation as above: only the low 32 bits of the public exponent are passed on.
            pubExponent = keySpec.getPublicExponent().intValue();
        } else if (spec instanceof PKCS8EncodedKeySpec) {
            der = ((PKCS8EncodedKeySpec) spec).getEncoded();
            int[] modLenOut = new int[1];
            modLenOut[0] = 0;
            byte[] components = Util.getRSAPrivateKeyComponents(der, modLenOut);
            byte[] publicExp = new byte[modLenOut[0]];
            // The public exponent is taken from the last modLenOut[0] bytes of the returned buffer,
            // and the same length also sets modlen as modLenOut[0] * 8, so both values rest on it.
            System.arraycopy(components, components.length - modLenOut[0], publicExp, 0, publicExp.length);
            modlen = modLenOut[0] * 8;
            BigInteger pubExp = new BigInteger(1, publicExp);
            // intValue keeps only the low 32 bits, so an exponent wider than an int would reach
            // the native call truncated.
            pubExponent = pubExp.intValue();
        }
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int importBehaviour;
        if(Util.is14Behaviour()){
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
        }else{
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP;
        }
        int errorCode = importRSAPrivateKey(lm.getSessionid(), der, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"rsa_private"), pubExponent,
                modlen, false, true, null, rsaPrivateKeyHandle,importBehaviour );
        Util.handleCfm2Failure(lm, errorCode, "importRSAPrivateKey from KeySpec");
        byte[] cfm1Attributes = Util.getKeyAttributes(rsaPrivateKeyHandle[0]);
        return new BriviraRSAPrivateKey(rsaPrivateKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(cfm1Attributes));
    }

    /**
     * Import an RSA Private key to the HSM via an asymmetric Java security RSAPrivate key.
     *
     * @param key the RSAPrivateKey representing the RSA Key
     * @param spec the parameters holding the cloudhsm key attributes for the imported key.
     * @return the PrivateKey object thus created.
     * @throws CFM2Exception thrown in case of an error
     */
    private static PrivateKey importRSAPrivateKey(RSAPrivateKey key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws CFM2Exception, InvalidKeyException {
        long[] rsaPrivateKeyHandle = new long[1];
        byte[] der = key.getEncoded();
        // Attributes the spec leaves unset fall back to the private-key defaults of the key-pair
        // generation profile.
        CloudHsmKeyAttributesMap attMap = spec.getCloudHsmKeyAttributesMap(
                CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR.getKeyPairDefaultsMap().getPrivate());
        byte[] cfm1Attributes = CloudHsmKeyAttributes.toBrivira(attMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Rounded to a multiple of 8 bits to match the size parameter of the native call, which
        // expects bits.
        int modlen = SizeUtil.roundup(key.getModulus().bitLength(), 8);
        // The cast assumes a CRT private key, because only that form exposes the public exponent;
        // a plain RSAPrivateKey throws ClassCastException here, which importKey turns into
        // InvalidKeyException.
        int pubExponent = ((RSAPrivateCrtKey) key).getPublicExponent().intValue();
        int importBehaviour;
        if(Util.is14Behaviour()){
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
        }else{
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP;
        }
        int errorCode = importRSAPrivateKey(lm.getSessionid(), der, attMap.getLabel(), pubExponent, modlen, attMap.isToken(),
                attMap.isExtractable(), cfm1Attributes, rsaPrivateKeyHandle,importBehaviour);

        Util.handleCfm2Failure(lm, errorCode, "importRSAPrivateKey");
        byte[] genAttributes = Util.getKeyAttributes(rsaPrivateKeyHandle[0]);
        return new BriviraRSAPrivateKey(rsaPrivateKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
    }


    /**
     * Native Method to Import RSA Private key on HSM.
     *
     * @param sessionId   the session to be used
     * @param der         the private key value encoded in pkcs#8.
     * @param pubExponent the integer value of the public exponent.
     * @param size        the modulus size in *bits*.
     * @param token       is the key a token key (persisted in the HSM)
     * @param extractable is the key extractable from the HSM?
     * @param attributes  byte array of CFM1 formatted cloudhsm attributes
     * @param key_handle  array to store the generated key handle
     * @return the status code of the operation
     */
    private static native int importRSAPrivateKey(int sessionId, byte[] der, String label, int pubExponent, int size,
            boolean token, boolean extractable, byte[] attributes, long[] key_handle,int importBehaviour);

    /**
     * Import an EC private key to HSM via an asymmetric Java security ECPrivateKey
     *
     * @param key the ECPrivateKey representing the EC Key
     * @param spec the parameters holding the cloudhsm key attributes for the imported key.
     * @return the PrivateKey object thus created.
     * @throws CFM2Exception thrown in case of an error
     */
    private static PrivateKey importECPrivateKey(ECPrivateKey key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws CFM2Exception, InvalidKeyException {
        long[] ecPrivateKeyHandle = new long[1];
        byte[] der = key.getEncoded();
        // -1 marks a curve the HSM does not support, so the key is rejected before logging in.
        int cId = BriviraECKeyDomainParameters.getCurveIdFromSpec(key.getParams());
        if (cId == -1) {
            throw new InvalidKeyException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
        }
        CloudHsmKeyAttributesMap attMap = spec.getCloudHsmKeyAttributesMap(
                CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR.getKeyPairDefaultsMap().getPrivate());
        byte[] cfm1Attributes = CloudHsmKeyAttributes.toBrivira(attMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int importBehaviour;
        if(Util.is14Behaviour()){
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
        }else{
            importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP;
        }
        int errorCode = importECPrivateKey(lm.getSessionid(), der, attMap.getLabel(),cId, attMap.isToken(),
                attMap.isExtractable(), cfm1Attributes, ecPrivateKeyHandle,importBehaviour);
        Util.handleCfm2Failure(lm, errorCode, "importECPrivateKey");
        byte[] genAttributes = Util.getKeyAttributes(ecPrivateKeyHandle[0]);
        return new BriviraECPrivateKey(ecPrivateKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
    }

    /**
     * Import an EC private key in PKCS8 format to the HSM.
     *
     * @param sessionId   the session to be used
     * @param der         the raw key material enclosed in pkcs#8
     * @param cId         the id of the curve being used
     * @param token       is the key a token key (persisted in the HSM)
     * @param extractable is the key extractable from the HSM?
     * @param attributes  byte array of CFM1 formatted cloudhsm attributes
     * @param key_handle  array to store the generated key handle
     * @return the status code of the operation
     */
    private native static int importECPrivateKey(int sessionId, byte[] der, String label, int cId, boolean token,
            boolean extractable, byte[] attributes, long[] key_handle, int importBehaviour);

    /**
     * Public key import
     *
     * @param spec the keyspec representing the raw RSA public key
     * @return the RSAPublicKey object representing the new HSM key being imported.
     * @throws CFM2Exception thrown in case of an error
     */
    @Deprecated
    public static RSAPublicKey importRSAPublicKey(RSAPublicKeySpec spec) throws CFM2Exception {
        long[] rsaKeyHandle = new long[1];
        // The modulus is padded to whole bytes before it is handed to native code.
        byte[] modulus = SizeUtil.roundup8(spec.getModulus());
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Always a session key with no attributes; the label prefix reads "rsa_private" even
        // though this is a public key.
        int errorCode = importRSAPublicKey(lm.getSessionid(), modulus, spec.getPublicExponent().intValue(),
                BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"rsa_private"), false, null, rsaKeyHandle);
        Util.handleCfm2Failure(lm, errorCode, "importRSAPublicKey");
        byte[] genAttributes = Util.getKeyAttributes(rsaKeyHandle[0]);
        return new BriviraRSAPublicKey(rsaKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
    }

    /**
     * Public key import
     *
     * @param key the RSAPublicKey to be imported
     * @param spec the parameters holding the cloudhsm key attributes for the imported key.
     * @return the RSAPublicKey object representing the new HSM key being imported.
     * @throws CFM2Exception thrown in case of an error
     */
    private static RSAPublicKey importRSAPublicKey(RSAPublicKey key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws CFM2Exception {
        long[] rsaKeyHandle = new long[1];
        // Public keys fall back to the public half of the key-pair defaults.
        CloudHsmKeyAttributesMap attMap = spec.getCloudHsmKeyAttributesMap(
                CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR.getKeyPairDefaultsMap().getPublic());
        byte[] cfm1Attributes = CloudHsmKeyAttributes.toBrivira(attMap);
        LoginManager lm = LoginManager.getInstanceWithLogin();
        byte[] modulus = SizeUtil.roundup8(key.getModulus());
        int errorCode = importRSAPublicKey(lm.getSessionid(), modulus,  key.getPublicExponent().intValue(),
                attMap.getLabel(), attMap.isToken(), cfm1Attributes, rsaKeyHandle);
        Util.handleCfm2Failure(lm, errorCode, "importRSAPublicKey");
        byte[] genAttributes = Util.getKeyAttributes(rsaKeyHandle[0]);
        return new BriviraRSAPublicKey(rsaKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
    }


    /**
     * Import an RSA public key to the HSM.
     *
     * @param sessionId   the session to be used
     * @param modulus     the byte array  representing the modulus value.
     * @param pubExponent the integer value of the public exponent.
     * @param token       is the key a token key (persisted in the HSM)
     * @param attributes  byte array of CFM1 formatted cloudhsm attributes
     * @param key_handle  array to store the generated key handle
     * @return the status code of the operation
     */
    private native static int importRSAPublicKey(int sessionId, byte[] modulus, int pubExponent, String label, boolean token,
            byte[] attributes, long[] key_handle);

    /**
     * Import an EC Public key from its point into the HSM
     *
     * @param point the raw point material
     * @param cId   the id of the curve being used
     * @param label the label to be used for the key
     * @param token     is the key a token key (persisted in the HSM)
     * @param attributes byte array of CFM1 formatted cloudhsm attributes
     * @return the ECPublicKey object representing the new HSM key
     * @throws CFM2Exception
     */
    private static ECPublicKey importECPublicKey(ECPoint point, int cId, String label, boolean token, byte[] attributes)
            throws CFM2Exception {

        long[] ecPublicKey = new long[1];
        int curvePrimeSize = Util.getCurvePrimeBytes(cId);
        byte[] x = SizeUtil.bigIntToRawBytes(point.getAffineX(), curvePrimeSize);
        byte[] y = SizeUtil.bigIntToRawBytes(point.getAffineY(), curvePrimeSize);
        // Uncompressed point layout: one 0x04 byte, then X, then Y, each left-padded to the curve
        // prime size; for a 32-byte prime the buffer is 65 bytes.
        byte[] derEncodedPoint = new byte[1 + 2 * curvePrimeSize];
        // Leading byte 4 marks an uncompressed point; x and y must already be exactly
        // curvePrimeSize bytes or the copies below overrun or leave gaps.
        derEncodedPoint[0] = 4;
        System.arraycopy(x, 0, derEncodedPoint, 1, x.length);
        System.arraycopy(y, 0, derEncodedPoint, 1 + x.length, y.length);

        // The native call takes a different curve id than cId, so translate it here; -1 means no
        // mapping exists and the import is refused before any session is used.
        int nCurveId = BriviraECKeyDomainParameters.getCurveNIdFromCID(cId);
        if (nCurveId == -1) {
            throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");
        }
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int errorCode = importECPublicKey(lm.getSessionid(), derEncodedPoint, nCurveId, label, token, attributes,
                ecPublicKey);

        Util.handleCfm2Failure(lm, errorCode, "importECPublicKey");
        byte[] genAttributes = Util.getKeyAttributes(ecPublicKey[0]);
        return new BriviraECPublicKey(ecPublicKey[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));
    }

    /**
     * Public key import
     *
     * @param key the ECPublicKey to be imported
     * @param spec the parameters holding the cloudhsm key attributes for the imported key.
     * @return the ECPublicKey object representing the new HSM key being imported.
     * @throws CFM2Exception thrown in case of an error
     */
    private static ECPublicKey importECPublicKey(ECPublicKey key, BriviraKeyGenAlgorithmParameterSpec spec)
            throws CFM2Exception {
        ECPoint point = key.getW();
        int cId = BriviraECKeyDomainParameters.getCurveIdFromSpec(key.getParams());
        if (cId == -1) {
            throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");
        }
        CloudHsmKeyAttributesMap attMap = spec.getCloudHsmKeyAttributesMap(
                CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY_PAIR.getKeyPairDefaultsMap().getPublic());
        byte[] cfm1Attributes = CloudHsmKeyAttributes.toBrivira(attMap);
        // Label and persistence come directly from the spec rather than from attMap, so any
        // defaults merged into the map do not reach these two arguments.
        return importECPublicKey(point, cId, spec.getLabel(), spec.isPersistant(),cfm1Attributes);
    }

    /**
     * Import an EC public key to the HSM.
     *
     * @param sessionId the session to be used
     * @param point the raw point material
     * @param nCurveId  Curve ID
     * @param token     is the key a token key (persisted in the HSM)
     * @param attributes byte array of CFM1 formatted cloudhsm attributes
     * @param key_handle  array to store the generated key handle
     * @return the status code of the operation
     */
    private native static int importECPublicKey(int sessionId, byte[] point, int nCurveId, String label, boolean token,
            byte[] attributes, long[] key_handle);

    @Deprecated
    public static PublicKey importECPublicKey(ECPublicKeySpec ecParamSpec) throws CFM2Exception {
        ECPoint point = ecParamSpec.getW();
        int cId = BriviraECKeyDomainParameters.getCurveIdFromSpec(ecParamSpec.getParams());
        if (cId == -1) {
            throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");
        }
        return importECPublicKey(point, cId,
                BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"ec_public"), false, null);
    }

    @Deprecated
    public static PrivateKey importECPrivateKey(PKCS8EncodedKeySpec pkcs8KeySpec) throws CFM2Exception {
        long[] ecPrivateKeyHandle = new long[1];
        byte[] der = pkcs8KeySpec.getEncoded();
        Parser parser = new Parser();
        SequenceTag outer = null;
        try {
            // The expected layout is PrivateKeyInfo: element 1 is the algorithm identifier, and
            // its element 1 is the curve OID; any other structure makes the casts throw
            // ClassCastException.
            outer = (SequenceTag) parser.parse(ByteBuffer.wrap(der), der.length);
            if (outer == null) {
                throw new BriviraParserException("BUG: Failed to parse keyMaterial");
            }
            SequenceTag moreInnerSeq = (SequenceTag) outer.elementAt(1);
            ObjectidTag oid = (ObjectidTag) moreInnerSeq.elementAt(1);

            // The curve is found from the OID in the DER, not from Java curve parameters as in the
            // non-deprecated path.
            int cId = BriviraECKey.getCurveCId(oid.getId());
            if (cId == -1) {
                throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPrivateKey");
            }
            LoginManager lm = LoginManager.getInstanceWithLogin();
            int importBehaviour;
            if(Util.is14Behaviour()){
                importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
            }else{
                importBehaviour = Util.CRYPTO_MECH_AES_KEY_WRAP;
            }
            int errorCode = importECPrivateKey(lm.getSessionid(), der, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"ec_private"), cId, false,
                    true, null, ecPrivateKeyHandle,importBehaviour );
            Util.handleCfm2Failure(lm, errorCode, "importECPrivateKey");
            byte[] genAttributes = Util.getKeyAttributes(ecPrivateKeyHandle[0]);
            return new BriviraECPrivateKey(ecPrivateKeyHandle[0], CloudHsmKeyAttributes.fromBrivira(genAttributes));

        } catch (BriviraParserException cpe) {
            // Parse errors are rethrown unchecked because the signature declares only
            // CFM2Exception.
            throw new RuntimeException(cpe);
        }

    }

}
