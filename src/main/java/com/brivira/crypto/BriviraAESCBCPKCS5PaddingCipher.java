package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCBCPKCS5PaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESCBCPKCS5PaddingCipher() {
        // Same AES block size and block limit as the no-padding CBC cipher; only the padding name
        // differs.
        super("AES", "CBC", "PKCS5Padding", new String[]{"PKCS5Padding"}, new String[]{"CBC"},
                new int[]{1, 2}, new Class[]{IvParameterSpec.class}, 16, 1000);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than 1 is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == 1 ? Cryptography.CipherOperations.AES_ENCRYPT_CBC : Cryptography.CipherOperations.AES_DECRYPT_CBC, input, output, iv, key);
    }
}
