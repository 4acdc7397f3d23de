package com.brivira;

import com.brivira.provider.BriviraProvider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.security.Signature;

/**
 * Registers the provider once for all tests; the first HSM call logs in from the system
 * properties that the build sets.
 */
public final class Hsm {
	public static final String PROVIDER = "Brivira";

	private Hsm() {
	}

	/**
	 * Synchronized and guarded so that test classes can call this in any order without registering
	 * a second instance.
	 */
	public static synchronized void install() throws IOException {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BriviraProvider());
		}
	}

	/** Each signature verifies, and verifies false over a changed message. */
	public static void assertSignsAndVerifies(KeyPair pair, String... names) throws Exception {
		byte[] message = "signed message".getBytes();
		for (String name : names) {
			Signature s = Signature.getInstance(name, PROVIDER);
			s.initSign(pair.getPrivate());
			s.update(message);
			// Each signature is produced once and checked twice.
			byte[] signature = s.sign();
			s.initVerify(pair.getPublic());
			s.update(message);
			assertTrue(s.verify(signature), name);
			// Re-initialising before the changed message keeps this check independent of the
			// earlier verify.
			s.initVerify(pair.getPublic());
			s.update("changed message".getBytes());
			assertFalse(s.verify(signature), name);
		}
	}
}
