/*
 * Checks that the provider registers exactly 61 services. Each one, whatever its type, must be
 * obtainable through the matching JCA getInstance call. It also resolves the algorithm names that
 * other code asks for.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProviderTest {

	@BeforeAll
	static void install() throws Exception {
		Hsm.install();
	}

	@Test
	void everyRegisteredServiceResolvesThroughJca() throws Exception {
		Provider p = Security.getProvider(Hsm.PROVIDER);
		// Adding or removing a service changes this count, and the loop below must still cover
		// every type afterwards.
		assertEquals(61, p.getServices().size());
		for (Provider.Service s : p.getServices()) {
			String name = s.getAlgorithm();
			Object engine;
			switch (s.getType()) {
			case "Cipher": engine = Cipher.getInstance(name, p); break;
			case "Signature": engine = Signature.getInstance(name, p); break;
			case "Mac": engine = Mac.getInstance(name, p); break;
			case "MessageDigest": engine = MessageDigest.getInstance(name, p); break;
			case "SecureRandom": engine = SecureRandom.getInstance(name, p); break;
			case "KeyGenerator": engine = KeyGenerator.getInstance(name, p); break;
			case "KeyPairGenerator": engine = KeyPairGenerator.getInstance(name, p); break;
			case "KeyFactory": engine = KeyFactory.getInstance(name, p); break;
			case "SecretKeyFactory": engine = SecretKeyFactory.getInstance(name, p); break;
			case "KeyAgreement": engine = KeyAgreement.getInstance(name, p); break;
			case "KeyStore": engine = KeyStore.getInstance(name, p); break;
			// A service type missing from this switch fails the test, so a new type needs a case
			// here.
			default: throw new AssertionError("unexpected service type " + s.getType());
			}
			assertNotNull(engine, name);
		}
	}

	@Test
	void namesTheCodeAsksForResolve() throws Exception {
		assertNotNull(SecureRandom.getInstance("X9-17-RNG", Hsm.PROVIDER));
		// These mixed-case names resolve because JCA algorithm lookups ignore case.
		assertNotNull(Signature.getInstance("SHA512WithRSA", Hsm.PROVIDER));
		assertNotNull(Signature.getInstance("SHA512WithECDSA", Hsm.PROVIDER));
		// Ids 1 through 6 each map to a digest name that must be registered.
		for (int id = 1; id <= 6; id++) {
			assertNotNull(MessageDigest.getInstance(com.brivira.cfm2.Util.getMessageDigestName(id), Hsm.PROVIDER));
		}
	}
}
