package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCipher extends BriviraCBCSymmetricCipher {
	private static final int BLOCK_SIZE = 16;
	private static final int MAX_BLOCKS = 1000;

	public BriviraAESCipher() {
		super("AES", "CBC", "NoPadding", new String[] { "NoPadding", "PKCS5Padding" }, new String[] { "CBC" },
				new int[] { 1, 2, 3, 4 }, IvParameterSpec.class, 16, 1000);
	}

	protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
		// Only opmode 1 (Cipher.ENCRYPT_MODE) maps to code 1; decrypt, wrap and unwrap all map to
		// code 2.
		Cryptography.processAESDES(opmode == 1 ? 1 : 2, input, output, iv, key);
		return;
	}
}
