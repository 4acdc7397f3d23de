package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESCBCNoPaddingCipher() {
        // Only encrypt and decrypt are offered; the last two arguments give 16-byte blocks and
        // at most 1000 blocks per call.
        super("AES", "CBC", "NoPadding", new String[]{"NoPadding"}, new String[]{"CBC"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, new Class[]{IvParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than encrypt is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == Cipher.ENCRYPT_MODE ? Cryptography.CipherOperations.AES_ENCRYPT_CBC : Cryptography.CipherOperations.AES_DECRYPT_CBC, input, output, iv, key);
    }
}
