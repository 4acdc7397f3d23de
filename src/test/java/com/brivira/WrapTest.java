/*
 * Round-trips keys through each wrap transformation of the provider and through Util's wrap
 * helpers, and checks that refused keys and altered blobs fail. keys() makes persistent,
 * non-extractable AES-256 and DESede wrapping keys and an RSA-2048 wrapping pair. The targets are
 * extractable AES-128, DESede and 256-bit generic secrets, plus RSA and EC pairs from RsaTest and
 * EcTest. roundTrip wraps one target, unwraps it under a fresh label and proves it is the same
 * key: by its bytes for a secret, or for a private key by a signature that the original public key
 * verifies. roundTripAll runs it over every target.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.Generator;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WrapTest {
	/**
	 * Twelve zero bytes, used as the GCM nonce on both the wrap and the unwrap side.
	 */
	private static final byte[] ZERO_IV = new byte[12];
	static BriviraKey aesWrapping;
	static BriviraKey desWrapping;
	static KeyPair rsaWrapping;
	static List<Key> secrets = new ArrayList<>();
	static KeyPair rsa;
	static KeyPair ec;

	@BeforeAll
	static void keys() throws Exception {
		Hsm.install();
		aesWrapping = Generator.generateAESKey(256, SecretKeyTest.attributes(SecretKeyTest.label(), false, true));
		desWrapping = Generator.generateDESKey(SecretKeyTest.attributes(SecretKeyTest.label(), false, true));
		rsaWrapping = RsaTest.generate(2048, BigInteger.valueOf(65537), false, true);
		// Targets must be extractable: utilWrapCallsRoundTrip shows that a key that is not cannot
		// be wrapped.
		secrets.add(Generator.generateAESKey(128, SecretKeyTest.attributes(SecretKeyTest.label(), true, false)));
		secrets.add(Generator.generateDESKey(SecretKeyTest.attributes(SecretKeyTest.label(), true, false)));
		secrets.add(Generator.generateGenericSecretKey(256, SecretKeyTest.attributes(SecretKeyTest.label(), true, false)));
		rsa = RsaTest.generate(2048, BigInteger.valueOf(65537), true, false);
		ec = EcTest.generate("secp256r1");
	}

	/** Wraps target, unwraps it under a new label and checks it is the same key. */
	private static Key roundTrip(String transformation, Key wrapping, AlgorithmParameterSpec wrapSpec, Key unwrapping,
			byte[] unwrapIv, int tagBits, Key target, KeyPair pairOfTarget) throws Exception {
		Cipher c = Cipher.getInstance(transformation, Hsm.PROVIDER);
		if (wrapSpec == null) {
			c.init(Cipher.WRAP_MODE, wrapping);
		} else {
			c.init(Cipher.WRAP_MODE, wrapping, wrapSpec);
		}
		byte[] wrapped = c.wrap(target);
		String label = SecretKeyTest.label();
		// the general AES cipher takes no unwrap spec and labels the key itself
		boolean withSpec = !transformation.equals("AES");
		if (withSpec) {
			// The spec carries the IV, the new label, extractable true, persistent false and the
			// GCM tag length in bits; extractable is what lets the secrets be compared by bytes
			// below.
			c.init(Cipher.UNWRAP_MODE, unwrapping, new BriviraUnwrapParameterSpec(unwrapIv, label, true, false, tagBits));
		} else {
			c.init(Cipher.UNWRAP_MODE, unwrapping);
		}
		// A target given with its key pair is a private key; the rest are secret keys.
		int type = pairOfTarget == null ? Cipher.SECRET_KEY : Cipher.PRIVATE_KEY;
		Key unwrapped = c.unwrap(wrapped, target.getAlgorithm(), type);
		String what = transformation + " " + target.getAlgorithm();
		if (withSpec) {
			assertEquals(label, ((BriviraKey) unwrapped).getLabel(), what);
		}
		// Whatever the transformation, the module must record the unwrapped key as imported.
		assertTrue(new BriviraKeyAttributes(Util.getKeyAttributes(((BriviraKey) unwrapped).getHandle())).isImported(), what);
		if (pairOfTarget == null) {
			assertArrayEquals(target.getEncoded(), unwrapped.getEncoded(), what);
		} else {
			// A private key is checked by use: the unwrapped key signs, and the original pair's
			// public key must verify the signature.
			String algorithm = target.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
			Signature s = Signature.getInstance(algorithm, Hsm.PROVIDER);
			s.initSign((PrivateKey) unwrapped);
			s.update(what.getBytes());
			byte[] signature = s.sign();
			s.initVerify(pairOfTarget.getPublic());
			s.update(what.getBytes());
			assertTrue(s.verify(signature), what);
		}
		return unwrapped;
	}

	private static void roundTripAll(String transformation, Key wrapping, AlgorithmParameterSpec wrapSpec, Key unwrapping,
			byte[] unwrapIv, int tagBits, boolean privateKeys) throws Exception {
		for (Key secret : secrets) {
			roundTrip(transformation, wrapping, wrapSpec, unwrapping, unwrapIv, tagBits, secret, null);
		}
		if (privateKeys) {
			roundTrip(transformation, wrapping, wrapSpec, unwrapping, unwrapIv, tagBits, rsa.getPrivate(), rsa);
			roundTrip(transformation, wrapping, wrapSpec, unwrapping, unwrapIv, tagBits, ec.getPrivate(), ec);
		}
	}

	@Test
	void aesWrapCiphers() throws Exception {
		// Unpadded key wrap needs whole 8-byte blocks. The 16, 24 and 32-byte secrets are, but
		// private key encodings need not be, so private keys are tried only with padding.
		roundTripAll("AESWrap/ECB/NoPadding", aesWrapping, null, aesWrapping, null, 0, false);
		roundTripAll("AESWrap/ECB/PKCS5Padding", aesWrapping, null, aesWrapping, null, 0, true);
		roundTripAll("AESWrap/ECB/ZeroPadding", aesWrapping, null, aesWrapping, null, 0, true);
		// The general AES cipher takes no spec on either side and must still wrap private keys.
		roundTripAll("AES", aesWrapping, null, aesWrapping, null, 0, true);
	}

	@Test
	void unwrapSpecSetsLabelAndFlags() throws Exception {
		byte[] wrapped = wrapWith("AESWrap/ECB/PKCS5Padding");
		String label = SecretKeyTest.label();
		Cipher c = Cipher.getInstance("AESWrap/ECB/PKCS5Padding", Hsm.PROVIDER);
		// In this four-argument form the IV is null, extractable is false and persistent is true,
		// and the stored label and both flags must follow the spec.
		c.init(Cipher.UNWRAP_MODE, aesWrapping, new BriviraUnwrapParameterSpec(null, label, false, true));
		BriviraKey key = (BriviraKey) c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		BriviraKeyAttributes stored = new BriviraKeyAttributes(Util.getKeyAttributes(key.getHandle()));
		assertEquals(label, stored.getLabel());
		assertFalse(stored.isExtractable());
		assertTrue(stored.isPersistent());
	}

	@Test
	void gcmWrapWithEveryTagLength() throws Exception {
		for (int tagBits : new int[] { 64, 96, 128 }) {
			// Each tag length goes into the wrap's GCMParameterSpec and again, as tagBits, into
			// the unwrap spec, with the same zero nonce.
			roundTripAll("AES/GCM/NoPadding", aesWrapping, new GCMParameterSpec(tagBits, ZERO_IV), aesWrapping, ZERO_IV, tagBits,
					true);
		}
	}

	@Test
	void desedeAndRsaWrapCiphers() throws Exception {
		// DESede key wrap is unpadded too, so only the secrets go through it.
		roundTripAll("DESedeWrap/ECB/NoPadding", desWrapping, null, desWrapping, null, 0, false);
		for (String padding : new String[] { "PKCS1Padding", "OAEPPadding", "OAEPWithSHA-256AndMGF1Padding",
				"OAEPWithSHA-512AndMGF1Padding" }) {
			// Plain RSA holds one block: a 2048-bit key takes at most 245 bytes with PKCS#1
			// padding and 126 with SHA-512 OAEP. That is too few for a private key encoding, so
			// only the secrets are wrapped.
			roundTripAll("RSA/ECB/" + padding, rsaWrapping.getPublic(), null, rsaWrapping.getPrivate(), null, 0, false);
		}
		// This transformation must also carry the private keys that plain RSA cannot hold.
		roundTripAll("RSAAESWrap/ECB/OAEPWithSHA-256AndMGF1Padding", rsaWrapping.getPublic(), null, rsaWrapping.getPrivate(), null,
				0, true);
	}

	@Test
	void nonPersistentWrappingKeysAndChangedBlobsAreRefused() throws Exception {
		BriviraKey sessionKey = Generator.generateAESKey(256, SecretKeyTest.attributes(SecretKeyTest.label(), false, false));
		Cipher c = Cipher.getInstance("AESWrap/ECB/PKCS5Padding", Hsm.PROVIDER);
		// Init with a session key (extractable and persistent both false) succeeds; the wrap
		// itself must throw InvalidKeyException.
		c.init(Cipher.WRAP_MODE, sessionKey);
		assertThrows(InvalidKeyException.class, () -> c.wrap(secrets.get(0)));

		for (String transformation : new String[] { "AESWrap/ECB/PKCS5Padding", "AESWrap/ECB/ZeroPadding" }) {
			byte[] wrapped = wrapWith(transformation);
			// One bit flipped in byte 3 must make unwrap fail with InvalidKeyException rather than
			// yield a different key.
			wrapped[3] ^= 1;
			Cipher u = Cipher.getInstance(transformation, Hsm.PROVIDER);
			u.init(Cipher.UNWRAP_MODE, aesWrapping);
			assertThrows(InvalidKeyException.class, () -> u.unwrap(wrapped, "AES", Cipher.SECRET_KEY), transformation);
		}
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", Hsm.PROVIDER);
		gcm.init(Cipher.WRAP_MODE, aesWrapping, new GCMParameterSpec(128, ZERO_IV));
		byte[] sealed = gcm.wrap(secrets.get(0));
		// Altering the last byte must make the GCM check refuse the blob.
		sealed[sealed.length - 1] ^= 1;
		gcm.init(Cipher.UNWRAP_MODE, aesWrapping, new BriviraUnwrapParameterSpec(ZERO_IV, SecretKeyTest.label(), true, false, 128));
		assertThrows(InvalidKeyException.class, () -> gcm.unwrap(sealed, "AES", Cipher.SECRET_KEY));
	}

	/**
	 * Wraps the first target, the AES-128 key, under aesWrapping with no spec.
	 */
	private static byte[] wrapWith(String transformation) throws Exception {
		Cipher c = Cipher.getInstance(transformation, Hsm.PROVIDER);
		c.init(Cipher.WRAP_MODE, aesWrapping);
		return c.wrap(secrets.get(0));
	}

	@Test
	void utilWrapCallsRoundTrip() throws Exception {
		BriviraKey target = (BriviraKey) secrets.get(0);
		// A fresh label and extractable results, so the unwrapped keys can be compared by bytes.
		BriviraKeyGenAlgorithmParameterSpec spec = new BriviraKeyGenAlgorithmParameterSpec(SecretKeyTest.label(), true, false);
		// wrapKey and unwrapKey pick the mechanism themselves; only the round trip is checked.
		Key back = Util.unwrapKey(aesWrapping, Util.wrapKey(aesWrapping, target), "AES", Cipher.SECRET_KEY, spec);
		assertArrayEquals(target.getEncoded(), back.getEncoded());

		byte[] wrapped = Util.aesWrapKey(aesWrapping, target, null, Util.AES_WRAP_NO_PAD_ALGO);
		back = Util.aesUnwrapKey(aesWrapping, wrapped, "AES", Cipher.SECRET_KEY, spec, Util.AES_WRAP_NO_PAD_ALGO, null);
		assertTrue(back instanceof BriviraAESKey);
		assertArrayEquals(target.getEncoded(), back.getEncoded());

		// An RSA private key goes through the PKCS#5-padded AES wrap and is compared by private
		// exponent.
		Key rsaBack = Util.aesUnwrapKey(aesWrapping, Util.aesWrapKey(aesWrapping, (BriviraKey) rsa.getPrivate(), null,
				Util.AES_WRAP_WITH_PKCS5_PAD_ALGO), "RSA", Cipher.PRIVATE_KEY, spec, Util.AES_WRAP_WITH_PKCS5_PAD_ALGO, null);
		assertEquals(((BriviraRSAPrivateKey) rsa.getPrivate()).getPrivateExponent(),
				((BriviraRSAPrivateKey) rsaBack).getPrivateExponent());

		byte[] data = com.brivira.cfm2.Cryptography.aesWrap(aesWrapping, target.getEncoded());
		// Raw bytes are wrapped here: 16 key bytes padded by PKCS#5 to 24, plus one 8-byte
		// integrity block, make 32, and the same blob unwraps with AES_WRAP_WITH_PKCS5_PAD_ALGO.
		assertEquals(16 + 8 + 8, data.length);
		Key fromData = Util.aesUnwrapKey(aesWrapping, data, "AES", Cipher.SECRET_KEY, spec, Util.AES_WRAP_WITH_PKCS5_PAD_ALGO, null);
		assertArrayEquals(target.getEncoded(), fromData.getEncoded());

		BriviraKey secret = (BriviraKey) Generator.generateAESKey(128, SecretKeyTest.attributes(SecretKeyTest.label(), false, false));
		// A non-extractable key cannot be wrapped, and the failed attempt leaves it
		// non-extractable.
		assertThrows(InvalidKeyException.class, () -> Util.wrapKey(aesWrapping, secret));
		assertFalse(secret.isExtractable());
		assertNotNull(Util.wrapKey(aesWrapping, (BriviraKey) ec.getPrivate()));
	}
}
