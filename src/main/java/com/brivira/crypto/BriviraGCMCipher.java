/*
 * AES-GCM cipher that encrypts, decrypts, wraps and unwraps keys through the Cryptography and Util
 * back ends. Initialisation runs checkAndSetParameterSpec, which validates the spec, records the
 * tag length in bytes in tagLen and stores the 12-byte IV, and then calls initialize on the
 * parent. processBytes reads the oldest AAD buffered by engineUpdateAAD, widens the IV to 16
 * bytes, splits the tag off the ciphertext when decrypting and appends it when encrypting. tagLen
 * is read by processBytes, engineGetOutputSize, engineWrap and engineUnwrap, so init must run
 * before any of them.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraGCMCipher extends BriviraCipher {
	static final Logger logger = LogManager.getLogger("BriviraGCMCipher");

	/**
	 * Upper bound on input plus AAD bytes in one processBytes call; decryption allows tagLen more
	 * to cover the appended tag.
	 */
	private static final int MAX_GCM_INPUT_SIZE = 16000;	
	/**
	 * Tag length in bytes (8, 12 or 16), from the spec's bit length divided by 8.
	 */
	private int tagLen;
	
	public BriviraGCMCipher() {
		super("AES",
				"GCM",
				"NoPadding",
				new String[]{"NoPadding"},
				new String []{"GCM"},
				new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,Cipher.WRAP_MODE, Cipher.UNWRAP_MODE},
				new Class<?>[] {GCMParameterSpec.class, BriviraUnwrapParameterSpec.class},
				1,
				-1,
				1,
				-1);
	}
	
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		checkAndSetParameterSpec(opmode, params);
		
		initialize(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			// With no spec, decrypt and unwrap fail here, and the checked
			// InvalidAlgorithmParameterException is rewrapped because this overload may only throw
			// InvalidKeyException.
			checkAndSetParameterSpec(opmode, null);
			
			initialize(opmode, key);
		} catch (InvalidAlgorithmParameterException x) {
			throw new InvalidKeyException(x);
		}
	}
	
	private void checkAndSetParameterSpec(int opmode, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

		if (params != null) {
			if (!((params instanceof GCMParameterSpec) || (params instanceof BriviraUnwrapParameterSpec))) {
				throw new InvalidAlgorithmParameterException(
						MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", "GCMParameterSpec or BriviraUnwrapParameterSpec"));
			}
		}

		// Arrays.binarySearch below gives a meaningful result only on a sorted array, so added
		// lengths must keep ascending order.
		final int[] strengths = {64, 96, 128}; // must be sorted

		// Without a spec, encrypt and wrap fall back to a 128-bit tag and a new 12-byte IV array;
		// any other opmode is rejected with IllegalStateException.
		if (params == null) {
			if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
				throw new InvalidAlgorithmParameterException(
						MessageUtil.getError("GCM_NOT_INITIALIZED"));
			} else if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
				byte[] ivBytes = new byte[12];
				GCMParameterSpec ivSpec = new GCMParameterSpec(128, ivBytes);
				// 128 bits / 8 = 16 tag bytes.
				tagLen = 128/8;
				setCurrentIv(ivBytes, true);
				setSpec(ivSpec);
			} else {
				throw new IllegalStateException(MessageUtil.getError("GCM_WRONG_MODE"));
			}
		} else if (params instanceof GCMParameterSpec) {
			GCMParameterSpec ivSpec = (GCMParameterSpec)params;
			
			// Only 12-byte IVs are accepted; processBytes widens exactly this length to 16 bytes.
			if(ivSpec.getIV().length != 12) {
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_IV_SIZE"));				
			}
			
			int tLen = ivSpec.getTLen();
			// A negative result means the length is not in strengths: 120 bits is rejected, while
			// 96 gives tagLen 12.
			if (Arrays.binarySearch(strengths, tLen) < 0) {
				logger.error("Unsupported tag len {}", tLen);
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_TLEN"));
			}
			
			tagLen = (ivSpec.getTLen()/8);
			setCurrentIv(ivSpec.getIV(), true);
			setSpec(ivSpec);
		} else {
			// Same checks as the GCMParameterSpec branch; keeping this spec type lets engineUnwrap
			// pass its key attributes on.
			BriviraUnwrapParameterSpec ivSpec = (BriviraUnwrapParameterSpec) params;
			if(ivSpec.getIV().length != 12) {
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_IV_SIZE"));				
			}
			
			int tLen = ivSpec.getTLen();
			if (Arrays.binarySearch(strengths, tLen) < 0) {
				logger.error("Unsupported tag len {}", tLen);
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_TLEN"));
			}
			
			tagLen = (ivSpec.getTLen()/8);
			setCurrentIv(ivSpec.getIV(), true);
			setSpec(ivSpec);
		}
	}
	
	@Override
	protected byte[] processBytes(byte[] input, boolean lastPart)
			throws BadPaddingException, IllegalBlockSizeException {
		try {

			// Takes the oldest buffered AAD chunk; with none buffered an empty array is used, so
			// processAESGCM always gets a non-null array.
			byte[] aad = getAadBuffer().getOldestBytes();
			if (aad == null) {
				aad = new byte [0];
			}
			
			// Ciphertext input carries the tag, so decryption allows tagLen extra bytes: 16000 +
			// 16 = 16016 for a 128-bit tag.
			int maxSize = (getOpmode() == Cipher.ENCRYPT_MODE) ? MAX_GCM_INPUT_SIZE : ( MAX_GCM_INPUT_SIZE + tagLen);
			SizeUtil.checkInputSize(getClass().getName() + ":Input + AAD Size", input.length + aad.length, maxSize);
			
			// Sized by engineGetOutputSize, so it includes room for the tag when encrypting and
			// excludes it when decrypting.
			byte[] output = new byte[engineGetOutputSize(input.length)];
			byte[] tag = new byte[tagLen];
			byte[] passTag = new byte[tagLen];
			byte[] iv = getCurrentIv();

			// A 12-byte IV is copied into a 16-byte array, and the fill below then clears bytes 12
			// to 15 of the working IV.
			if (iv.length == 12) {
				//Expand to 128bit
				byte[] newIv = new byte[16]; 
				System.arraycopy(iv, 0, newIv, 0, iv.length);
				iv = newIv;
			}

			//zero the trailing counter field of the IV
			Arrays.fill(iv, 12, 16, (byte)0);			

			// The tag is the trailing tagLen bytes of the input: a 48-byte input with a 16-byte
			// tag yields 32 ciphertext bytes, and bytes 32 to 47 become passTag.
			if(getOpmode() == Cipher.DECRYPT_MODE) {
				byte[] splitInput = new byte[input.length - passTag.length];
				System.arraycopy(input, 0, splitInput, 0, splitInput.length);
				System.arraycopy(input, input.length - passTag.length, passTag, 0, passTag.length);
				input = splitInput;
			}
			
			try {
				// Any back-end failure, a tag mismatch included, surfaces as AEADBadTagException
				// whose getCause returns the original CFM2Exception.
				Cryptography.processAESGCM(getOpmode(), input, output, iv, aad, passTag, tag, (SecretKey) getKey());
			} catch (CFM2Exception ex) {
				throw new AEADBadTagException(){
					private static final long serialVersionUID = 1L;
					@Override
					public Exception getCause() {
						return ex; 
					}
				};
			}

			// The computed tag fills the last tagLen bytes of output after the ciphertext, and the
			// first 12 bytes of the working IV become the current IV with setEngineIv false.
			if(getOpmode() == Cipher.ENCRYPT_MODE) {
				System.arraycopy(tag, 0, output, output.length-tag.length, tag.length);
				byte[] newIv = new byte[12]; 
				System.arraycopy( iv, 0, newIv, 0, newIv.length);
				setCurrentIv(newIv, false);
			}

			return output;
		} finally {
			// Runs even when processing threw: once a decrypt leaves the data buffer empty, the
			// current IV is set again with setEngineIv true.
			if(getOpmode() == Cipher.DECRYPT_MODE && getBuffer().getSize() == 0) {
				setCurrentIv(engineGetIV(), true);
			}
		}
	}
	
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		validateWrappedKey(wrappedKey);
		
		// The init key must be a BriviraKey; the cast throws ClassCastException otherwise.
		BriviraKey wrapKey = (BriviraKey) getKey();

		try {
			AlgorithmParameterSpec spec = getSpec();
			BriviraKeyGenAlgorithmParameterSpec cfm2SpecOrNull = null;
			// Only an unwrap spec carries attributes for the unwrapped key; with a plain
			// GCMParameterSpec, null is passed on.
			if (spec instanceof BriviraUnwrapParameterSpec) {
				BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
				cfm2SpecOrNull = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
			}
			
			// Uses the IV stored at init and turns tagLen back into bits, e.g. 12 bytes into 96.
			return Util.aesGcmUnwrapKey(wrapKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, cfm2SpecOrNull, Util.AES_GCM_WRAP_NO_PAD_ALGO, getCurrentIv(), tagLen * 8);
		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}
	}
	
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		BriviraKey wrapKey = (BriviraKey) getKey();

		// The key being wrapped must itself be a BriviraKey, checked before any back-end call.
		if (!(key instanceof BriviraKey)) {
			throw new InvalidKeyException(
					MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
		}

		try {
			// This 12-byte array is passed to aesGcmWrapKey and then stored as the current IV, so
			// engineGetIV afterwards returns its contents as they stand after the call.
			byte[] iv = new byte[12];
			byte[] wrapped = Util.aesGcmWrapKey(wrapKey, (BriviraKey) key, iv, Util.AES_GCM_WRAP_NO_PAD_ALGO, tagLen * 8);
			setCurrentIv(iv, false);
			return wrapped;
		} catch (CFM2Exception x) {
			throw new InvalidKeyException(x);
		}

	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Encrypt output is the padded size plus the tag, e.g. 32 + 16 = 48; decrypt subtracts it,
		// and a size below the tag raises IllegalStateException. Wrap and unwrap keep the padded
		// size.
		int outputSize = getBuffer().getPaddedSize(inputLen);
		
		if(getOpmode() == Cipher.ENCRYPT_MODE) {
			outputSize += tagLen;
		} else if (getOpmode() == Cipher.DECRYPT_MODE) {
			if (outputSize >= tagLen) {
				outputSize -= tagLen;
			} else {
				throw new IllegalStateException(MessageUtil.getError("GCM_BAD_CIPHER"));
			}
		}
		
		return outputSize;
	}
	
	@Override
	protected byte[] engineGetIV() {
		// Returns the IV last recorded by init, encryption or wrapping.
		return getCurrentIv();
	}
	
	@Override
	protected void engineUpdateAAD(byte[] aadInput, int inputOffset, int inputLen) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} ", super.getLogId(), inputOffset, inputLen  );
		// AAD uses the same buffering call as data, with true as the last argument; processBytes
		// later takes AAD from getAadBuffer.
		updateBuffer(aadInput, inputOffset, inputLen, true);
	}
}
