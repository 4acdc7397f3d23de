/*
 * Tests the two key store types the provider offers. The first lists keys already in the module by
 * label and serves their entries, with a self-signed certificate for each private key. The second
 * holds entries set by the caller, writes them to a stream and loads them back. An RSA pair and an
 * EC pair are made once before the tests and reused as entries and as certificate subjects.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.Generator;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreTest {
	private static final char[] PASSWORD = "store password".toCharArray();
	/**
	 * Shared 2048-bit RSA pair with exponent 65537, and below it a secp384r1 pair. Both are set by
	 * keys().
	 */
	static KeyPair rsa;
	static KeyPair ec;

	@BeforeAll
	static void keys() throws Exception {
		Hsm.install();
		rsa = RsaTest.generate(2048, BigInteger.valueOf(65537), true, false);
		ec = EcTest.generate("secp384r1");
	}

	/**
	 * Builds a self-signed certificate over the pair from the country, state, city, organization,
	 * unit and common name fields, signed by the pair's own private key.
	 */
	static X509Certificate certificate(KeyPair pair) {
		return (X509Certificate) Util.getBriviraCertificate(pair.getPrivate(), pair.getPublic(), "US", "State", "City", "Org",
				"Unit", "Name");
	}

	@Test
	void selfSignedCertificatesParseAndVerify() throws Exception {
		for (KeyPair pair : new KeyPair[] { rsa, ec }) {
			X509Certificate cert = certificate(pair);
			// verify throws if the signature does not check under the pair's own public key.
			cert.verify(pair.getPublic());
			assertTrue(cert.getSigAlgName().startsWith("SHA512with"), cert.getSigAlgName());
			// The distinguished name prints in the reverse order of the fields passed, with the
			// common name first.
			assertEquals("CN=Name,OU=Unit,O=Org,L=City,ST=State,C=US", cert.getSubjectX500Principal().getName());
		}
	}

	@Test
	void hsmKeyStoreSeesTheModulesKeys() throws Exception {
		KeyStore ks = KeyStore.getInstance("Brivira", Hsm.PROVIDER);
		// Loading with no stream and no password reads what the module already holds.
		ks.load(null, null);
		SecretKey secret = (SecretKey) Generator.generateAESKey(256, SecretKeyTest.attributes(SecretKeyTest.label(), false, false));
		String secretLabel = ((BriviraKey) secret).getLabel();
		String rsaLabel = ((BriviraKey) rsa.getPrivate()).getLabel();
		String ecLabel = ((BriviraKey) ec.getPrivate()).getLabel();
		List<String> aliases = Collections.list(ks.aliases());
		assertTrue(aliases.containsAll(List.of(secretLabel, rsaLabel, ecLabel)));
		// The store must have one entry for each key the module counts.
		assertEquals(Util.getHSMKeyCount(), ks.size());
		assertTrue(ks.containsAlias(secretLabel) && ks.isKeyEntry(rsaLabel));
		assertFalse(ks.containsAlias("no such label"));
		assertEquals(secret, ks.getKey(secretLabel, null));
		// An unknown alias gives null rather than an exception.
		assertNull(ks.getKey("no such label", null));

		assertTrue(ks.getEntry(secretLabel, null) instanceof KeyStore.SecretKeyEntry);
		for (KeyPair pair : new KeyPair[] { rsa, ec }) {
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(((BriviraKey) pair.getPrivate()).getLabel(), null);
			assertEquals(pair.getPrivate(), entry.getPrivateKey());
			entry.getCertificate().verify(pair.getPublic());
			// The store makes its own certificate for each private key. Its country comes from
			// MessageUtil.getInfo under the name shown.
			assertTrue(((X509Certificate) entry.getCertificate()).getSubjectX500Principal().getName()
					.endsWith(",C=" + MessageUtil.getInfo("BRIVIRA_COUNTRY")));
		}
	}

	@Test
	void hsmKeyStoreListsAPairSharingALabelOnce() throws Exception {
		String label = SecretKeyTest.label();
		// Both halves of the pair get the same label, so the module counts two keys under it. The
		// store must still show that alias only once.
		Generator.generateECKeyPair(415, label, label, false, false);
		assertEquals(2, Util.getKeyCount(label, -1, -1, null));
		KeyStore ks = KeyStore.getInstance("Brivira", Hsm.PROVIDER);
		ks.load(null, null);
		assertEquals(1, Collections.frequency(Collections.list(ks.aliases()), label));
	}

	@Test
	void cloudHsmKeyStoreStoresAndLoadsEntries() throws Exception {
		KeyStore ks = KeyStore.getInstance("CloudHsm", Hsm.PROVIDER);
		ks.load(null, null);
		String secretAlias = SecretKeyTest.label();
		// Stores a plain AES key built from bytes, a raw byte entry, both private keys with
		// one-certificate chains, and a trusted certificate.
		ks.setKeyEntry(secretAlias, new SecretKeySpec(new byte[32], "AES"), PASSWORD, null);
		String rawAlias = SecretKeyTest.label();
		byte[] raw = "raw key material".getBytes();
		ks.setKeyEntry(rawAlias, raw, null);
		String rsaAlias = ((BriviraKey) rsa.getPrivate()).getLabel();
		String ecAlias = ((BriviraKey) ec.getPrivate()).getLabel();
		ks.setKeyEntry(rsaAlias, rsa.getPrivate(), PASSWORD, new Certificate[] { certificate(rsa) });
		ks.setKeyEntry(ecAlias, ec.getPrivate(), PASSWORD, new Certificate[] { certificate(ec) });
		String certAlias = "trusted " + SecretKeyTest.label();
		// ECDSA signatures differ each time, so this certificate is not the one in the EC chain
		X509Certificate trusted = certificate(ec);
		ks.setCertificateEntry(certAlias, trusted);

		File file = Files.createTempFile("cloudhsm", ".p12").toFile();
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// store writes every entry to the temporary file under the password.
			ks.store(out, PASSWORD);
		}
		Key secret = ks.getKey(secretAlias, PASSWORD);
		// After storing, the AES entry reads back as a module key that is persistent.
		assertTrue(((BriviraKey) secret).isPersistent());

		KeyStore loaded = KeyStore.getInstance("CloudHsm", Hsm.PROVIDER);
		try (FileInputStream in = new FileInputStream(file)) {
			loaded.load(in, PASSWORD);
		}
		assertArrayEquals(new byte[32], loaded.getKey(secretAlias, PASSWORD).getEncoded());
		assertArrayEquals(raw, loaded.getKey(rawAlias, PASSWORD).getEncoded());
		assertEquals(rsa.getPrivate(), loaded.getKey(rsaAlias, PASSWORD));
		assertEquals(ec.getPrivate(), loaded.getKey(ecAlias, PASSWORD));
		// Only the public key is compared, because each call to certificate makes a new
		// certificate.
		assertEquals(certificate(ec).getPublicKey(), loaded.getCertificateChain(ecAlias)[0].getPublicKey());
		assertEquals(trusted, loaded.getCertificate(certAlias));
		assertTrue(loaded.isCertificateEntry(certAlias));
		assertFalse(loaded.isCertificateEntry(rsaAlias));
		assertTrue(loaded.isKeyEntry(rsaAlias));
		// The trusted certificate is found by value under the alias it was set with.
		assertEquals(certAlias, loaded.getCertificateAlias(trusted));
		assertTrue(Collections.list(loaded.aliases()).containsAll(List.of(secretAlias, rawAlias, rsaAlias, ecAlias, certAlias)));

		// A certificate entry can be deleted, after which both the alias and its certificate are
		// gone.
		loaded.deleteEntry(certAlias);
		assertFalse(loaded.containsAlias(certAlias));
		assertNull(loaded.getCertificate(certAlias));
		assertNull(loaded.getKey("no such label", PASSWORD));
	}

	@Test
	void cloudHsmKeyStoreRefusesTakenAliasesAndKeyDeletion() throws Exception {
		KeyStore ks = KeyStore.getInstance("CloudHsm", Hsm.PROVIDER);
		ks.load(null, null);
		String taken = ((BriviraKey) rsa.getPrivate()).getLabel();
		// An alias that already labels a key in the module can't take a key entry or a certificate
		// entry, and can't be deleted.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry(taken, new SecretKeySpec(new byte[16], "AES"), PASSWORD, null));
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry(taken, certificate(rsa)));
		assertThrows(KeyStoreException.class, () -> ks.deleteEntry(taken));
	}
}
