package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESCBCNoPaddingCipher() {
        // Op modes 1 and 2 are encrypt and decrypt; the last two arguments give 16-byte blocks and
        // at most 1000 blocks per call.
        super("AES", "CBC", "NoPadding", new String[]{"NoPadding"}, new String[]{"CBC"},
                new int[]{1, 2}, new Class[]{IvParameterSpec.class}, 16, 1000);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than 1 is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == 1 ? Cryptography.CipherOperations.AES_ENCRYPT_CBC : Cryptography.CipherOperations.AES_DECRYPT_CBC, input, output, iv, key);
    }
}
