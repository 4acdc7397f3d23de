/*
 * Shared base for CBC block ciphers. Input is size-checked and padded, then handed whole to the
 * subclass's processBlock with the current IV. Afterwards the IV is chained forward from the last
 * ciphertext block. Key wrapping and unwrapping go through Util, using the cipher's own key cast
 * to BriviraKey.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.Paddings;
import com.brivira.utils.SizeUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraCBCSymmetricCipher extends BriviraCipher {
	static final Logger logger = LogManager.getLogger("BriviraCBCSymmetricCipher");

	/**
	 * Only PKCS5 padding is stripped; with NoPadding the bytes come back unchanged.
	 */
	protected byte[] unpadBytes(byte[] bytes) throws BadPaddingException {
		if (getPadding().equalsIgnoreCase("pkcs5padding"))
			bytes = Paddings.unpadPKCS5(bytes, getBlockSize());
		return bytes;
	}

	protected byte[] padBytes(byte[] bytes) throws IllegalBlockSizeException {
		// The cap is block size times block count, e.g. 16 * 1000 = 16000 bytes for AES.
		int maxBytesSize = getBlockSize() * getMaxBlocks();
		if (getPadding().equalsIgnoreCase("nopadding")) {
			SizeUtil.checkInputSize(getClass().getName(), bytes.length, maxBytesSize);
			// NoPadding input must be whole blocks, so 20 bytes with 16-byte blocks throws here.
			if (bytes.length % getBlockSize() != 0) {
				throw new IllegalBlockSizeException(
						MessageUtil.getError("BAD_INPUT_PADDING", new Object[] { "AES//NOPadding", Integer.valueOf(getBlockSize()) }));
			}
		}

		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			if (getOpmode() == Cipher.ENCRYPT_MODE) {
				// Encrypting can add up to one full block of padding, so the limit drops by one
				// block to keep the padded result within the cap, e.g. 16000 - 16 = 15984.
				maxBytesSize -= getBlockSize();
			}
			SizeUtil.checkInputSize(getClass().getName(), bytes.length, maxBytesSize);
			bytes = Paddings.padPKCS5(bytes, getBlockSize());
		}
		return bytes;
	}

	protected abstract void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception;

	/**
	 * The output array is the same length as the input, since all of the input goes through one
	 * processBlock call.
	 */
	protected byte[] processBytes(byte[] bytes, boolean doFinal) throws CFM2Exception, BadPaddingException {
		byte[] results = new byte[bytes.length];

		byte[] iv = getCurrentIv();
		int ivLen = iv.length;
		processBlock(getOpmode(), bytes, results, iv, (SecretKey) getKey());

		byte[] newIv = new byte[ivLen];
		// The next IV is the last ciphertext block. When encrypting that block is in the output,
		// and in any other mode it is in the input. For 32 bytes of ciphertext, bytes 16 to 31
		// become the new IV.
		byte[] toIv = getOpmode() == Cipher.ENCRYPT_MODE ? results : bytes;
		// Input shorter than the IV leaves the current IV unchanged.
		if (toIv.length >= ivLen) {
			System.arraycopy(toIv, toIv.length - ivLen, newIv, 0, ivLen);
			setCurrentIv(newIv, false);
		}

		return results;
	}

	public BriviraCBCSymmetricCipher(String type, String mode, String defaultPaddingName, String[] paddingNames, String[] modeStrs,
			int[] opmodes, Class<?> ivClass, int blockSize, int maxBlocks) {
		super(type, mode, defaultPaddingName, paddingNames, modeStrs, opmodes, new Class<?>[] { ivClass }, blockSize, maxBlocks);
	}

	public BriviraCBCSymmetricCipher(String type, String mode, String defaultPaddingName, String[] paddingNames, String[] modeStrs,
			int[] opmodes, Class<?> ivClass, int blockSize, int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
		super(type, mode, defaultPaddingName, paddingNames, modeStrs, opmodes, new Class<?>[] { ivClass }, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	protected Key engineUnwrap(byte[] wrappedKey, String algorithmName, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key sKey = null;
		BriviraKey key = (BriviraKey) getKey();
		try {
			// A CFM2Exception is rethrown as an InvalidKeyException, which is also what engineWrap
			// does.
			sKey = Util.unwrapKey(key, wrappedKey, algorithmName, wrappedKeyType, null);
		} catch (CFM2Exception e) {
			throw new InvalidKeyException(e);
		}
		return sKey;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] wrappedKey = null;
		BriviraKey cKey = (BriviraKey) getKey();
		try {
			wrappedKey = Util.wrapKey(cKey, key);
		} catch (CFM2Exception e) {
			throw new InvalidKeyException(e);
		}
		return wrappedKey;
	}

	protected int engineGetOutputSize(int inputLen) {
		if (getPadding().equalsIgnoreCase("nopadding")) {
			// Without padding, the size is just the buffer's padded size for the new input.
			return getBuffer().getPaddedSize(inputLen);
		}
		int additionalBlock = 0;
		// PKCS5 adds a whole block when buffered plus new bytes fill exact blocks, e.g. 10
		// buffered + 22 new = 32 gives 16 extra.
		if (((getOpmode() == Cipher.ENCRYPT_MODE) || (getOpmode() == Cipher.WRAP_MODE)) && ((inputLen + getBuffer().getSize()) % getBlockSize() == 0)) {
			additionalBlock = getBlockSize();
		}
		return getBuffer().getPaddedSize(inputLen) + additionalBlock;
	}
}
