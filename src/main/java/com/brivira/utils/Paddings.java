/*
 * Adds and strips PKCS#5-style padding, where each pad byte holds the pad count and at least one
 * byte is always added.
 */
package com.brivira.utils;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Paddings {
	private static final Logger logger = LogManager.getLogger("Paddings");

	public static byte[] padPKCS5(byte[] plain, int blockSize) {
		if (plain == null) {
			return plain;
		}

		// For example, 13 bytes with block size 8 round to 16, so three bytes of 0x03 are added.
		int roundedLen = SizeUtil.roundup(plain.length, blockSize);
		/* we always pad */
		byte padding = (byte) (roundedLen - plain.length);
		int whole = 0;

		// Input already on a block boundary, empty input included, gets a whole extra block. For
		// example, 16 bytes with block size 8 become 24 bytes ending in eight 0x08.
		if (padding == 0) {
			padding = (byte) (blockSize);
			whole = blockSize;
		}

		byte[] tmpBuf = new byte[roundedLen + whole];
		System.arraycopy(plain, 0, tmpBuf, 0, plain.length);
		Arrays.fill(tmpBuf, plain.length, tmpBuf.length, padding);
		logger.trace("Padded input of {} bytes to {} bytes", plain.length, tmpBuf.length);
		return tmpBuf;
	}

	public static byte[] unpadPKCS5(byte[] plain, int idx, int len, int blockSize) throws BadPaddingException {
		if (plain == null) {
			return plain;
		}

		// The byte is signed, so a last byte of 0x80 or above reads as negative, fails the range
		// check and is rejected.
		byte pad_len = plain[idx + len - 1];
		if (pad_len >= 1 && pad_len <= blockSize) {
			logger.trace("Data has been padded {} bytes", pad_len);
			for (int i = idx + len - pad_len; i < idx + len; i++) {
				if(plain[i] != pad_len) {
					throw new BadPaddingException("Invalid Padding");
				}
			}

			byte[] unpadded = new byte[len - pad_len];
			logger.trace("Unpadded buffer of {} bytes to {} bytes", len, unpadded.length);
			System.arraycopy(plain, idx, unpadded, 0, len - pad_len);
			return unpadded;
		}

		throw new BadPaddingException("Invalid Padding");
	}

	public static byte[] unpadPKCS5(byte[] plain, int blockSize)throws BadPaddingException {
		return unpadPKCS5(plain, 0, plain.length, blockSize);
	}
}
