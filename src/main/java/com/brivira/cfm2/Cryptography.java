package com.brivira.cfm2;

import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraKey;

import javax.crypto.SecretKey;

/**
 * Provides cryptographic functions.
 *
 */
public class Cryptography {

    @Deprecated
    public static final int BT1 = 0;
    @Deprecated
    public static final int BT2 = 1;
    @Deprecated
    public static final int OAEP = 2;
    @Deprecated
    public static final int PSS = 3;

    @Deprecated
    public static final int AES_ENCRYPT = 1;
    @Deprecated
    public static final int AES_DECRYPT = 2;
    @Deprecated
    public static final int DES_ENCRYPT = 3;
    @Deprecated
    public static final int DES_DECRYPT = 4;
    @Deprecated
    public static final int AES_ENCRYPT_ECB = 5;
    @Deprecated
    public static final int AES_DECRYPT_ECB = 6;

    /**
     * The operations that DES3 and AES ciphers can support
     */
    @Deprecated
    public enum CipherOperations {
        /**
         * The ordinal of each entry is passed to the native call as the operation code, so the
         * order must not change and INVALID_OPERATION must stay at 0.
         */
        INVALID_OPERATION,
        AES_ENCRYPT_CBC,
        AES_DECRYPT_CBC,
        DES3_ENCRYPT_CBC,
        DES3_DECRYPT_CBC,
        AES_ENCRYPT_ECB,
        AES_DECRYPT_ECB,
        DES3_ENCRYPT_ECB,
        DES3_DECRYPT_ECB,
        AES_ENCRYPT_CTR,
        AES_DECRYPT_CTR,
    };

    /**
     * Perform a symmetric encryption or decryption using AES or DES3 key.
     * @param operation AES/DES encrypt or decrypt operation.
     * @param input Data to encrypt or decrypt.
     * @param output Encrypted or decrypted data.
     * @param iv Initialization vector (Only in CBC mode).
     * @param key AES or DES key to perform the operation.
     * @return API status.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int processAESDES(int operation, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {

        // Only these four legacy values are accepted; their numbers index CipherOperations
        // directly, so 1 maps to AES_ENCRYPT_CBC and 4 to DES3_DECRYPT_CBC. The ECB constants are
        // rejected here.
        if (operation == AES_ENCRYPT || operation == AES_DECRYPT || operation == DES_ENCRYPT || operation == DES_DECRYPT) {
            return processAESDES(CipherOperations.values()[operation], input, output, iv, key);
        }
        
        throw new IllegalArgumentException("operation not allowed");
    }

    /**
     * Perform a symmetric encryption or decryption using AES or DES3 key.
     * @param operations AES/DES encrypt or decrypt operation.
     * @param input Data to encrypt or decrypt.
     * @param output Encrypted or decrypted data.
     * @param iv Initialization vector (Only in CBC mode).
     * @param key AES or DES key to perform the operation.
     * @return API status.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int processAESDES(CipherOperations operations, byte[] input, byte[] output, byte[] iv, SecretKey key)
            throws CFM2Exception {

        if (key instanceof BriviraAESKey || key instanceof BriviraDES3Key) {
            if(operations == CipherOperations.INVALID_OPERATION) {
                throw new IllegalArgumentException("operation not allowed");
            } else {
                if (input == null || output == null) {
                    throw new IllegalArgumentException("input or output cannot be null");
                }
                // Input and output must be the same length, so padding has to be applied by the
                // caller.
                if (input.length != output.length) {
                    throw new IllegalArgumentException("input and output have to be of same length");
                }
                
                // Block size checks apply only to CBC encryption: 16 bytes for AES, 8 for DES3.
                // Decryption and ECB or CTR lengths are left to the native side.
                if (operations == CipherOperations.AES_ENCRYPT_CBC && (output.length % 16 != 0)) {
                    throw new IllegalArgumentException("input and output must be of block size");
                }

                if (operations == CipherOperations.DES3_ENCRYPT_CBC && (output.length % 8 != 0)) {
                    throw new IllegalArgumentException("input and output must be of block size");
                }
            }
        } else {
            throw new IllegalArgumentException("key object is invalid, it should be an instance of BriviraAESKey");
        }
        // The cast is safe because both accepted key types are checked above.
        long handle = ((BriviraKey) key).getHandle();

        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = processAESDES(lm.getSessionid(), input, output, iv, handle, operations.ordinal());
        // Throws on a failing status, so a returned value always passed that check.
        Util.handleCfm2Failure(lm, ret, "processAesDes - " + operations.toString());
        return ret;
    }

    @Deprecated
    public static native int processAESDES(int sessionId, byte[] input, byte[] output, byte[] iv, long keyHandle, int operation);

    /**
     * Wrap a given aes key.
     * @param key Wrapping key.
     * @param keyToWrap Key to wrap.
     * @return Wrapped key.
     * @throws CFM2Exception
     */
    @Deprecated
    public static byte[] aesWrap(BriviraKey key, byte[] keyToWrap) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Two-pass call: the first pass has no output buffer and only reports the wrapped length,
        // expected to come back as a short buffer status.
        int[] wrappedKeyLen = new int[1];
        int ret = aesWrap(lm.getSessionid(), key.getHandle(), keyToWrap, null, wrappedKeyLen);
        /*Calling the function to set the length of wrapped key with null wrapped key*/
        Util.handleCfm2ShortBuffer(lm, ret, "aesWrap for size");
        // The second pass fills a buffer sized from the length reported by the first.
        byte[] wrappedKey = new byte[wrappedKeyLen[0]];
        ret = aesWrap(lm.getSessionid(), key.getHandle(), keyToWrap, wrappedKey, wrappedKeyLen);
        Util.handleCfm2Failure(lm, ret, "aesWrap");

