/*
 * Tests RSA in the module: key pair generation with a given size and exponent, encryption in seven
 * paddings plus raw, and decryption of JDK ciphertext. It also covers eleven signature variants,
 * interop with the JDK's RSA provider, and key factory import and export. A 2048-bit pair with
 * exponent 65537, extractable and persistent, is made once before the tests and shared.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaTest {
	/**
	 * Shared pair, set by keys() before any test runs.
	 */
	static KeyPair pair;

	@BeforeAll
	static void keys() throws Exception {
		Hsm.install();
		pair = generate(2048, BigInteger.valueOf(65537), true, true);
	}

	/**
	 * Builds the provider's RSA spec from the size, the public exponent, two labels and the two
	 * flags named by the parameters.
	 */
	static KeyPair generate(int bits, BigInteger e, boolean extractable, boolean persistent) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", Hsm.PROVIDER);
		kpg.initialize(new BriviraRSAKeyGenParameterSpec(bits, e, SecretKeyTest.label(), SecretKeyTest.label(), extractable,
				persistent));
		return kpg.generateKeyPair();
	}

	@Test
	void keyPairGeneratorUsesTheSizeAndExponent() throws Exception {
		// Using exponent 3 instead of 65537 shows that the spec's exponent reaches the module.
		KeyPair p = generate(2048, BigInteger.valueOf(3), false, false);
		RSAPublicKey pub = (RSAPublicKey) p.getPublic();
		assertEquals(2048, pub.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(3), pub.getPublicExponent());
		assertEquals(pub.getModulus(), ((BriviraRSAPrivateKey) p.getPrivate()).getModulus());
		assertFalse(((BriviraKey) p.getPrivate()).isExtractable());
		// A non-extractable private key refuses to give its private exponent.
		assertThrows(IllegalStateException.class, () -> ((BriviraRSAPrivateKey) p.getPrivate()).getPrivateExponent());
	}

	@Test
	void ciphersRoundTripInEveryPadding() throws Exception {
		byte[] plain = "a message for RSA".getBytes();
		// Each padding must round trip a short message, encrypted with the public key and
		// decrypted with the private key.
		for (String padding : new String[] { "PKCS1Padding", "OAEPPadding", "OAEPWithSHA-1AndMGF1Padding",
				"OAEPWithSHA-224AndMGF1Padding", "OAEPWithSHA-256AndMGF1Padding", "OAEPWithSHA-384AndMGF1Padding",
				"OAEPWithSHA-512AndMGF1Padding" }) {
			Cipher c = Cipher.getInstance("RSA/ECB/" + padding, Hsm.PROVIDER);
			c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			byte[] encrypted = c.doFinal(plain);
			c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(plain, c.doFinal(encrypted), padding);
		}
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", Hsm.PROVIDER);
		// Raw RSA needs a full 256-byte block for a 2048-bit key. With only the last byte set to
		// 42, the value is far below the modulus.
		byte[] block = new byte[256];
		block[255] = 42;
		raw.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] encrypted = raw.doFinal(block);
		raw.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(block, raw.doFinal(encrypted));
	}

	@Test
	void jdkPkcs1CiphertextDecrypts() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		PublicKey jdkPublic = KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent()));
		// The JDK's cipher encrypts under the module's modulus and exponent. This shows the
		// module's PKCS#1 decryption reads standard padding.
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, jdkPublic);
		byte[] encrypted = jdk.doFinal("from the JDK".getBytes());
		Cipher hsm = Cipher.getInstance("RSA/ECB/PKCS1Padding", Hsm.PROVIDER);
		hsm.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals("from the JDK".getBytes(), hsm.doFinal(encrypted));
	}

	@Test
	void signaturesVerifyAndChangedMessagesDoNot() throws Exception {
		// Six PKCS#1 v1.5 variants and five PSS variants, each signed, verified, and checked to
		// fail on a changed message.
		Hsm.assertSignsAndVerifies(pair, "NONEwithRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA",
				"SHA512withRSA", "SHA1withRSA/PSS", "SHA224withRSA/PSS", "SHA256withRSA/PSS", "SHA384withRSA/PSS", "SHA512withRSA/PSS");
	}

	@Test
	void sha256WithRsaVerifiesWithTheJdk() throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", Hsm.PROVIDER);
		s.initSign(pair.getPrivate());
		s.update("interoperable".getBytes());
		byte[] signature = s.sign();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		// The JDK rebuilds the public key from the modulus and exponent alone.
		jdk.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent())));
		jdk.update("interoperable".getBytes());
		assertTrue(jdk.verify(signature));

		KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		jdkGenerator.initialize(2048);
		KeyPair plain = jdkGenerator.generateKeyPair();
		// The module's signature object is re-initialized with a key that never came from the
		// module. The result must still be a signature the JDK verifies.
		s.initSign(plain.getPrivate());
		s.update("interoperable".getBytes());
		jdk.initVerify(plain.getPublic());
		jdk.update("interoperable".getBytes());
		assertTrue(jdk.verify(s.sign()), "a plain JDK private key is imported on initSign");
	}

	@Test
	void keyFactoryImportsEveryEncodingAndGivesSpecsBack() throws Exception {
		KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		jdkGenerator.initialize(2048);
		KeyPair jdk = jdkGenerator.generateKeyPair();
		RSAPublicKey jdkPublic = (RSAPublicKey) jdk.getPublic();
		RSAPrivateCrtKey jdkPrivate = (RSAPrivateCrtKey) jdk.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("RSA", Hsm.PROVIDER);

		// Imports the key from modulus and exponent and from X.509 bytes. Each must give a module
		// key with the JDK's modulus and the identical X.509 encoding on export.
		for (PublicKey pub : new PublicKey[] {
				factory.generatePublic(new RSAPublicKeySpec(jdkPublic.getModulus(), jdkPublic.getPublicExponent())),
				factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())) }) {
			assertTrue(pub instanceof BriviraRSAPublicKey);
			assertEquals(jdkPublic.getModulus(), ((RSAPublicKey) pub).getModulus());
			assertArrayEquals(jdkPublic.getEncoded(), factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
		}
		// The private key goes in from all eight CRT fields and from PKCS#8. Every field must
		// survive, and the PKCS#8 export must rebuild a key equal to the JDK original.
		for (PrivateKey priv : new PrivateKey[] {
				factory.generatePrivate(new RSAPrivateCrtKeySpec(jdkPrivate.getModulus(), jdkPrivate.getPublicExponent(),
						jdkPrivate.getPrivateExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(),
						jdkPrivate.getPrimeExponentP(), jdkPrivate.getPrimeExponentQ(), jdkPrivate.getCrtCoefficient())),
				factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded())) }) {
			RSAPrivateCrtKey hsm = (RSAPrivateCrtKey) priv;
			assertEquals(jdkPrivate.getModulus(), hsm.getModulus());
			assertEquals(jdkPrivate.getPublicExponent(), hsm.getPublicExponent());
			assertEquals(jdkPrivate.getPrivateExponent(), hsm.getPrivateExponent());
			assertEquals(jdkPrivate.getPrimeP(), hsm.getPrimeP());
			assertEquals(jdkPrivate.getPrimeQ(), hsm.getPrimeQ());
			assertEquals(jdkPrivate.getPrimeExponentP(), hsm.getPrimeExponentP());
			assertEquals(jdkPrivate.getPrimeExponentQ(), hsm.getPrimeExponentQ());
			assertEquals(jdkPrivate.getCrtCoefficient(), hsm.getCrtCoefficient());
			PKCS8EncodedKeySpec back = factory.getKeySpec(priv, PKCS8EncodedKeySpec.class);
			assertEquals(jdkPrivate, KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(back));
		}
		// A private key can't be exported as an X.509 spec, which is only for public keys.
		assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(pair.getPrivate(), X509EncodedKeySpec.class));
	}
}
