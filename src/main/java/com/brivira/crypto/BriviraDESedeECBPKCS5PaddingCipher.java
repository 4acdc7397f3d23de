/*
 * Triple-DES in ECB mode with PKCS5Padding as its only padding, 8-byte blocks and a 2000-block
 * limit; processBlock maps each call to Cryptography.processAESDES with the ECB encrypt or decrypt
 * operation.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class BriviraDESedeECBPKCS5PaddingCipher extends BriviraECBBlockCipher {
	private static final int MAX_BLOCKS =  2000;
	private static final int BLOCK_SIZE =  8;
	
	public BriviraDESedeECBPKCS5PaddingCipher() {
		super("DESede", "ECB", "PKCS5Padding", new String[]{"PKCS5Padding"}, new String[]{"ECB"}, new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, null, BLOCK_SIZE, MAX_BLOCKS);
	}

	@Override
	protected void processBlock(int mode, byte[] input, byte[] output, byte[] iv,
			SecretKey theKey) throws CFM2Exception {
		// Any mode other than ENCRYPT_MODE selects decryption, and the iv argument is ignored
		// because ECB passes null.
		Cryptography.CipherOperations operation = (mode == Cipher.ENCRYPT_MODE) ? 
				Cryptography.CipherOperations.DES3_ENCRYPT_ECB : 
					Cryptography.CipherOperations.DES3_DECRYPT_ECB;

		Cryptography.processAESDES(operation, input, output, null, theKey);
	}
}
