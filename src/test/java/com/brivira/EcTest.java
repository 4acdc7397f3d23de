/*
 * Exercises EC keys made in the module: generation by size or by named curve, six ECDSA variants
 * over three curves, and interop with the JDK's EC provider. It also covers ECDH in both
 * directions and with mixed key sources, plus key factory import and export. One secp256r1 pair is
 * generated before all tests and shared. generate makes further pairs through the provider's own
 * parameter spec with labels from SecretKeyTest.label().
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.utils.SizeUtil;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EcTest {
	/**
	 * Shared P-256 pair, made once in keys() after the provider is installed. Every test that
	 * reads it relies on keys() having run first.
	 */
	static KeyPair p256;

	@BeforeAll
	static void keys() throws Exception {
		Hsm.install();
		p256 = generate("secp256r1");
	}

	/**
	 * Passes the curve name, two labels and the flags true and false to the provider's EC spec.
	 */
	static KeyPair generate(String curve) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", Hsm.PROVIDER);
		kpg.initialize(new BriviraECGenParameterSpec(curve, SecretKeyTest.label(), SecretKeyTest.label(), true, false));
		return kpg.generateKeyPair();
	}

	/**
	 * A key pair from the JDK's own EC provider, used as a peer or import source that never came
	 * from the module.
	 */
	private static KeyPair jdkPair(String curve) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
		kpg.initialize(new ECGenParameterSpec(curve));
		return kpg.generateKeyPair();
	}

	@Test
	void keyPairGeneratorMakesPointsOnEveryCurve() throws Exception {
		// Each case pairs an initializer with the curve id the public key must report. Key sizes
		// 256 and 384 give the same ids as secp256r1 and secp384r1.
		Object[][] cases = { { 256, 415 }, { 384, 715 }, { new ECGenParameterSpec("secp256r1"), 415 },
				{ new ECGenParameterSpec("secp384r1"), 715 }, { new ECGenParameterSpec("secp256k1"), 714 } };
		for (Object[] c : cases) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", Hsm.PROVIDER);
			if (c[0] instanceof Integer) {
				kpg.initialize((Integer) c[0]);
			} else {
				kpg.initialize((ECGenParameterSpec) c[0]);
			}
			KeyPair pair = kpg.generateKeyPair();
			BriviraECPublicKey pub = (BriviraECPublicKey) pair.getPublic();
			assertEquals(c[1], pub.getCurveId());
			assertTrue(Util.isPointOnCurve((Integer) c[1], pub.getW()));
			// The public point recomputed from the private key must equal the one the generator
			// returned.
			assertEquals(pub.getW(), Util.getECKeyPublicPoint((BriviraECPrivateKey) pair.getPrivate()));
		}
		// Keeping x but setting y to 1 moves the point off the curve with id 415.
		ECPoint moved = new ECPoint(((ECPublicKey) p256.getPublic()).getW().getAffineX(), java.math.BigInteger.ONE);
		assertFalse(Util.isPointOnCurve(415, moved));
	}

	@Test
	void signaturesVerifyAndChangedMessagesDoNot() throws Exception {
		KeyPair k256 = generate("secp256k1");
		KeyPair p384 = generate("secp384r1");
		for (KeyPair pair : new KeyPair[] { p256, k256, p384 }) {
			// For each pair, every one of the six algorithms must sign and verify, and must fail
			// on a changed message.
			Hsm.assertSignsAndVerifies(pair, "NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA",
					"SHA384withECDSA", "SHA512withECDSA");
		}
	}

	@Test
	void sha256WithEcdsaVerifiesWithTheJdk() throws Exception {
		Signature s = Signature.getInstance("SHA256withECDSA", Hsm.PROVIDER);
		s.initSign(p256.getPrivate());
		s.update("interoperable".getBytes());
		byte[] signature = s.sign();
		Signature jdk = Signature.getInstance("SHA256withECDSA", "SunEC");
		// The JDK rebuilds the module's public key from its X.509 encoding, so this check also
		// covers that encoding.
		jdk.initVerify(KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(p256.getPublic().getEncoded())));
		jdk.update("interoperable".getBytes());
		assertTrue(jdk.verify(signature));
	}

	/**
	 * Runs one ECDH phase with the given provider and returns the raw shared secret.
	 */
	private static byte[] agree(String provider, PrivateKey own, PublicKey peer) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", provider);
		ka.init(own);
		ka.doPhase(peer, true);
		return ka.generateSecret();
	}

	@Test
	void ecdhGivesBothSidesTheSameSecret() throws Exception {
		KeyPair other = generate("secp256r1");
		byte[] secret = agree(Hsm.PROVIDER, p256.getPrivate(), other.getPublic());
		// A P-256 secret is 256 bits, which is 32 bytes.
		assertEquals(32, secret.length);
		assertArrayEquals(secret, agree(Hsm.PROVIDER, other.getPrivate(), p256.getPublic()));

		KeyPair jdk = jdkPair("secp256r1");
		PublicKey hsmPublicForJdk = KeyFactory.getInstance("EC", "SunEC")
				.generatePublic(new X509EncodedKeySpec(p256.getPublic().getEncoded()));
		// Both mixed agreements must give the same secret: the JDK private key with the module's
		// public key, and the module's private key with the JDK public key.
		assertArrayEquals(agree("SunEC", jdk.getPrivate(), hsmPublicForJdk), agree(Hsm.PROVIDER, p256.getPrivate(), jdk.getPublic()));
		assertArrayEquals(agree("SunEC", jdk.getPrivate(), hsmPublicForJdk), agree(Hsm.PROVIDER, jdk.getPrivate(), p256.getPublic()),
				"a plain JDK private key is imported on init");

		KeyAgreement ka = KeyAgreement.getInstance("ECDH", Hsm.PROVIDER);
		ka.init(p256.getPrivate());
		ka.doPhase(other.getPublic(), true);
		// Asking for an AES key instead of raw bytes must give a key the module's AES cipher
		// accepts. One zero block is encrypted and then decrypted back to check it.
		SecretKey aes = ka.generateSecret("AES");
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding", Hsm.PROVIDER);
		c.init(Cipher.ENCRYPT_MODE, aes);
		byte[] block = c.doFinal(new byte[16]);
		c.init(Cipher.DECRYPT_MODE, aes);
		assertArrayEquals(new byte[16], c.doFinal(block));
	}

	@Test
	void keyFactoryImportsEveryEncodingAndGivesSpecsBack() throws Exception {
		KeyPair jdk = jdkPair("secp384r1");
		ECPublicKey jdkPublic = (ECPublicKey) jdk.getPublic();
		ECPrivateKey jdkPrivate = (ECPrivateKey) jdk.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("EC", Hsm.PROVIDER);
		// Imports the JDK public key twice, once as a point with parameters and once as X.509
		// bytes. Each must be a module key with the same point and must export to the same X.509
		// encoding.
		for (PublicKey pub : new PublicKey[] { factory.generatePublic(new ECPublicKeySpec(jdkPublic.getW(), jdkPublic.getParams())),
				factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())) }) {
			assertTrue(pub instanceof BriviraECKey);
			assertEquals(jdkPublic.getW(), ((ECPublicKey) pub).getW());
			assertArrayEquals(jdkPublic.getEncoded(), factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
		}
		// The private key goes in as a scalar and as PKCS#8. Each import must keep the scalar and
		// yield the JDK public point. It must also export PKCS#8 that the JDK reads back to the
		// same scalar.
		for (PrivateKey priv : new PrivateKey[] {
				factory.generatePrivate(new ECPrivateKeySpec(jdkPrivate.getS(), jdkPrivate.getParams())),
				factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded())) }) {
			assertEquals(jdkPrivate.getS(), ((ECPrivateKey) priv).getS());
			assertEquals(jdkPublic.getW(), Util.getECKeyPublicPoint((BriviraECPrivateKey) priv));
			PKCS8EncodedKeySpec back = factory.getKeySpec(priv, PKCS8EncodedKeySpec.class);
			assertEquals(jdkPrivate.getS(), ((ECPrivateKey) KeyFactory.getInstance("EC", "SunEC").generatePrivate(back)).getS());
		}
		// A point with y equal to x is not on the curve, so the import must be refused.
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new ECPublicKeySpec(
				new ECPoint(jdkPublic.getW().getAffineX(), jdkPublic.getW().getAffineX()), jdkPublic.getParams())));
		KeyPair deleted = generate("secp256r1");
		Util.deleteKey((BriviraKey) deleted.getPrivate());
		// Once the key is deleted from the module, reading its scalar fails.
		assertThrows(IllegalStateException.class, () -> ((ECPrivateKey) deleted.getPrivate()).getS());
	}

	@Test
	void exactBytesDropsOnlyLeadingZeros() {
		// Fitting {0,1,0,2} to 3 bytes removes only the leading zero; the inner zero stays.
		assertArrayEquals(new byte[] { 1, 0, 2 }, SizeUtil.exactBytes(new byte[] { 0, 1, 0, 2 }, 3));
	}
}
