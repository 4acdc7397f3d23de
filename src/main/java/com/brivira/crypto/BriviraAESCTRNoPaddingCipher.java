/*
 * AES in CTR mode without padding: processBlock sends data to the native CTR operations, while the
 * padding hooks leave data as is, and padBytes only checks its length against the block limit.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.utils.SizeUtil;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCTRNoPaddingCipher extends BriviraCTRBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESCTRNoPaddingCipher() {
        super("AES", "CTR", "NoPadding", new String[]{"NoPadding"}, new String[]{"CTR"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, new Class[]{IvParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
        Cryptography.processAESDES(opMode == Cipher.ENCRYPT_MODE ? Cryptography.CipherOperations.AES_ENCRYPT_CTR : Cryptography.CipherOperations.AES_DECRYPT_CTR, input, output, iv, key);
    }

    @Override
    protected byte[] unpadBytes(byte[] data) throws BadPaddingException {
        // CTR output has no padding to strip, so the data is returned unchanged.
        return data;
    }

    @Override
    protected byte[] padBytes(byte[] data) throws IllegalBlockSizeException {
        // Here 16 * 1000 = 16000 bytes is the limit handed to SizeUtil.checkInputSize.
        int maxInputSize = this.getBlockSize() * this.getMaxBlocks();
        if (this.getPadding().equalsIgnoreCase("nopadding")) {
            SizeUtil.checkInputSize(this.getClass().getName(), data.length, maxInputSize);
        }

        return data;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // With no padding, the output length is the buffer's size plus the new input, e.g. 5 + 20
        // = 25, with no rounding up to a whole block.
        return this.getBuffer().getSize() + inputLen;
    }
}