        return wrappedKey;
    }

    private static native int aesWrap(int sessionId, long keyHandle, byte keyToWrap[], byte wrappedKey[], int wrappedKeyLen[]);

    /**
     * Performs AESGCM encryption/decryption.
     * @param operation AESGCM encrypt or decrypt operation.
     * @param input Data in case of encryption, Cipher text in case of decryption
     * @param output Encrypted or decrypted data.
     * @param iv Initialization vector.
     * @param aad additional authentication data for integrity check
     * @param tagIn AESGCM tag for integrity check
     * @param tagOut AESGCM tag output
     * @param key AES key to perform the operation.
     * @return Status of AESGCM operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int processAESGCM(int operation, byte[] input, byte[] output, byte[] iv, byte[] aad, byte[] tagIn, byte[] tagOut,
            SecretKey key) throws CFM2Exception {

        int[] outLenIn = new int[1];
        CipherOperations operations;
        // Any operation other than AES_ENCRYPT is treated as decryption. The CBC ordinals are
        // reused as the encrypt or decrypt code for the GCM call.
        if (key instanceof BriviraAESKey) {
            if (operation == AES_ENCRYPT) {
                operations = CipherOperations.AES_ENCRYPT_CBC;
            } else {
                operations = CipherOperations.AES_DECRYPT_CBC;
            }
        } else {
            throw new IllegalArgumentException("key object is invalid, it should be an instance of BriviraAESKey");
        }

        long handle = ((BriviraKey) key).getHandle();
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = processAESGCM(lm.getSessionid(), operations.ordinal(), input, output, outLenIn, iv, aad, tagIn, tagOut, handle);
        Util.handleCfm2Failure(lm, ret, "processAesGCM");
        return ret;
    }

    private static native int processAESGCM(int sessionId, int operation, byte[] input, byte[] output, int[] outLenIn, byte[] iv,
            byte[] aad, byte[] tagIn, byte[] tagOut, long keyHandle);

    /**
     * Performs RSA sign operation.
     * @param keyHandle RSA key to perform the operation.
     * @param keyBits RSA signature size you wish to get.
     * @param data RSA data to perform sign on.
     * @param signature RSA signature output buffer.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int rsaSign(long keyHandle, int keyBits, byte[] data, byte[] signature) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Signing is PKCS #1 v1.5 padding with block type 1 followed by the private key operation.
        int ret = pkcs1v15Enc(lm.getSessionid(), keyHandle, keyBits, BT1, data, signature);
        Util.handleCfm2Failure(lm, ret, "noneWithRSASign");
        return ret;
    }

    /**
     * Performs a RSA modExp encryption operation.
     * @param key Signing key to use.
     * @param rsaSignatureSize Byte size of the signature to return.
     * @param data Data to encrypt using signing key.
     * @param encData Encrypted output buffer.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int modExpEnc(BriviraKey key, int rsaSignatureSize, byte[] data, byte[] encData) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = modExpEnc(lm.getSessionid(), key.getHandle(), rsaSignatureSize, data, encData);
        Util.handleCfm2Failure(lm, ret, "modExpEnc");
        return ret;
    }

    private static native int modExpEnc(int sessionId, long keyHandle, int sigSize, byte[] encData, byte[] decData);

    /**
     * Verify signature of a given RSA key.
     * @param key Verifying key to use
     * @param rsaSignatureSize Signature byte size length expected
     * @param data Signature enclosed in data
     * @param signature Decrypted signature
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int modExpDec(BriviraKey key, int rsaSignatureSize, byte[] data, byte[] signature) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = modExpDec(lm.getSessionid(), key.getHandle(), rsaSignatureSize, data, signature);
        Util.handleCfm2Failure(lm, ret, "modExpDec");
        return ret;
    }

    private static native int modExpDec(int sessionId, long keyHandle, int sigSize, byte[] encData, byte[] decData);

    /**
     * pads a data buffer using the PKCS #1 v1.5 block type 2 and encrypt.
     * @param keyHandle RSA key to use.
     * @param rsaSignatureSize Signature byte size length expected
     * @param data Data to pad using block type 2 and encrypt.
     * @param encData Encrypted data.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int pkcs1v15Enc(long keyHandle, int rsaSignatureSize, byte[] data, byte[] encData) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Encryption uses block type 2, unlike rsaSign, which uses block type 1.
        int ret = pkcs1v15Enc(lm.getSessionid(), keyHandle, rsaSignatureSize, BT2, data, encData);
        Util.handleCfm2Failure(lm, ret, "pkcs1v15Enc");
        return ret;
    }

    private static native int pkcs1v15Enc(int sessionId, long keyHandle, int sigSize, int mode, byte[] encData, byte[] decData);

    /**
     * Performs a RSA modExp decrypt and verify PKCS #1 v1.5 block type 1 padding.
     * @param keyHandle Verifying key.
     * @param rsaSignatureSize Signature byte size length expected
     * @param data Signature enclosed in data
     * @param signature Decrypted signature
     * @param sigLen Length of the signature.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int rsaVerify(long keyHandle, int rsaSignatureSize, byte[] data, byte[] signature, int[] sigLen) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // Verification uses the same native decrypt as pkcs1v15Dec, with block type 1 instead of
        // 2.
        int ret = pkcs1v15Dec(lm.getSessionid(), keyHandle, rsaSignatureSize, BT1, data, signature, sigLen);
        Util.handleCfm2Failure(lm, ret, "noneWithRSAVerify");
        return ret;
    }

    /**
     * Decrypts and verify the signature using PKCS #1 v1.5 block type 2 padding
     * @param keyHandle Decrypting key.
     * @param rsaSignatureSize Signature byte size length expected
     * @param data Decrypted data to be verified
     * @param signature Signature
     * @param sigLen Length of the signature.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int pkcs1v15Dec(long keyHandle, int rsaSignatureSize, byte[] data, byte[] signature, int[] sigLen)
            throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = pkcs1v15Dec(lm.getSessionid(), keyHandle, rsaSignatureSize, BT2, data, signature, sigLen);
        Util.handleCfm2Failure(lm, ret, "pkcs1v15Dec");
        return ret;
    }

    private static native int pkcs1v15Dec(int sessionId, long keyHandle, int rsaSignatureSize, int mode, byte[] data, byte[] signature,
            int[] sigLen);

    /**
     * Pads a data buffer using the PKCS #1 v2.x padding scheme and encrypt the same.
     * @param keyHandle RSA Key to perform the operation.
     * @param rsaSignatureSize Signature byte size length expected
     * @param mode OAEP or PSS.
     * @param data Hash data to pad using v2.x and encrypt
     * @param encData Encrypted data.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int pkcs1v22Enc(long keyHandle, int rsaSignatureSize, int mode, byte[] data, byte[] encData) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // The mode must be OAEP or PSS from the constants above; it is passed on unchecked.
        int ret = pkcs1v22Enc(lm.getSessionid(), keyHandle, rsaSignatureSize, mode, data, encData);
        Util.handleCfm2Failure(lm, ret, "pkcs1v22Enc");
        return ret;
    }

    private static native int pkcs1v22Enc(int sessionId, long keyHandle, int sigSize, int mode, byte[] encData, byte[] decData);

    /**
     * Decrypt the data and verify with PKCS #1 v2.x padding.
     * @param keyHandle RSA Key to perform the operation.
     * @param rsaSignatureSize Signature byte size length expected
     * @param mode OAEP or PSS
     * @param data Padded hash data to verify
     * @param signature Signature to verify
     * @param sigLen Length of the signature.
     * @return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int pkcs1v22Dec(long keyHandle, int rsaSignatureSize,int mode, byte[] data, byte[] signature, int[] sigLen)
            throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = pkcs1v22Dec(lm.getSessionid(), keyHandle, rsaSignatureSize, mode, data, signature, sigLen);
        Util.handleCfm2Failure(lm, ret, "pkcs1v22Dec");
        return ret;
    }

    private static native int pkcs1v22Dec(int sessionId, long keyHandle, int rsaSignatureSize, int mode, byte[] data, byte[] signature,
            int[] sigLen);

    /**
     * Performs ECDH derive.
     * @param algId Algorithm Id used for KDF.
     * @param ecData Includes the input point.
     * @param dfData Derivation function data.
     * @param parameters Derivation parameters.
     * @param privateKeyToDerive Private key used for ECDH.
     * @param derivedKey Derived key.
     * @param truncLen Actual length of the truncated secret.
     * @return return Status of this operation.
     * @throws CFM2Exception
     */
    @Deprecated
    public static int ecdhAgreement(int algId, byte[] ecData, byte[] dfData, byte[] parameters, long privateKeyToDerive, byte[] derivedKey,
            byte[] truncLen) throws CFM2Exception {
        LoginManager lm = LoginManager.getInstanceWithLogin();
        int ret = ecdhAgreement(lm.getSessionid(), algId, ecData, dfData, parameters, privateKeyToDerive, derivedKey, truncLen);
        Util.handleCfm2Failure(lm, ret, "ecdhAgreement");
        return ret;
    }

    @Deprecated
    static native public int ecdhAgreement(int sessionId, int algId, byte[] ecData, byte[] dfData, byte[] parameters, long privateKeyToDerive,
            byte[] derivedKey, byte[] truncLen);
}
