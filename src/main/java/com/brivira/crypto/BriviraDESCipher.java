package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESCipher extends BriviraCBCSymmetricCipher {
	private static final int BLOCK_SIZE = 8;
	private static final int MAX_BLOCKS = 2000;

	public BriviraDESCipher() {
		// Lists only opmodes 1 and 2; the AES cipher also lists 3 and 4.
		super("DESede", "CBC", "NoPadding", new String[] { "NoPadding", "PKCS5Padding" }, new String[] { "CBC" }, new int[] { 1, 2 },
				IvParameterSpec.class, 8, 2000);
	}

	protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
		// Opmode 1 maps to code 3; every other mode maps to code 4.
		Cryptography.processAESDES(opmode == 1 ? 3 : 4, input, output, iv, key);
		return;
	}
}
