/*
 * AES in ECB mode with PKCS5Padding: the constructor declares encrypt and decrypt only, and
 * processBlock sends each chunk to the native ECB operations without an IV.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class BriviraAESECBPKCS5PaddingCipher extends BriviraECBBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESECBPKCS5PaddingCipher() {
        // No spec classes are passed, as ECB takes no IV; 16-byte blocks over 1000 blocks allow
        // 16000 bytes.
        super("AES", "ECB", "PKCS5Padding", new String[]{"PKCS5Padding"}, new String[]{"ECB"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, null, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        Cryptography.processAESDES(opMode == Cipher.ENCRYPT_MODE ? Cryptography.CipherOperations.AES_ENCRYPT_ECB : Cryptography.CipherOperations.AES_DECRYPT_ECB, input, output, null, key);
    }
}
