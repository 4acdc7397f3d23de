/*
 * Checks Util's local key rules: RSA size against the module's FIPS state, secret key lengths per
 * algorithm and which EC curves are supported, using keys made by the JDK's own providers.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.Util;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilChecksTest {

	@BeforeAll
	static void install() throws Exception {
		Hsm.install();
	}

	@Test
	void keyValidityFollowsTheModulesFipsState() throws Exception {
		// The module must report FIPS state, under which 2048-bit RSA passes and 1024-bit RSA is
		// refused.
		assertFalse(Util.isNonFipsState());
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		rsa.initialize(2048);
		assertTrue(Util.isValidRSAKeySize(rsa.generateKeyPair().getPrivate()));
		rsa.initialize(1024);
		assertFalse(Util.isValidRSAKeySize(rsa.generateKeyPair().getPublic()), "1024 bits are refused in FIPS state");
	}

	@Test
	void secretKeyAndCurveChecks() throws Exception {
		// AES takes 24 bytes but not 20, DESede refuses 16, a generic secret of 800 bytes passes,
		// and 801 bytes for HmacSHA256 fails.
		assertTrue(Util.isValidSecretKey(new SecretKeySpec(new byte[24], "AES")));
		assertFalse(Util.isValidSecretKey(new SecretKeySpec(new byte[20], "AES")));
		assertFalse(Util.isValidSecretKey(new SecretKeySpec(new byte[16], "DESede")));
		assertTrue(Util.isValidSecretKey(new SecretKeySpec(new byte[800], "GenericSecret")));
		assertFalse(Util.isValidSecretKey(new SecretKeySpec(new byte[801], "HmacSHA256")));
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
		ec.initialize(new ECGenParameterSpec("secp384r1"));
		// secp384r1 must be supported and secp521r1 not.
		assertTrue(Util.isBriviraSupportedCurve(ec.generateKeyPair().getPublic()));
		ec.initialize(new ECGenParameterSpec("secp521r1"));
		assertFalse(Util.isBriviraSupportedCurve(ec.generateKeyPair().getPublic()));
	}
}
