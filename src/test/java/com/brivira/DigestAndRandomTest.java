/*
 * Compares the provider's digests with the JDK's over a short message and a 16500-byte random one.
 * It also checks that each random generator fills buffers with output that is not all zeros and
 * differs between draws.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DigestAndRandomTest {

	@BeforeAll
	static void install() throws Exception {
		Hsm.install();
	}

	@Test
	void digestsEqualTheJdksForShortAndLongMessages() throws Exception {
		byte[] longMessage = new byte[16500];
		new SecureRandom().nextBytes(longMessage);
		for (String name : new String[] { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" }) {
			for (byte[] message : new byte[][] { "abc".getBytes(), longMessage }) {
				MessageDigest hsm = MessageDigest.getInstance(name, Hsm.PROVIDER);
				// Feeding the first byte alone and then the rest exercises multi-part update
				// rather than a single call.
				hsm.update(message, 0, 1);
				hsm.update(message, 1, message.length - 1);
				assertArrayEquals(MessageDigest.getInstance(name, "SUN").digest(message), hsm.digest(), name);
			}
		}
	}

	@Test
	void randomClassesFillTheBuffer() throws Exception {
		for (String name : new String[] { "X9-17-RNG", "FIPS-RNG" }) {
			byte[] a = new byte[64];
			byte[] b = new byte[64];
			SecureRandom random = SecureRandom.getInstance(name, Hsm.PROVIDER);
			random.nextBytes(a);
			random.nextBytes(b);
			// Two 64-byte draws from one generator must differ, and the first must not be all
			// zeros.
			assertFalse(Arrays.equals(a, new byte[64]), name);
			assertFalse(Arrays.equals(a, b), name);
		}
	}
}
