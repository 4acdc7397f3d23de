package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESCipher extends BriviraCBCSymmetricCipher {
	private static final int BLOCK_SIZE = 8;
	private static final int MAX_BLOCKS = 2000;

	public BriviraDESCipher() {
		// Lists only encrypt and decrypt; the AES cipher also lists wrap and unwrap.
		super("DESede", "CBC", "NoPadding", new String[] { "NoPadding", "PKCS5Padding" }, new String[] { "CBC" }, new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE },
				IvParameterSpec.class, BLOCK_SIZE, MAX_BLOCKS);
	}

	protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
		// Cipher.ENCRYPT_MODE maps to DES_ENCRYPT; every other mode maps to DES_DECRYPT.
		Cryptography.processAESDES(opmode == Cipher.ENCRYPT_MODE ? Cryptography.DES_ENCRYPT : Cryptography.DES_DECRYPT, input, output, iv, key);
		return;
	}
}
