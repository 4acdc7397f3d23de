/*
 * RSA encryption, decryption and key wrapping with no padding, PKCS#1 v1.5 or OAEP, chosen by the
 * padding name. processBytes checks the input length against getMaxInputSize, rejects raw messages
 * above the modulus, and hands off to process, which picks the Cryptography call for the mode and
 * padding. isOaep, isModexp and getHashType all read getPadding, so they agree on the scheme in
 * force. Wrapping and unwrapping go through Util.rsaWrapKey and Util.rsaUnwrapKey instead, with
 * the same padding name.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BriviraRSACipher extends BriviraCipher {

	/**
	 * Only ECB is offered, with PKCS1Padding as the default among eight padding names.
	 */
	public BriviraRSACipher() {
		super("RSA",
				"ECB",
				"PKCS1Padding",
				new String[]{"NoPadding",
							"PKCS1Padding",
							"OAEPPadding",
							"OAEPWithSHA-1ANDMGF1PADDING", 
							"OAEPWithSHA-224ANDMGF1Padding", 
							"OAEPWithSHA-256ANDMGF1Padding", 
							"OAEPWithSHA-384ANDMGF1Padding",
							"OAEPWithSHA-512ANDMGF1Padding"},
				new String[]{"ECB"},
				new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,Cipher.WRAP_MODE, Cipher.UNWRAP_MODE},
				new Class<?>[] {AlgorithmParameterSpec.class},
						1,
						-1);
	}
	
	/**
	 * For a 256-byte modulus, PKCS#1 v1.5 allows 256 - 11 = 245 bytes, OAEP with a 32-byte hash
	 * allows 256 - 66 = 190, and no padding allows the full 256.
	 */
	private int getMaxInputSize() {
		// max input size depends on the padding being used
		// only applies to encrypt mode
		// in decrypt mode input size == modulus size
		int maxInputSize = getModulusSizeInBytes();
		if (getOpmode() == Cipher.ENCRYPT_MODE) {
			if (isOaep()) {
				int hlen = Util.getHashLen(getHashType());
				maxInputSize -= 2*hlen + 2;
			} else if (isModexp()) {
				maxInputSize = getModulusSizeInBytes();
			} else {
				maxInputSize -= 11;
			}
		}
		return maxInputSize;
	}
	
	@Override
	protected void setCurrentIv(byte[] iv, boolean setEngineIv) {
	}
	
	@Override
	protected byte[] processBytes(byte[] input, boolean lastPart) throws CFM2Exception, BadPaddingException {
		RSAKey rsaKey = (RSAKey) getKey();
		byte[] output = null;
		
		int modLen = getModulusSizeInBytes();
		// Size is checked first, so oversize input fails before any back-end call.
		SizeUtil.checkInputSize(getClass().getName(), input.length, getMaxInputSize());
		
		// Unpadded input is read as an unsigned big-endian integer; compareTo returning 1 means it
		// exceeds the modulus, and such input is rejected as a padding error.
		if(isModexp()) {
			BigInteger message = new BigInteger(1,input);
			if (message.compareTo(rsaKey.getModulus()) == 1) {
				throw new BadPaddingException("Message is larger than modulus");
			}
		}
		
		output = process((BriviraKey) rsaKey, input, modLen);

		return output;
	}

	private byte[] process(BriviraKey key, byte[] input, int modLen) throws CFM2Exception {
		// The buffer is modulus-sized; decryption later trims it to the length reported in pLen.
		byte[] output = new byte[modLen];
		
		// hashType is only used by the OAEP calls and is 0 for the other paddings.
		int hashType = getHashType();
		
		if(getOpmode() == Cipher.ENCRYPT_MODE) {
			if(isOaep()) {
				Cryptography.pkcs1v22Enc(key.getHandle(), modLen, hashType, input, output);
			} else if(isModexp()){
				Cryptography.modExpEnc(key, modLen, input, output);
			} else {
				Cryptography.pkcs1v15Enc(key.getHandle(), modLen, input, output);
			}
		} else if(getOpmode() == Cipher.DECRYPT_MODE){
			// The single-element array lets the decrypt calls report the plaintext length.
			int[] pLen = new int[1];
			
			if(isOaep()) {
				Cryptography.pkcs1v22Dec(key.getHandle(), modLen, hashType, input, output, pLen);
			} else if(isModexp()) {
				Cryptography.modExpDec(key, modLen, input, output);
				//modexp does not modify the padding length.
				pLen[0] = output.length;
			} else {
				Cryptography.pkcs1v15Dec(key.getHandle(), modLen, input,output, pLen);
			}
			
			// Copies the first pLen[0] bytes: a 256-byte buffer with pLen 32 returns 32 bytes,
			// while no padding keeps the full modulus length.
			byte[] newOutput = new byte[pLen[0]];
			System.arraycopy(output, 0, newOutput, 0, newOutput.length);
			output = newOutput;
		}
		
		return output;
	}
	
	private boolean isOaep() {
		// Any padding name starting with oaep, in any case, counts as OAEP, plain OAEPPadding
		// included.
		return (getPadding().toLowerCase().startsWith("oaep"));
	}

	private boolean isModexp() {
		// Only NoPadding selects raw modular exponentiation; every other non-OAEP name uses PKCS#1
		// v1.5.
		return (getPadding().equalsIgnoreCase("nopadding"));
	}

	/**
	 * Maps each OAEP name, ignoring case, to a Util hash constant; names not listed, the non-OAEP
	 * paddings included, return 0.
	 */
	private int getHashType() {
		int hashType = 0; //DIGEST_ALG_NONE
		String padding = getPadding();
		if (padding.equalsIgnoreCase("OAEPPadding")) {
			hashType = Util.SHA1_TYPE; //same as SHA-1
		} else if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1PADDING")) {
			hashType = Util.SHA1_TYPE;
		} else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
			hashType = Util.SHA256_TYPE;
		} else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
			hashType = Util.SHA224_TYPE;
		} else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
			hashType = Util.SHA384_TYPE;
		} else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
			hashType = Util.SHA512_TYPE;
		}
		return hashType;
	}
	
	private int getModulusSizeInBytes() {
		// The same value sizes the output buffer, the decrypt input limit and the base for the
		// encrypt limits.
		return SizeUtil.roundup(((RSAKey)getKey()).getModulus().bitLength()/8, 8);
	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The modulus size regardless of inputLen, which also covers decryption output before
		// trimming.
		return getModulusSizeInBytes();
	}
	
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		validateWrappedKey(wrappedKey);
		
		// The cast to BriviraRSAPrivateKey below requires the init key to be that class.
		BriviraKey wrapKey = (BriviraKey) getKey();

		try {
			AlgorithmParameterSpec spec = getSpec();
			BriviraKeyGenAlgorithmParameterSpec cfm2SpecOrNull = null;
			// Only an unwrap spec supplies attributes for the unwrapped key; any other spec gives
			// null.
			if (spec instanceof BriviraUnwrapParameterSpec) {
				BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
				cfm2SpecOrNull = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
			}
			
			return Util.rsaUnwrapKey((BriviraRSAPrivateKey) wrapKey,
					wrappedKey,wrappedKeyAlgorithm, wrappedKeyType, cfm2SpecOrNull, getPadding());
			
		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}
	}
	
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		BriviraKey wrapKey = (BriviraKey) getKey();

		// The key being wrapped must be a BriviraKey, and the wrapping key must be a
		// BriviraRSAPublicKey for the cast below.
		if (!(key instanceof BriviraKey)) {
			throw new InvalidKeyException(
					MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
		}

		try {
			return Util.rsaWrapKey((BriviraRSAPublicKey) wrapKey,
					(BriviraKey) key, getPadding());
		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}
	}
}
