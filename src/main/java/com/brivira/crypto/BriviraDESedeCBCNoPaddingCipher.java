/*
 * Triple DES in CBC mode without padding: the constructor declares encrypt and decrypt with an
 * IvParameterSpec, and processBlock passes each chunk with its IV to the native DES3 CBC
 * operations.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 8;
    /**
     * Twice the AES block count, as blocks are half the size: 8 * 2000 = 16000 bytes.
     */
    private static final int MAX_BLOCKS = 2000;

    public BriviraDESedeCBCNoPaddingCipher() {
        super("DESede", "CBC", "NoPadding", new String[]{"NoPadding"}, new String[]{"CBC"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, new Class[]{IvParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than encrypt is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == Cipher.ENCRYPT_MODE ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC : Cryptography.CipherOperations.DES3_DECRYPT_CBC, input, output, iv, key);
    }
}
