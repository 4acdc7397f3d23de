package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    /**
     * DESede has 8-byte blocks, and 2000 blocks makes a limit of 16000 bytes, the same as the AES
     * ciphers.
     */
    private static final int BLOCK_SIZE = 8;
    private static final int MAX_BLOCKS = 2000;

    public BriviraDESedeCBCNoPaddingCipher() {
        super("DESede", "CBC", "NoPadding", new String[]{"NoPadding"}, new String[]{"CBC"},
                new int[]{1, 2}, new Class[]{IvParameterSpec.class}, 8, 2000);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any op mode other than 1 is sent to the decrypt operation.
        Cryptography.processAESDES(opMode == 1 ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC : Cryptography.CipherOperations.DES3_DECRYPT_CBC, input, output, iv, key);
    }
}
