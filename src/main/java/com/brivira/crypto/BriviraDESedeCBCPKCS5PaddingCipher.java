package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCPKCS5PaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 8;
    private static final int MAX_BLOCKS = 2000;

    public BriviraDESedeCBCPKCS5PaddingCipher() {
        // Same 8-byte block size and 2000-block limit as the no-padding DESede cipher; only the
        // padding name differs.
        super("DESede", "CBC", "PKCS5Padding", new String[]{"PKCS5Padding"}, new String[]{"CBC"},
                new int[]{1, 2}, new Class[]{IvParameterSpec.class}, 8, 2000);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than 1 is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == 1 ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC : Cryptography.CipherOperations.DES3_DECRYPT_CBC, input, output, iv, key);
    }
}
