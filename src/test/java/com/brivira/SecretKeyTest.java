/*
 * Exercises secret-key generation, import through SecretKeyFactory, HMAC and the key-table helpers
 * of Util against the provider set up by Hsm.install. Each test takes fresh labels from label(),
 * so searches and counts by label see only that test's keys. It reads back what the module stored
 * through Util.getKeyAttributes wrapped in BriviraKeyAttributes. The attributes and label helpers
 * are shared with SymmetricCipherTest and WrapTest.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraGenericSecretKeyGenParameterSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecretKeyTest {

	@BeforeAll
	static void install() throws Exception {
		Hsm.install();
	}

	/**
	 * Builds the attribute map the parameter specs take; the tests read extractable back through
	 * isExtractable and token back through isPersistent.
	 */
	static CloudHsmKeyAttributesMap attributes(String label, boolean extractable, boolean token) {
		return new CloudHsmKeyAttributesMap.Builder().withLabel(label).withExtractable(extractable).withToken(token).build();
	}

	/**
	 * The random UUID keeps each label unique, so searches and counts by label are not disturbed
	 * by keys left by other tests or earlier runs.
	 */
	static String label() {
		return "test-" + UUID.randomUUID();
	}

	@Test
	void keyGeneratorsMakeKeysOfTheRequestedSize() throws Exception {
		// For each size the key object reports its size in bits and the module stores the value
		// length in bytes, so 192 bits must show 24.
		for (int bits : new int[] { 128, 192, 256 }) {
			KeyGenerator kg = KeyGenerator.getInstance("AES", Hsm.PROVIDER);
			kg.init(bits);
			BriviraAESKey key = (BriviraAESKey) kg.generateKey();
			assertEquals(bits, key.getSize());
			assertEquals(bits / 8, new BriviraKeyAttributes(Util.getKeyAttributes(key.getHandle())).getValueSize());
		}
		// DESede and GenericSecret are checked only for the class of key returned; DESede is not
		// initialised, so it gets the generator's default size.
		assertTrue(KeyGenerator.getInstance("DESede", Hsm.PROVIDER).generateKey() instanceof BriviraDES3Key);
		KeyGenerator generic = KeyGenerator.getInstance("GenericSecret", Hsm.PROVIDER);
		generic.init(160);
		assertTrue(generic.generateKey() instanceof BriviraGenericSecretKey);
	}

	@Test
	void specsSetLabelExtractableAndPersistent() throws Exception {
		String label = label();
		KeyGenerator aes = KeyGenerator.getInstance("AES", Hsm.PROVIDER);
		aes.init(new BriviraAESKeyGenParameterSpec(256, attributes(label, true, true)));
		BriviraKey key = (BriviraKey) aes.generateKey();
		BriviraKeyAttributes stored = new BriviraKeyAttributes(Util.getKeyAttributes(key.getHandle()));
		assertEquals(label, key.getLabel());
		assertEquals(label, stored.getLabel());
		// A generated key must not be flagged imported; the factory and wrap tests expect the flag
		// on keys that came from outside.
		assertTrue(stored.isPersistent() && stored.isExtractable() && !stored.isImported());
		assertEquals(32, key.getEncoded().length);

		KeyGenerator des = KeyGenerator.getInstance("DESede", Hsm.PROVIDER);
		des.init(new BriviraDESKeyGenParameterSpec(192, attributes(label + "-des", false, false)));
		key = (BriviraKey) des.generateKey();
		stored = new BriviraKeyAttributes(Util.getKeyAttributes(key.getHandle()));
		assertEquals(label + "-des", stored.getLabel());
		assertFalse(stored.isPersistent() || stored.isExtractable() || key.isExtractable());
		// A non-extractable key has no encoding to give, so getEncoded returns null rather than
		// throwing.
		assertNull(key.getEncoded());
		// The key found by its label must equal the generated one, while a second key from the
		// same generator, with the same label, must not.
		assertEquals(key, Util.findFirstBriviraKey(label + "-des"));
		assertNotEquals(key, des.generateKey());

		KeyGenerator generic = KeyGenerator.getInstance("GenericSecret", Hsm.PROVIDER);
		generic.init(new BriviraGenericSecretKeyGenParameterSpec(256, label + "-gs", true, false));
		key = (BriviraKey) generic.generateKey();
		assertEquals(label + "-gs", key.getLabel());
		assertTrue(key.isExtractable());
		assertFalse(key.isPersistent());
	}

	@Test
	void hmacsEqualTheJdksForHsmAndPlainKeys() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("GenericSecret", Hsm.PROVIDER);
		kg.init(new BriviraGenericSecretKeyGenParameterSpec(256, attributes(label(), true, false)));
		SecretKey hsmKey = kg.generateKey();
		SecretKeySpec plain = new SecretKeySpec(hsmKey.getEncoded(), "GenericSecret");
		byte[] message = "message to authenticate".getBytes();
		for (String name : new String[] { "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512" }) {
			Mac jdk = Mac.getInstance(name, "SunJCE");
			jdk.init(new SecretKeySpec(plain.getEncoded(), name));
			byte[] expected = jdk.doFinal(message);
			// SunJCE gives the expected tag; the provider must match it both for the key it holds
			// and for a plain key handed over as bytes.
			for (SecretKey key : new SecretKey[] { hsmKey, plain }) {
				Mac hsm = Mac.getInstance(name, Hsm.PROVIDER);
				hsm.init(key);
				assertArrayEquals(expected, hsm.doFinal(message), name);
			}
		}
	}

	@Test
	void secretKeyFactoriesImportAndGiveSpecsBack() throws Exception {
		// 24 bytes suits all three algorithms: an AES-192 key, a three-key DESede key and a
		// generic secret.
		byte[] material = new byte[24];
		new java.security.SecureRandom().nextBytes(material);
		for (String algorithm : new String[] { "AES", "DESede", "GenericSecret" }) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, Hsm.PROVIDER);
			SecretKey key = factory.generateSecret(new SecretKeySpec(material, algorithm));
			assertTrue(key instanceof BriviraKey, algorithm);
			// A key made by a factory must be flagged imported in the module, unlike a generated
			// one.
			assertTrue(new BriviraKeyAttributes(Util.getKeyAttributes(((BriviraKey) key).getHandle())).isImported());
			byte[] back = algorithm.equals("DESede")
					? ((javax.crypto.spec.DESedeKeySpec) factory.getKeySpec(key, javax.crypto.spec.DESedeKeySpec.class)).getKey()
					: ((SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class)).getEncoded();
			assertArrayEquals(material, back, algorithm);
		}
		SecretKeyFactory aes = SecretKeyFactory.getInstance("AES", Hsm.PROVIDER);
		// 20 bytes is not an AES length (16, 24 or 32), so the factory must refuse it with
		// InvalidKeySpecException.
		assertThrows(java.security.spec.InvalidKeySpecException.class,
				() -> aes.generateSecret(new SecretKeySpec(new byte[20], "AES")));
	}

	@Test
	void utilFindsCountsPersistsAndDeletesKeys() throws Exception {
		String label = label();
		KeyGenerator kg = KeyGenerator.getInstance("AES", Hsm.PROVIDER);
		kg.init(new BriviraAESKeyGenParameterSpec(128, attributes(label, true, false)));
		BriviraKey key = (BriviraKey) kg.generateKey();

		long[] handle = new long[1];
		Util.findKey(label, handle);
		assertEquals(key.getHandle(), handle[0]);
		assertEquals(key, Util.findFirstBriviraKey(label));
		assertEquals(key, Util.findBriviraKey(label));
		assertEquals(1, Util.getKeyCount(label, Util.OBJ_CLASS_SECRET_KEY, Util.KEY_TYPE_AES, null));
		assertEquals(0, Util.getKeyCount(label, Util.OBJ_CLASS_SECRET_KEY, Util.KEY_TYPE_DES3, null));
		Vector<BriviraKey> found = new Vector<>();
		// With class and type set to any, the label alone selects, and the vector must receive
		// exactly this key.
		Util.findKeys(label, 0, Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY, null, found);
		assertEquals(List.of(key), found);
		Set<String> labels = new HashSet<>();
		Util.getAllLabels(labels, true);
		assertTrue(labels.contains(label));
		Vector<String> allLabels = new Vector<>();
		Util.findAllLabels(allLabels);
		assertTrue(allLabels.contains(label));
		int total = Util.getHSMKeyCount();
		assertEquals(total, Util.findKeyCount());
		assertTrue(Util.getKeyCount() <= total && Util.getKeyCount() > 0);

		Util.persistKey(key);
		assertTrue(key.isPersistent());
		assertTrue(new BriviraKeyAttributes(Util.getKeyAttributes(key.getHandle())).isPersistent());

		// After deletion the label finds nothing: the lookups that return a key give null and the
		// count drops to zero. findKey instead throws CFM2Exception with status KEY_NOT_FOUND, and
		// the old handle's attributes can no longer be read.
		Util.deleteKey(key);
		assertNull(Util.findFirstBriviraKey(label));
		assertEquals(0, Util.getKeyCount(label, Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY, null));
		CFM2Exception gone = assertThrows(CFM2Exception.class, () -> Util.findKey(label, new long[1]));
		assertEquals(Util.KEY_NOT_FOUND, gone.getStatus());
		assertThrows(CFM2Exception.class, () -> Util.getKeyAttributes(key.getHandle()));
	}

	@Test
	void searchesPageThroughManyKeys() throws Exception {
		String label = label();
		List<Long> made = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			made.add(((BriviraKey) com.brivira.cfm2.Generator.generateAESKey(128, attributes(label, true, false))).getHandle());
		}
		// With three keys under the label, findBriviraKey must give null, while
		// findFirstBriviraKey, checked last, still returns one.
		assertNull(Util.findBriviraKey(label), "more than two keys under one label are ambiguous");
		long[] page = new long[2];
		// count[0] = 2 caps the page at two handles, and starting at index 1 skips the first
		// match, so the page must hold the second and third keys in the order made; the label goes
		// in NUL-terminated, as a C string.
		int[] count = { 2 };
		Util.searchKeyStore2(sessionId(), 0, 1, -1, -1, (byte) -1, null, (label + "\0").getBytes(), null, null, page,
				count);
		assertEquals(2, count[0]);
		assertArrayEquals(new long[] { made.get(1), made.get(2) }, page);
		assertNotNull(Util.findFirstBriviraKey(label));
	}

	/** The current session id, logging in from the system properties if needed. */
	private static int sessionId() throws Exception {
		// The empty SHA-1 digest goes through the provider only so that the login has happened
		// before the session id is read; its result is thrown away.
		java.security.MessageDigest.getInstance("SHA-1", Hsm.PROVIDER).digest();
		return com.brivira.cfm2.LoginManager.getInstance().getSessionid();
	}
}
