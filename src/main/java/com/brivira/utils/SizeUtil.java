/*
 * Converts sizes between bits, bytes and block multiples, and turns BigIntegers into unsigned
 * big-endian byte arrays of a chosen width.
 */
package com.brivira.utils;

import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SizeUtil {
	private static Logger logger = LogManager.getLogger("SizeUtil");

	static public int roundup(int len, int modLen) {
		// Only the block size matters here; -1 blocks just gives a buffer with no limit. For
		// example, roundup(13,8) is 16 and roundup(16,8) stays 16.
		return new BlockCipherBuffer(modLen, -1).roundUpToBlockSize(len);
	}

	static public int roundupnext(int len, int modLen) {
		// Always moves to the next multiple, even from one: roundupnext(16,8) is 24 and
		// roundupnext(13,8) is 16.
		int diff = modLen - (len % modLen);
		return len + diff;
	}
	
	static public void checkInputSize(String source, int len, int max) {
		if (len > max) {
			throw new IllegalArgumentException(MessageUtil.getError("MAX_SIZE_EXCEEDED", source, max, len));
		}
	}

	/* This method returns a buffer with the byte size needed for the bit length of the value */
	static public byte[] roundup8(BigInteger bi) {
		int bLen = bi.bitLength();
		byte[] tmp = bigIntToRawBytes(bi);
		int roundLen = bytesize(bLen);
		byte[] ba = new byte[roundLen];
		// Copies the low-order bytes. For value 0, bitLength is 0 and the result is an empty
		// array.
		System.arraycopy(tmp, (tmp.length - roundLen), ba, 0, ba.length);
		return ba;
	}

	/**
	 * Leading zeros are dropped to fit, and the rest is left-padded. For example, {0,0,1,2} with
	 * len 3 becomes {0,1,2}. When the length already equals len, the same array is returned.
	 */
	static public byte[] exactBytes(byte[] bytes, int len) {
		if (bytes.length > len) {
			int count = 0;
			for(int i = 0; i < bytes.length && bytes[i] == 0; i++)
				count++;

			if(bytes.length - count > len)
				throw new RuntimeException("BUG: buffer too big to convert");

            byte[] tmp = new byte[bytes.length - count];
			System.arraycopy(bytes, count, tmp, 0, tmp.length);
			bytes = tmp;
		}

		if (bytes.length == len) {
			return bytes;
		}

		byte[] ret = new byte[len];
		System.arraycopy(bytes, 0, ret, ret.length - bytes.length, bytes.length);
		return ret;
	}

	/*
	 * Given a modulus length in bits, it converts it to bytes.
	 * Example: 1024 bits => 128 bytes
	 * 			2048 bits => 256 bytes
	 * 			2049 bits => 257 bytes 
	 * */
	static public int bytesize(int size) {
		return  (size + 7) / 8;
	}

	static public byte[] roundupnext8(BigInteger bi) {
		byte[] tmp = bigIntToRawBytes(bi);
		int bLen = tmp.length * 8;
		// bLen is always a multiple of 8, so this is one byte longer than tmp. For example, 0xff
		// becomes {00,ff}.
		int roundLen = bytesize(bLen + (8 - (bLen % 8)));
		byte[] ba = new byte[roundLen];
		System.arraycopy(tmp, 0, ba, roundLen - tmp.length, tmp.length);
		return ba;
	}
	
	
	static public byte[] bigIntToRawBytes(BigInteger bi) {
		byte[] ba = bi.toByteArray();
		// This strips the sign byte BigInteger adds when the top bit is set, as in 255 → {00,ff} →
		// {ff}.
		if (ba.length > 0 && ba[0] == 0) {
			byte[] tmp = new byte[ba.length - 1];
			System.arraycopy(ba, 1, tmp, 0, tmp.length);
			ba = tmp;
		}
		return ba;
	}
	
	static public byte[] bigIntToRawBytes(BigInteger bi, int len) {
		return SizeUtil.exactBytes(bigIntToRawBytes(bi), len);
	}
}
