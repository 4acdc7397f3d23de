/*
 * Base for CBC ciphers: it forwards construction to BriviraSymmetricBlockCipher and defines
 * setNextIv, which takes the last block of the data it is given as the next IV.
 */
package com.brivira.crypto;

public abstract class BriviraCBCBlockCipher extends BriviraSymmetricBlockCipher {
    public BriviraCBCBlockCipher(String algorithm, String mode, String padding, String[] supportedPaddings, String[] supportedModes, int[] supportedOpModes, Class<?>[] supportedSpecs, int blockSize, int maxBlocks) {
        super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpModes, supportedSpecs, blockSize, maxBlocks);
    }

    /**
     * Adds an AAD block size and AAD block limit for subclasses that need them.
     */
    public BriviraCBCBlockCipher(String algorithm, String mode, String padding, String[] supportedPaddings, String[] supportedModes, int[] supportedOpModes, Class<?>[] supportedSpecs, int blockSize, int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
        super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpModes, supportedSpecs, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }

    @Override
    protected void setNextIv(byte[] data) {
        // The last block of the given data becomes the next IV
        int blockSize = this.getBlockSize();
        byte[] nextIv = new byte[blockSize];
        // Data shorter than one block leaves the IV unchanged; with 16-byte blocks and 40 bytes of
        // data, bytes 24 to 39 become the IV.
        if (data.length >= blockSize) {
            System.arraycopy(data, data.length - blockSize, nextIv, 0, blockSize);
            this.setCurrentIv(nextIv, false);
        }

    }
}
