/*
 * Buffers bytes with block size 1, so sizes never round up.
 */
package com.brivira.utils;

public class StreamBuffer extends BlockCipherBuffer{
    public StreamBuffer() {
        super(1, -1);
    }
    public StreamBuffer(int maxSize) {
        super(1, maxSize);
    }
}
