/*
 * Holds an unsigned counter of fixed byte width as a BigInteger. It adds with one wraparound past
 * the all-0xff maximum and renders the value as exactly width big-endian bytes or hex.
 */
package com.brivira.utils;

import java.math.BigInteger;

public class ByteCounter {
    private BigInteger value;
    private BigInteger max;
    private int numberOfBytes;

    public ByteCounter(int numberOfBytes) {
        if (numberOfBytes < 1) {
            throw new IllegalArgumentException("Number of bytes must be 1 or greater");
        }
        this.numberOfBytes = numberOfBytes;
        value = new BigInteger(1, new byte[numberOfBytes + 1]);
        setMax(numberOfBytes);
    }

    public ByteCounter(byte[] bytes) {
        if (bytes.length < 1) {
            throw new IllegalArgumentException("Number of bytes must be 1 or greater");
        }
        this.numberOfBytes = bytes.length;
        // The bytes are read as an unsigned big-endian number, and the width is taken from the
        // array length.
        value = new BigInteger(1, bytes);
        setMax(bytes.length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = toByteArray();
        // toByteArray returns width bytes, so the output has two hex digits per byte. For example,
        // width 2 and value 5 give "0005".
        for(int i = bytes.length > numberOfBytes ? 1 : 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    public byte[] toByteArray() {
        // BigInteger adds a leading zero sign byte when the top bit is set. For example, width 2
        // and value 0xff00 give {00,ff,00}, which is trimmed to {ff,00}. Shorter arrays are
        // left-padded with zeros.
        byte[] byteArray = getValue().toByteArray();
        byte[] bytes = new byte[numberOfBytes];
        if (byteArray.length == bytes.length + 1) {
            System.arraycopy(byteArray, 1, bytes, 0, bytes.length);
        }
        else if (byteArray.length <= numberOfBytes) {
            System.arraycopy(byteArray, 0, bytes, bytes.length - byteArray.length, byteArray.length);
        }
        return bytes;
    }

    public BigInteger getValue() {
        return value;
    }

    private void setMax(int numberOfBytes){
        byte[] bytes = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; ++i) {
            bytes[i] = (byte) 0xff;
        }
        max = new BigInteger(1, bytes);
    }

    public void addTo(int value) {
        BigInteger temp = this.value.add(BigInteger.valueOf(value));
        if(temp.compareTo(max) <= 0) {
            this.value = temp;
        }
        else {
            // Subtracting max+1 removes one 2^(8·width). For example, width 1, value 250 and
            // addTo(10) give 260, which wraps to 260-255-1 = 4.
            this.value = temp.subtract(max).subtract(new BigInteger("1"));
        }
    }
}
