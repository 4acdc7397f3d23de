/*
 * Compares the provider's AES and DESede ciphers, GCM with additional data included, byte for byte
 * with SunJCE, and checks that decryption restores the plaintext. An AES-256 and a DESede key are
 * generated once for the class. Both are extractable so the JDK side can be handed copies of their
 * bytes. roundTripEqualsJdk does the encrypt, compare and decrypt for one transformation. The last
 * test checks PKCS#5 unpadding of a region inside a larger buffer.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.utils.Paddings;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SymmetricCipherTest {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey aes;
	private static SecretKey des;

	@BeforeAll
	static void keys() throws Exception {
		Hsm.install();
		KeyGenerator kg = KeyGenerator.getInstance("AES", Hsm.PROVIDER);
		kg.init(new BriviraAESKeyGenParameterSpec(256, SecretKeyTest.attributes(SecretKeyTest.label(), true, false)));
		aes = kg.generateKey();
		kg = KeyGenerator.getInstance("DESede", Hsm.PROVIDER);
		kg.init(new BriviraDESKeyGenParameterSpec(192, SecretKeyTest.attributes(SecretKeyTest.label(), true, false)));
		des = kg.generateKey();
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** Encrypts with the HSM and the JDK, compares, and decrypts with the HSM. */
	private static void roundTripEqualsJdk(String transformation, String jdkTransformation, SecretKey key, AlgorithmParameterSpec spec,
			byte[] plain) throws Exception {
		Cipher hsm = Cipher.getInstance(transformation, Hsm.PROVIDER);
		Cipher jdk = Cipher.getInstance(jdkTransformation, "SunJCE");
		SecretKeySpec copy = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
		// ECB takes no IV, so callers pass null and both ciphers are set up without a spec.
		if (spec == null) {
			hsm.init(Cipher.ENCRYPT_MODE, key);
			jdk.init(Cipher.ENCRYPT_MODE, copy);
		} else {
			hsm.init(Cipher.ENCRYPT_MODE, key, spec);
			jdk.init(Cipher.ENCRYPT_MODE, copy, spec);
		}
		byte[] encrypted = hsm.doFinal(plain);
		assertArrayEquals(jdk.doFinal(plain), encrypted, transformation);
		if (spec == null) {
			hsm.init(Cipher.DECRYPT_MODE, key);
		} else {
			hsm.init(Cipher.DECRYPT_MODE, key, spec);
		}
		assertArrayEquals(plain, hsm.doFinal(encrypted), transformation);
	}

	@Test
	void singleTransformationCiphersEqualTheJdkAlsoPastTheChunkSize() throws Exception {
		IvParameterSpec iv16 = new IvParameterSpec(random(16));
		IvParameterSpec iv8 = new IvParameterSpec(random(8));
		// Both lengths, 48 and 16416, are multiples of 16 and of 8, so the NoPadding modes accept
		// them; PKCS5Padding then adds one full block.
		for (int length : new int[] { 48, 16384 + 32 }) {
			byte[] plain = random(length);
			for (String t : new String[] { "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding", "AES/CTR/NoPadding" }) {
				roundTripEqualsJdk(t, t, aes, iv16, plain);
			}
			roundTripEqualsJdk("AES/ECB/NoPadding", "AES/ECB/NoPadding", aes, null, plain);
			roundTripEqualsJdk("AES/ECB/PKCS5Padding", "AES/ECB/PKCS5Padding", aes, null, plain);
			roundTripEqualsJdk("DESede/CBC/NoPadding", "DESede/CBC/NoPadding", des, iv8, plain);
			roundTripEqualsJdk("DESede/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding", des, iv8, plain);
			roundTripEqualsJdk("DESede/ECB/NoPadding", "DESede/ECB/NoPadding", des, null, plain);
			roundTripEqualsJdk("DESede/ECB/PKCS5Padding", "DESede/ECB/PKCS5Padding", des, null, plain);
		}
		// 37 bytes is no block multiple, so only padded CBC and CTR are tried: padding brings 37
		// to 48, while CTR keeps 37.
		roundTripEqualsJdk("AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", aes, iv16, random(37));
		// a plain JDK key is imported into the HSM on init
		roundTripEqualsJdk("AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", new SecretKeySpec(random(16), "AES"), iv16, random(37));
		roundTripEqualsJdk("AES/CTR/NoPadding", "AES/CTR/NoPadding", aes, iv16, random(37));
	}

	@Test
	void generalCiphersEqualTheJdk() throws Exception {
		byte[] plain = random(64);
		// The bare names are expected to act as CBC without padding; 64 bytes suits both block
		// sizes.
		roundTripEqualsJdk("AES", "AES/CBC/NoPadding", aes, new IvParameterSpec(random(16)), plain);
		roundTripEqualsJdk("DESede", "DESede/CBC/NoPadding", des, new IvParameterSpec(random(8)), plain);
	}

	@Test
	void gcmWithAadEqualsTheJdkAndRejectsAChangedByte() throws Exception {
		byte[] plain = random(100);
		byte[] aad = random(20);
		for (int tagBits : new int[] { 96, 128 }) {
			// A fresh 12-byte nonce for each tag length, shared by the HSM and JDK encryptions so
			// their outputs can match.
			GCMParameterSpec spec = new GCMParameterSpec(tagBits, random(12));
			Cipher hsm = Cipher.getInstance("AES/GCM/NoPadding", Hsm.PROVIDER);
			hsm.init(Cipher.ENCRYPT_MODE, aes, spec);
			hsm.updateAAD(aad);
			// sealed is the ciphertext followed by the tag, 100 + 12 or 100 + 16 bytes.
			byte[] sealed = hsm.doFinal(plain);
			Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"), spec);
			jdk.updateAAD(aad);
			assertArrayEquals(jdk.doFinal(plain), sealed);

			hsm.init(Cipher.DECRYPT_MODE, aes, spec);
			// The AAD must be given again after every init and before doFinal, or the tag would
			// not match.
			hsm.updateAAD(aad);
			assertArrayEquals(plain, hsm.doFinal(sealed));

			// One bit flipped in ciphertext byte 5 must fail the tag check with
			// AEADBadTagException.
			sealed[5] ^= 1;
			hsm.init(Cipher.DECRYPT_MODE, aes, spec);
			hsm.updateAAD(aad);
			assertThrows(AEADBadTagException.class, () -> hsm.doFinal(sealed));
		}
	}

	@Test
	void pkcs5UnpaddingReadsTheGivenRegion() throws Exception {
		byte[] buffer = { 1, 2, 3, 'a', 'b', 'c', 5, 5, 5, 5, 5 };
		// Offset 3 and length 8 select 'a', 'b', 'c' and five bytes of 5. The last byte asks for 5
		// bytes of padding, which leaves the three letters, and the bytes before the region are
		// ignored.
		assertArrayEquals(new byte[] { 'a', 'b', 'c' }, Paddings.unpadPKCS5(buffer, 3, 8, 8));
	}
}
