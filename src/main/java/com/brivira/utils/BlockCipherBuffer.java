package com.brivira.utils;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates bytes. The limit is blocksize * maxNumberOfBlocks. Zero or a negative product
 * disables the limit, e.g. (16, -1) gives -16.
 */
public class BlockCipherBuffer {
    // Size of block. For stream buffers it is 1
    private int blocksize;
    private int maxSize;
    private ByteArrayOutputStream bos;

    public BlockCipherBuffer(int blocksize, int maxNumberOfBlocks) {
        this.blocksize = blocksize;
        maxSize = blocksize * maxNumberOfBlocks;
        bos = new ByteArrayOutputStream();
    }

    public byte[] update(byte[] input, int offset, int length) {
        if (input == null) {
            return input;
        }

        if (offset + length > input.length) {
            throw new IllegalArgumentException();
        }

        // When the buffered data would exceed maxSize, a full buffer of maxSize bytes is
        // returned and the rest is kept; otherwise null is returned.
        byte[] output = null;

        // Overflow hands back exactly one maxSize chunk. Example: maxSize 16, 10 buffered, update
        // 10 returns 10 old plus 6 new bytes and keeps 4.
        if (maxSize > 0 && (bos.size() + length) > maxSize ) {
            // case when at least one intermediate buffer (buffer with size maxSize) is needed.
            byte []deviceInput = bos.toByteArray();
            bos.reset();
            output = new byte[maxSize];
            // copy either present content or maxSize of it to output
            int size = Math.min(deviceInput.length, maxSize);
            System.arraycopy(deviceInput, 0, output, 0, size);
            // number of bytes still free in the current intermediate buffer
            size = maxSize - size;
            // case when current content of deviceInput didn't reach buffer size
            if (size > 0) {
                // Fills the rest of the chunk from the new input; only the unused tail of the
                // input is buffered below.
                System.arraycopy(input, offset, output, deviceInput.length, size);
                offset += size;
                length -= size;
            }
            else {
                // keep the buffered bytes exceeding maxSize
                bos.write(deviceInput, maxSize, deviceInput.length - maxSize);
            }
        }

        if (length != 0) {
            bos.write(input, offset, length);
        }
        return output;
    }

    public byte[] update(byte b) {
        return update(new byte[] {b});
    }

    public byte[] update(byte[] input) {
        if (input == null) {
            return input;
        }
        return update(input, 0, input.length);
    }

    /**
     * Buffered plus incoming length, rounded up to whole blocks. Example: block 16, 5 buffered,
     * len 20 gives 25, rounded to 32.
     */
    public int getPaddedSize(int len) {
        return roundUpToBlockSize(bos.size() + len);
    }

    /**
     * With block size 1 nothing changes. A negative len gives a non-positive remainder and is
     * returned unrounded.
     */
    public int roundUpToBlockSize(int len) {
        int mod = len % blocksize;
        if (mod > 0) {
            len += (blocksize - mod);
        }
        return len;
    }

    /**
     * Returns null, not an empty array, when nothing is buffered.
     */
    public byte[] getOldestBytes() {
        byte[] bytes = bos.toByteArray();
        bos.reset();
        // Return the oldest buffered bytes (at most maxSize) and keep the newer ones buffered

        if (maxSize > 0 && bytes.length > maxSize) {
            byte[] output = new byte[maxSize];

            System.arraycopy(bytes, 0, output, 0, maxSize);

            int remaining = bytes.length - maxSize;
            if (remaining > 0) {
                // keep data exceeding the returned buffer
                bos.write(bytes, maxSize, remaining);
            }
            bytes = output;
        }

        return bytes.length > 0 ? bytes : null;
    }

    public int getSize() {
        return bos.size();
    }

    public int getMax() {
        return maxSize;
    }
}
