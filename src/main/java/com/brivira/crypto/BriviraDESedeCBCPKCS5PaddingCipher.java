/*
 * Triple DES in CBC mode with PKCS5Padding: encrypt and decrypt only, an IvParameterSpec for the
 * IV, and each chunk sent with IV and key to the native DES3 CBC operations.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCPKCS5PaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 8;
    /**
     * 8-byte blocks times 2000 give 16000 bytes, the same as the AES ciphers' 16 * 1000.
     */
    private static final int MAX_BLOCKS = 2000;

    public BriviraDESedeCBCPKCS5PaddingCipher() {
        super("DESede", "CBC", "PKCS5Padding", new String[]{"PKCS5Padding"}, new String[]{"CBC"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, new Class[]{IvParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than encrypt is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == Cipher.ENCRYPT_MODE ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC : Cryptography.CipherOperations.DES3_DECRYPT_CBC, input, output, iv, key);
    }
}
