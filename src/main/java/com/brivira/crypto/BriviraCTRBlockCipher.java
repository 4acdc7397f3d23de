/*
 * Base for CTR ciphers: setNextIv treats the last eight bytes of the current IV as a counter and
 * advances it by the number of whole blocks processed, so the next chunk carries on from the right
 * counter value.
 */
package com.brivira.crypto;

import com.brivira.utils.ByteCounter;

import java.util.Arrays;

public abstract class BriviraCTRBlockCipher extends BriviraSymmetricBlockCipher {
    public BriviraCTRBlockCipher(String algorithm, String mode, String padding, String[] supportedPaddings, String[] supportedModes, int[] supportedOpModes, Class<?>[] supportedSpecs, int blockSize, int maxBlocks) {
        super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpModes, supportedSpecs, blockSize, maxBlocks);
    }

    public BriviraCTRBlockCipher(String algorithm, String mode, String padding, String[] supportedPaddings, String[] supportedModes, int[] supportedOpModes, Class<?>[] supportedSpecs, int blockSize, int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
        super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpModes, supportedSpecs, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }

    @Override
    protected void setNextIv(byte[] data) {
        // Advance the counter in the low 8 bytes of the IV by the number of processed blocks
        byte[] currentIv = this.getCurrentIv();
        byte counterSize = 8;
        // Only the trailing eight bytes are copied into the counter; the leading bytes of the IV
        // are left as they are.
        ByteCounter counter = new ByteCounter(Arrays.copyOfRange(currentIv, currentIv.length - counterSize, currentIv.length));
        // Integer division counts whole blocks only: 40 bytes with 16-byte blocks add 2.
        counter.addTo(data.length / this.getBlockSize());
        // The new counter bytes are written back into the same array, which is then stored without
        // updating engineIv.
        System.arraycopy(counter.toByteArray(), 0, currentIv, currentIv.length - counterSize, counterSize);
        this.setCurrentIv(currentIv, false);
    }
}
