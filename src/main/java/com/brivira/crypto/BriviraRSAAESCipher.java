/*
 * RSA-based key wrapping that only wraps and unwraps keys, never data, through Util.rsaAesWrapKey
 * and Util.rsaAesUnwrapKey with the chosen OAEP padding name. The four-argument engineInit assigns
 * a log id, checks and stores an optional BriviraUnwrapParameterSpec, then calls the
 * three-argument engineInit, which checks mode and key before calling initialize on the parent.
 * Wrapping needs an RSA public key and unwrapping an RSA private key, and both then cast the init
 * key to the provider's own RSA key classes.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BriviraRSAAESCipher extends BriviraCipher {

	/**
	 * Only WRAP_MODE and UNWRAP_MODE are listed, and BriviraUnwrapParameterSpec is the only spec
	 * type.
	 */
	public BriviraRSAAESCipher() {
		super("RSAAESWRAP",
				"ECB", // Mode is always ECB no matter what
				"OAEPPadding", // Padding is always OAEP no matter what
				new String[] {
				"OAEPPadding",
				"OAEPWithSHA-1ANDMGF1PADDING", 
				"OAEPWithSHA-224ANDMGF1Padding", 
				"OAEPWithSHA-256ANDMGF1Padding", 
				"OAEPWithSHA-384ANDMGF1Padding",
				"OAEPWithSHA-512ANDMGF1Padding" },				
				new String[] { "ECB"},
				new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE },
				new Class<?>[] {BriviraUnwrapParameterSpec.class},
				1, -1);
	}

	// we are not doing data processing so making this a noop
	@Override
	protected byte[] processBytes(byte[] input, boolean lastPart)
			throws CFM2Exception, BadPaddingException {
		return null;
	}

	@Override
	protected void setCurrentIv(byte[] iv, boolean setEngineIv) {
		// ECB - SKIP IV
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Each init takes a new id from CryptoId and sets it as this cipher's log id before any
		// validation.
		int logId = CryptoId.getId();
		super.setLogId(logId);


		// A null spec is allowed and stored as null, so a later unwrap passes no key attributes.
		if (params != null) {

			if (!validSpec(params)) {
				throw new InvalidAlgorithmParameterException(
						MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", getSupportedSpecNames()));
			}			
		}
		// The spec is stored before the delegated init, so getSpec already returns it when unwrap
		// runs.
		setSpec(params);
		//Use actual code to setup parent state for operations later
		engineInit(opmode, key, random);

	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Encrypt and decrypt are refused with an unchecked UnsupportedOperationException rather
		// than InvalidKeyException.
		if (!(opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE)) {
			throw new UnsupportedOperationException(
					MessageUtil.getError("CIPHER_WRAP_UNWRAP_MODE_ONLY"));
		}
		
		String alg = key.getAlgorithm();
		// The algorithm name match ignores case; a key with a null algorithm falls to the else
		// branch and reports null in the message.
		if (alg != null && (alg.equalsIgnoreCase("RSA"))) {
			
			// The direction decides the key half: wrap needs a public key, unwrap a private key.
			if (opmode == Cipher.WRAP_MODE && !(key instanceof RSAPublicKey)){
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE")+"Expected RSAPublicKey");
			} else if (opmode == Cipher.UNWRAP_MODE && !(key instanceof RSAPrivateKey)) {
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE")+"Expected RSAPrivateKey");
			}
			
			initialize(opmode, key);
		} else {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected RSA got %s", alg));
		}
		
	}
	
	private int getModulusSizeInBytes() {
		// bitLength()/8 truncates before SizeUtil.roundup is applied with 8; a 2048-bit modulus
		// gives 2048/8 = 256.
		return SizeUtil.roundup(((RSAKey)getKey()).getModulus().bitLength()/8, 8);
	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The output size is the modulus size whatever inputLen is.
		return getModulusSizeInBytes();
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		validateWrappedKey(wrappedKey);
		
		// The cast to BriviraRSAPrivateKey below means an RSA private key of another class fails
		// with ClassCastException.
		BriviraKey wrapKey = (BriviraKey) getKey();

		try {	
			AlgorithmParameterSpec spec = getSpec();
			BriviraKeyGenAlgorithmParameterSpec cfm2SpecOrNull = null;
			// An unwrap spec is turned into key-generation attributes for the new key; otherwise
			// null is passed.
			if (spec instanceof BriviraUnwrapParameterSpec) {
				BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
				cfm2SpecOrNull = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
			}
			
			return Util.rsaAesUnwrapKey((BriviraRSAPrivateKey) wrapKey,
					wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, cfm2SpecOrNull, getPadding());

		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		BriviraKey wrapKey = (BriviraKey) getKey();

		// The key to wrap must be a BriviraKey, and the wrapping key must be a BriviraRSAPublicKey
		// for the cast in the call below.
		if (!(key instanceof BriviraKey)) {
			throw new InvalidKeyException(
					MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
		}

		try {
			return Util.rsaAesWrapKey((BriviraRSAPublicKey) wrapKey,
					(BriviraKey) key, getPadding());
		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}
	}
	
	/**
	 * Spec types validSpec accepts; it holds the same class the constructor lists as supported.
	 */
	private Class<?>[] supportedAlgorithmSpecs = {BriviraUnwrapParameterSpec.class};
	
	/**
	 * Returns true when params is an instance of any listed class; the loop stops at the first
	 * match.
	 */
	private boolean validSpec(AlgorithmParameterSpec params) {
		boolean isValid = false;
		
		for(Class<?> c : supportedAlgorithmSpecs) {
			if(c.isInstance(params)) {
				isValid = true;
				break;
			}
		}
		
		return isValid;
	}
}
