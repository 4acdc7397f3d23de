/*
 * Sets up AES in CBC mode with 16-byte blocks and at most 1000 blocks per input, defaulting to no
 * padding and also accepting PKCS5 padding, for encrypt, decrypt, wrap and unwrap. Block work goes
 * to Cryptography.processAESDES with the current IV and key.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCipher extends BriviraCBCSymmetricCipher {
	private static final int BLOCK_SIZE = 16;
	/**
	 * With BLOCK_SIZE this caps input at 16 * 1000 = 16000 bytes in padBytes.
	 */
	private static final int MAX_BLOCKS = 1000;

	public BriviraAESCipher() {
		super("AES", "CBC", "NoPadding", new String[] { "NoPadding", "PKCS5Padding" }, new String[] { "CBC" },
				new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, Cipher.UNWRAP_MODE }, IvParameterSpec.class, BLOCK_SIZE, MAX_BLOCKS);
	}

	protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
		// Only Cipher.ENCRYPT_MODE maps to AES_ENCRYPT; decrypt, wrap and unwrap all map to
		// AES_DECRYPT.
		Cryptography.processAESDES(opmode == Cipher.ENCRYPT_MODE ? Cryptography.AES_ENCRYPT : Cryptography.AES_DECRYPT, input, output, iv, key);
		return;
	}
}
