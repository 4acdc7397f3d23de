/*
 * Implements the shared engine behind the provider's block ciphers: subclasses supply processBytes
 * and output sizing, while this class handles key and parameter checks, IV state and chunked
 * buffering. engineInit validates the key, checks and stores the parameter spec, then initialize
 * imports the key, records the opmode and rebuilds the buffers and IV. engineUpdate pushes input
 * into a BlockCipherBuffer, which releases only full chunks, and each chunk goes to processBytes
 * with finish false. engineDoFinal drains every remaining chunk with finish true, padding the last
 * chunk on encrypt and unpadding it on decrypt. An init call must come first, because the buffers
 * exist only after reset.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the opmode, key, mode, padding, buffers, spec and IV state for a single cipher instance,
 * all replaced on each engineInit.
 */
abstract class BriviraCipher extends CipherSpi {

	private static final Logger logger = LogManager.getLogger(BriviraCipher.class.getSimpleName());
	/**
	 * Substituted for a null or empty IV in AES/CBC wrap and unwrap with NoPadding or
	 * PKCS5Padding, and the only non-empty IV such a spec may carry.
	 */
	private static final byte[] default_iv = { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6, (byte) 0xa6, (byte) 0xa6 };

	/**
	 * Passes zero for both AAD sizes, so the AAD buffer is built as BlockCipherBuffer(0, 0).
	 */
	protected BriviraCipher(String algorithm, String mode, String padding, String supportedPaddings[],
			String supportedModes[], int[] supportedOpmodes, Class<?>[] supportedAlgorithmSpecs, int blockSize,
			int maxBlocks) {
		constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes,
				supportedAlgorithmSpecs, blockSize, maxBlocks, 0, 0);
	}

	protected BriviraCipher(String algorithm, String mode, String padding, String supportedPaddings[],
			String supportedModes[], int[] supportedOpmodes, Class<?>[] supportedAlgorithmSpecs, int blockSize,
			int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
		constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes,
				supportedAlgorithmSpecs, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	/**
	 * Subclass hook that transforms one chunk from the buffer, with finish false for full chunks
	 * during update and true for every chunk during doFinal; a null return is treated as an
	 * internal error.
	 */
	protected abstract byte[] processBytes(byte[] update, boolean finish)
			throws CFM2Exception, BadPaddingException, IllegalBlockSizeException;

	/**
	 * Preallocates output from the subclass's engineGetOutputSize, feeds the input into the
	 * buffer, then processes the returned or oldest chunk and keeps taking getOldestBytes until
	 * the buffer is empty, trimming the result to the bytes produced.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);
		byte[] finalOutput = null;
		int finalOutputLen = 0;
		int outputOffset = 0;

		finalOutput = new byte[getChunkOutputSize(input, inputOffset, inputLen, false, false)];
		// A null from update means no full chunk formed, so whatever the buffer holds is taken
		// instead; if it holds nothing, an empty array still gives one finishing call to
		// processBytes.
		byte[] tmpBuf = buffer.update(input, inputOffset, inputLen);
		if (tmpBuf == null) {
			tmpBuf = buffer.getOldestBytes();
			if (tmpBuf == null) {
				tmpBuf = new byte[0];
			}
		}
		do {
			try {
				// Padding applies only to the last chunk, found by the buffer being empty once
				// tmpBuf was taken; the output array is reallocated to fit the padded size,
				// keeping bytes already written.
				if (getOpmode() == Cipher.ENCRYPT_MODE && buffer.getSize() == 0) {
					byte[] padded_buf = padBytes(tmpBuf);
					if (finalOutput.length - outputOffset < outputOffset + padded_buf.length) {
						byte[] tempFinalOutput = new byte[outputOffset + padded_buf.length];
						System.arraycopy(finalOutput, 0, tempFinalOutput, 0, outputOffset);
						finalOutput = tempFinalOutput;
					}
					tmpBuf = padded_buf;
				}
				logger.trace("LogId {} Mode {} doFinal processing {} bytes, buffer remaining {}", getLogId(),
						(getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt", tmpBuf.length, buffer.getSize());
				byte[] return_bytes = processBytes(tmpBuf, true);
				if (return_bytes == null) {
					throw new RuntimeException("BUG: Process bytes returned null");
				}
				// Unpadding also happens only on the final chunk, so earlier chunks of a
				// multi-chunk decrypt keep their bytes intact.
				if (getOpmode() == Cipher.DECRYPT_MODE && buffer.getSize() == 0) {
					// remove padding, does nothing in base class
					return_bytes = unpadBytes(return_bytes);
				}
				System.arraycopy(return_bytes, 0, finalOutput, outputOffset, return_bytes.length);
				outputOffset += return_bytes.length;
			} catch (CFM2Exception e) {
				logger.catching(e);
				throw new RuntimeException("exception in native call : " + e.getMessage(), e);
			}
		} while ((tmpBuf = buffer.getOldestBytes()) != null);
		// trim returned array
		if (outputOffset < finalOutput.length) {
			byte[] trimmedFinalOutput = new byte[outputOffset];
			System.arraycopy(finalOutput, 0, trimmedFinalOutput, 0, outputOffset);
			finalOutput = trimmedFinalOutput;
		}
		// Resets current_iv to a copy of the IV from init without touching engineIv, so the next
		// operation starts from the same IV.
		setCurrentIv(engineGetIV(), false);
		return finalOutput;
	}

	/**
	 * Identity here; subclasses override it to strip padding from the decrypted final chunk and
	 * may throw BadPaddingException.
	 */
	protected byte[] unpadBytes(byte[] return_bytes) throws BadPaddingException {
		return return_bytes;
	}

	/**
	 * Identity here; subclasses override it to pad the final plaintext chunk before encryption.
	 */
	protected byte[] padBytes(byte[] tmpBuf) throws IllegalBlockSizeException {
		return tmpBuf;
	}

	/**
	 * Space is checked against engineGetOutputSize before any processing, and the actual result is
	 * compared with the same figure afterwards; for example needed 32 and a 48-byte result throws
	 * ShortBufferException without copying.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(), inputOffset, inputLen,
				outputOffset);
		int returnLen = 0;
		int needed = checkInputOutput(input, inputOffset, inputLen, output, outputOffset, false, false);
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		if (result != null) {
			if (result.length > needed) {
				throw new ShortBufferException(MessageUtil.getError("SHORT_BUFFER",
						result.length,
						needed));
			}
			logger.trace("LogId {} copying {} bytes to offset {} outputsize {}", getLogId(), result.length, outputOffset,
					output.length);
			System.arraycopy(result, 0, output, outputOffset, result.length);
			returnLen = result.length;
		}
		return returnLen;
	}

	protected int engineGetBlockSize() {
		return getBlockSize();
	}

	/**
	 * Returns a copy so callers cannot alter the stored IV.
	 */
	protected byte[] engineGetIV() {
		return (engineIv == null) ? null : engineIv.clone();
	}

	/**
	 * Subclasses give the output length for inputLen bytes; doFinal uses it to preallocate and
	 * update uses it, capped at the buffer maximum, to size checks.
	 */
	protected abstract int engineGetOutputSize(int size);

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * The key's own algorithm, not the imported key's, is matched against algo_keys using the
	 * lowercased cipher algorithm; for example AESWrap expects "aes", so a DESede key is rejected.
	 * Import runs first, so its failures surface before this check. Opmode is set before reset
	 * because setCurrentIv reads it.
	 */
	protected void initialize(int opmode, Key key) throws InvalidKeyException {
		Key keyToUse = importKey(key);
		String expectedAlgo = algo_keys.getOrDefault(getAlgorithm().toLowerCase(), null);
		String gotAlgo = key.getAlgorithm();
		if (expectedAlgo == null || !expectedAlgo.equalsIgnoreCase(gotAlgo)) {
			logger.error("LogId {} Expected {} got {}", getLogId(), getAlgorithm(), keyToUse.getAlgorithm());
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected %s got %s", getAlgorithm(), keyToUse.getAlgorithm()));
		}
		setKey(keyToUse);
		setOpmode(opmode);
		reset();
	}

	/**
	 * Maps each lowercase cipher algorithm to the key algorithm it accepts; an unlisted cipher
	 * algorithm yields null, so every key is rejected.
	 */
	private static HashMap<String, String> algo_keys = new HashMap<String, String>();
	static {
		algo_keys.put("aes", "aes");
		algo_keys.put("rsa", "rsa");
		algo_keys.put("ec","ec");
		algo_keys.put("aeswrap", "aes");
		algo_keys.put("aeswrapwithpad", "aes");
		algo_keys.put("desede", "desede");
		algo_keys.put("desedewrap", "desede");
		algo_keys.put("rsaaeswrap", "rsa");

	}

	/**
	 * Runs with a null spec, so a decrypt init on a non-RSA cipher that declares supported specs
	 * fails here; the parameter exception becomes InvalidKeyException because this overload
	 * declares only that.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		setLogId(CryptoId.getId());
		logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);
		try {
			validateKey(opmode, key);
			checkAndSetParameterSpec(opmode, null);
			initialize(opmode, key);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * Keys not already of type BriviraKey go through ImportKey.implicitImportKey; BriviraKey
	 * instances are used as they are.
	 */
	protected Key importKey(Key key) throws InvalidKeyException {
		Key keyToUse = key;
		if (!(key instanceof BriviraKey)) {
			keyToUse = ImportKey.implicitImportKey(key, null);
		}
		return keyToUse;
	}

	/**
	 * True when spec is an instance of any supported class; callers must ensure the array is not
	 * null.
	 */
	private boolean validSpec(AlgorithmParameterSpec spec) {
		for (Class<?> c : supportedAlgorithmSpecs) {
			if (c.isInstance(spec)) {
				return true;
			}
		}
		return false;
	}

	private boolean validMode(int opmode) {
		for (int mode : supportedOpmodes) {
			if (mode == opmode)
				return true;
		}
		return false;
	}

	/**
	 * Joins canonical class names with " or " for the error message, e.g. two classes A and B give
	 * "A or B".
	 */
	protected String getSupportedSpecNames() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Class<?> c : supportedAlgorithmSpecs) {
			if (i++ != 0) {
				sb.append(" or ");
			}
			sb.append(c.getCanonicalName());
		}
		return sb.toString();
	}

	/**
	 * Same order as the key-only overload, but parameter errors propagate as
	 * InvalidAlgorithmParameterException.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		setLogId(CryptoId.getId());
		logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);
		validateKey(opmode, key);
		checkAndSetParameterSpec(opmode, spec);
		initialize(opmode, key);
	}

	/**
	 * The type check runs only when a non-empty list of spec classes exists; a spec given when the
	 * list is null is rejected outright.
	 */
	private void checkAndSetParameterSpec(int opmode, AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		if (spec != null && supportedAlgorithmSpecs != null && supportedAlgorithmSpecs.length != 0
				&& !validSpec(spec)) {
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE",
					getSupportedSpecNames()));
		}
		if (spec != null && supportedAlgorithmSpecs == null)
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_NOT_SUPPORTED"));

		// The opmode check comes after the spec checks and throws an unchecked
		// UnsupportedOperationException.
		if (!validMode(opmode))
			throw new UnsupportedOperationException(MessageUtil.getError("INVALID_OPMODE", modeToString(opmode)));
		// Decrypt needs a spec, typically carrying the IV, whenever the class declares spec types,
		// except for RSA.
		if (spec == null && opmode == Cipher.DECRYPT_MODE && supportedAlgorithmSpecs != null
				&& supportedAlgorithmSpecs.length != 0 && !getAlgorithm().equalsIgnoreCase("RSA"))
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("IV_NOT_INITIALIZED"));

		// For AES/CBC wrap and unwrap with NoPadding or PKCS5Padding, an IvParameterSpec passes
		// only with a null, empty or default_iv IV, and the spec is stored without setSpec's size
		// check.
		if ((opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) && getAlgorithm().equalsIgnoreCase("AES")
				&& getMode().equalsIgnoreCase("CBC")
				&& (getPadding().equalsIgnoreCase("NoPadding") || getPadding().equalsIgnoreCase("PKCS5Padding"))) {
			if (spec instanceof IvParameterSpec) {
				IvParameterSpec iv = (IvParameterSpec) spec;
				if (iv.getIV() == null || iv.getIV().length == 0 || Arrays.equals(iv.getIV(), default_iv)) {
					this.spec = spec;
				} else {
					throw new InvalidAlgorithmParameterException(MessageUtil.getError("INVALID_PKCS5Padding_IV"));
				}
			}
			this.spec = spec;
		} else {
			setSpec(spec);
		}
	}

	/**
	 * Checks only RSA ciphers: the key algorithm must be RSA, wrap and encrypt need an
	 * RSAPublicKey, unwrap and decrypt an RSAPrivateKey; other algorithms are checked later in
	 * initialize.
	 */
	private void validateKey(int opmode, Key key) throws InvalidKeyException {
		if (getAlgorithm().equalsIgnoreCase("RSA")) {
			String keyAlgo = key.getAlgorithm();
			if (keyAlgo == null || !keyAlgo.equalsIgnoreCase("RSA"))
				throw new InvalidKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected RSA got %s", keyAlgo));
			if ((opmode == Cipher.WRAP_MODE || opmode == Cipher.ENCRYPT_MODE) && !(key instanceof RSAPublicKey)) {
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPublicKey");
			}
			if ((opmode == Cipher.UNWRAP_MODE || opmode == Cipher.DECRYPT_MODE) && !(key instanceof RSAPrivateKey))
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPrivateKey");
		}
	}

	/**
	 * Gives a readable opmode name for the INVALID_OPMODE error.
	 */
	private String modeToString(int opmode) {
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
			return "ENCRYPT MODE";
		case Cipher.DECRYPT_MODE:
			return "DECRYPT MODE";
		case Cipher.WRAP_MODE:
			return "WRAP MODE";
		case Cipher.UNWRAP_MODE:
			return "UNWRAP MODE";
		}
		return "Unknown Mode";
	}

	/**
	 * Expected IV length for setSpec; equals the block size unless a subclass overrides it.
	 */
	protected int getIVSize() {
		return getBlockSize();
	}

	/**
	 * An IvParameterSpec IV must match getIVSize exactly, e.g. 16 bytes when the IV size is 16;
	 * other spec types are stored unchecked.
	 */
	protected void setSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		logger.traceEntry("LogId {} ", getLogId());
		if (spec instanceof IvParameterSpec) {
			if (((IvParameterSpec) spec).getIV().length != getIVSize()) {
				throw new InvalidAlgorithmParameterException(
						MessageUtil.getError("CIPHER_WRONG_IV_SIZE",
								getIVSize()));
			}
		}
		this.spec = spec;
	}

	/**
	 * Init from AlgorithmParameters is not supported and always throws.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		throw new UnsupportedOperationException();
	}

	/**
	 * binarySearch works because the constructor lowercased and sorted supportedModes; the mode is
	 * stored in the case the caller gave.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Arrays.binarySearch(supportedModes, mode.toLowerCase()) >= 0) {
			logger.trace("LogId {} mode {}", getLogId(), mode);
			setMode(mode);
		} else {
			throw new NoSuchAlgorithmException(mode + " is not a supported mode");
		}
	}

	/**
	 * Same lookup as engineSetMode, against the sorted, lowercased supportedPaddings.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (Arrays.binarySearch(supportedPaddings, padding.toLowerCase()) >= 0) {
			logger.trace("LogId {} setPadding", getLogId());
			setPadding(padding);
		} else {
			throw new NoSuchPaddingException(padding + " is not a supported padding");
		}
	}

	/**
	 * Default AAD hook; updateBuffer calls it for isAad input, so subclasses that buffer AAD must
	 * override it.
	 */
	protected byte[] processAadBytes(byte[] update, boolean finish) throws CFM2Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null when no full chunk formed, including for null or empty input, otherwise the
	 * processed bytes of one chunk.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {}", getLogId(), inputOffset, inputLen);
		return updateBuffer(input, inputOffset, inputLen, false);
	}

	/**
	 * The required size is engineGetOutputSize capped at the buffer maximum, and a produced chunk
	 * must match it exactly; returns 0 when nothing was produced.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(), inputOffset, inputLen, outputOffset);
		int returnLen = 0;
		int requiredOutputSize = checkInputOutput(input, inputOffset, inputLen, output, outputOffset, true, false);
		byte[] result = engineUpdate(input, inputOffset, inputLen);
		if (result != null) {
			if(result.length != requiredOutputSize) {
				logger.trace("LogId {}  Expected buffer of size {} got {}", getLogId(), requiredOutputSize, result.length);
				throw new RuntimeException(String.format("BUG: Expected buffer of size %d got %d", requiredOutputSize, result.length));
			}
			System.arraycopy(result, 0, output, outputOffset, requiredOutputSize);
			returnLen = result.length;
		}
		return returnLen;
	}

	/**
	 * Always throws here; subclasses that accept AAD override this method.
	 */
	protected void engineUpdateAAD(byte[] input, int inputOffset, int inputLen) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);
		throw new IllegalStateException("UpdateAAD is not supported with initialized Cipher");
	}

	/**
	 * Keys that are not BriviraKey are imported first; any Throwable, including a failed cast, is
	 * reported as InvalidKeyException.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		logger.traceEntry("LogId {}", getLogId());
		try {
			BriviraKey keyToCheck = null;
			if (!(key instanceof BriviraKey)) {
				keyToCheck = (BriviraKey) ImportKey.implicitImportKey(key, null);
			} else {
				keyToCheck = (BriviraKey) key;
			}
			return keyToCheck.getSize();
		} catch (Throwable e) {
			logger.catching(e);
			throw new InvalidKeyException(e);
		}
	}

	protected Key getKey() {
		return key;
	}

	protected void setKey(Key key) {
		this.key = key;
	}

	protected String getMode() {
		return mode;
	}

	protected void setMode(String mode) {
		this.mode = mode;
	}

	protected String getPadding() {
		return padding;
	}

	protected void setPadding(String padding) {
		this.padding = padding;
	}

	protected void setMaxBlocks(int maxBlocks) {
		this.maxBlocks = maxBlocks;
	}

	protected int getMaxBlocks() {
		return maxBlocks;
	}

	protected int getBlockSize() {
		return blockSize;
	}

	protected void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	protected int getOpmode() {
		return opmode;
	}

	protected void setOpmode(int opmode) {
		this.opmode = opmode;
	}

	/**
	 * Buffers are replaced on each init, so a reference taken before init no longer sees later
	 * data.
	 */
	protected BlockCipherBuffer getBuffer() {
		return buffer;
	}

	protected BlockCipherBuffer getAadBuffer() {
		return aadBuffer;
	}

	/**
	 * Lowercases the caller's padding and mode arrays in place, and the setters then sort them in
	 * place, which binarySearch in engineSetMode and engineSetPadding needs. Buffers are not built
	 * here but in reset during init.
	 */
	private void constructor(String algorithm, String mode, String padding, String supportedPaddings[],
			String supportedModes[], int[] supportedOpmodes, Class<?>[] supportedAlgorithmSpecs, int blockSize,
			int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
		logger.traceEntry("algorithm {} mode {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}", algorithm,
				mode, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
		setAlgorithm(algorithm);
		setMode(mode);
		setPadding(padding);
		setSupportedOpmodes(supportedOpmodes);

		for (String[] arr : new String[][] { supportedPaddings, supportedModes }) {
			for (int j = 0; j < arr.length; ++j) {
				arr[j] = arr[j].toLowerCase();
			}
		}

		setSupportedPaddings(supportedPaddings);
		setSupportedModes(supportedModes);
		setSupportedAlgorithmSpecs(supportedAlgorithmSpecs);
		setBlockSize(blockSize);
		setMaxBlocks(maxBlocks);
		setAadBlockSize(aadBlockSize);
		setAadMaxBlocks(aadMaxBlocks);
	}

	/**
	 * targetBuffer.update returns null until a chunk fills, then exactly getMax bytes, which are
	 * processed with finish false; any other length throws. Checked exceptions are wrapped because
	 * engineUpdate declares none, except IllegalBlockSizeException, which is wrapped separately.
	 */
	protected byte[] updateBuffer(byte[] input, int inputOffset, int inputLen, boolean isAad) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} isAad {} ", getLogId(), inputOffset, inputLen, isAad);
		byte[] returnBytes = null;
		if (input == null || inputLen == 0)
			return null;
		BlockCipherBuffer targetBuffer = isAad ? aadBuffer : buffer;
		// Reached only with non-empty input, so this rejects a negative offset.
		if (inputOffset < 0 || inputLen < 1) {
			throw new IllegalArgumentException();
		}
		byte[] buf = targetBuffer.update(input, inputOffset, inputLen);
		byte[] bp = null;
		if (buf == null || buf.length == targetBuffer.getMax()) {
			if (buf != null) {
				try {
					logger.trace("LogId {} Mode {} processing {} bytes", getLogId(),
							(getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt", buf.length);

					try {
						logger.trace("LogId {} Mode {} remaining buffer size {}", getLogId(),
								(getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt", buffer.getSize());
						bp = (isAad) ? processAadBytes(buf, false) : processBytes(buf, false);
					} catch (IllegalBlockSizeException ibse) {
						throw new RuntimeException(ibse);
					}
					logger.trace("LogId {} returning {} bytes", getLogId(), bp.length);
					returnBytes = bp;
				} catch (CFM2Exception e) {
					logger.trace("LogId {} exception in native call {} ", getLogId(), e);
					throw new RuntimeException("exception in native call : " + e.getMessage(), e);
				} catch (BadPaddingException e) {
					logger.trace("LogId {} exception {} ", getLogId(), e);
					throw new RuntimeException(e);
				}
			}
		} else {
			logger.trace("LogId {} buf max {} bp len {} ", getLogId(), targetBuffer.getMax(), buf.length);
			throw new RuntimeException(
					String.format("BUG: Expected buffer of size %d got %d", buffer.getMax(), buf.length));
		}
		return returnBytes;
	}

	private void setAadBlockSize(int aadBlockSize) {
		this.aadBlockSize = aadBlockSize;
	}

	private void setAadMaxBlocks(int aadMaxBlocks) {
		this.aadMaxBlocks = aadMaxBlocks;
	}

	/**
	 * Buffers are rebuilt before the IV is reset from the stored spec.
	 */
	private void reset() {
		resetBuffer();
		resetIV();
	}

	/**
	 * New buffers drop any bytes pending from an earlier operation.
	 */
	private void resetBuffer() {
		logger.traceEntry("LogId {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}", getLogId(), blockSize,
				maxBlocks, aadBlockSize, aadMaxBlocks);
		buffer = new BlockCipherBuffer(blockSize, maxBlocks);
		aadBuffer = new BlockCipherBuffer(aadBlockSize, aadMaxBlocks);
	}

	/**
	 * Takes the IV from an IvParameterSpec, GCMParameterSpec or BriviraUnwrapParameterSpec,
	 * otherwise null, and passes setEngineIv true so engineIv is updated too.
	 */
	protected void resetIV() {
		if (spec != null && (spec instanceof IvParameterSpec)) {
			logger.trace("LogId {}", getLogId());
			setCurrentIv(((IvParameterSpec) spec).getIV(), true);
		} else if (spec != null && (spec instanceof GCMParameterSpec)) {
			logger.trace("LogId {} GCM Spec", getLogId());
			setCurrentIv(((GCMParameterSpec) spec).getIV(), true);
		} else if (spec != null && (spec instanceof BriviraUnwrapParameterSpec)) {
			logger.trace("LogId {} BriviraUnwrapParameterSpec", getLogId());
			setCurrentIv(((BriviraUnwrapParameterSpec) spec).getIV(), true);
		}

		else {
			setCurrentIv(null, true);
		}
	}

	/**
	 * Returns a copy, or null when no IV is set.
	 */
	protected byte[] getCurrentIv() {
		if(current_iv != null) {
			return current_iv.clone();
		}
		return null;
	}

	/**
	 * For AES/CBC wrap and unwrap with NoPadding or PKCS5Padding, a null or empty IV becomes
	 * default_iv. In every other case a null IV is replaced by block-size random bytes from the
	 * "X9-17-RNG" SecureRandom, which also set engineIv whatever setEngineIv says; an unavailable
	 * algorithm throws RuntimeException. Stored IVs are copies.
	 */
	protected void setCurrentIv(byte[] iv, boolean setEngineIv) {
		if ((getOpmode() == Cipher.WRAP_MODE || getOpmode() == Cipher.UNWRAP_MODE)
				&& getAlgorithm().equalsIgnoreCase("AES") && getMode().equalsIgnoreCase("CBC")
				&& (getPadding().equalsIgnoreCase("NoPadding") || getPadding().equalsIgnoreCase("PKCS5Padding"))) {
			if (iv == null || iv.length == 0)
				iv = default_iv.clone();
			current_iv = iv.clone();
			if (setEngineIv)
				this.engineIv = iv.clone();
		} else {
			if (iv == null) {
				iv = new byte[getBlockSize()];

				SecureRandom rnd;
				try {
					rnd = SecureRandom.getInstance("X9-17-RNG");
					rnd.nextBytes(iv);
					this.engineIv = iv;
					current_iv = this.engineIv.clone();
				} catch (NoSuchAlgorithmException e) {
					logger.catching(e);
					throw new RuntimeException(e);
				}
			}
			current_iv = iv.clone();
			if (setEngineIv)
				this.engineIv = iv.clone();
		}
	}

	protected String getAlgorithm() {
		return algorithm;
	}

	private void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * For update the size is capped at the buffer maximum, e.g. engineGetOutputSize 10000 with a
	 * maximum of 4096 gives 4096.
	 */
	private int getChunkOutputSize(byte[] input, int inputOffset, int inputLen, boolean updated, boolean isAad) {
		BlockCipherBuffer targetBuffer = isAad ? aadBuffer : buffer;
		int outputSize = engineGetOutputSize(inputLen);
		if (updated) {
			outputSize = Math.min(outputSize, targetBuffer.getMax());
		}
		return outputSize;
	}

	/**
	 * A null output skips the check; otherwise space after the offset must cover needed, e.g.
	 * length 32, offset 20 and needed 16 leave 12 bytes and throw.
	 */
	private int checkInputOutput(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
			boolean updated, boolean isAad) throws ShortBufferException {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} isUpdate {} isAad {} ", getLogId(), inputOffset,
				inputLen, updated, isAad);
		int needed = getChunkOutputSize(input, inputOffset, inputLen, updated, isAad);
		if (output != null && (output.length - outputOffset) < needed) {
			logger.error("LogId {} Buffer too short, needed {} outputSize, have {} bytes at offset {}", getLogId(),
					needed, (output.length - outputOffset), outputOffset);
			throw new ShortBufferException(
					"Buffer too short, needed " + needed + " bytes, have only " + (output.length - outputOffset)
							+ " bytes at offset " + outputOffset);
		}
		return needed;
	}

	/**
	 * The array is copied; null stays null, so any spec given at init is rejected.
	 */
	private void setSupportedAlgorithmSpecs(Class<?>[] supportedAlgorithmSpecs) {
		if (supportedAlgorithmSpecs != null) {
			this.supportedAlgorithmSpecs = supportedAlgorithmSpecs.clone();
		} else {
			this.supportedAlgorithmSpecs = null;
		}
	}

	private void setSupportedPaddings(String[] supportedPaddings) {
		this.supportedPaddings = supportedPaddings;
		Arrays.sort(this.supportedPaddings);
	}

	private void setSupportedModes(String[] supportedModes) {
		this.supportedModes = supportedModes;
		Arrays.sort(this.supportedModes);
	}

	/**
	 * Sorted in place; the caller's array is the one stored.
	 */
	private void setSupportedOpmodes(int[] supportedOpmodes) {
		this.supportedOpmodes = supportedOpmodes;
		Arrays.sort(this.supportedOpmodes);
	}

	protected AlgorithmParameterSpec getSpec() {
		return spec;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	private int opmode;
	private Key key;
	private String mode;
	private String padding;
	private BlockCipherBuffer buffer;
	private int maxBlocks;
	private int blockSize;
	private BlockCipherBuffer aadBuffer;

	private int aadBlockSize;
	private int aadMaxBlocks;
	private String[] supportedPaddings;
	private String[] supportedModes;
	private int[] supportedOpmodes;
	private Class<?>[] supportedAlgorithmSpecs;
	/**
	 * IV for the operation in progress, reset from engineIv after each doFinal.
	 */
	protected byte[] current_iv;
	/**
	 * IV fixed at init and returned as a copy by engineGetIV.
	 */
	protected byte[] engineIv;
	String algorithm;
	/**
	 * Set by checkAndSetParameterSpec and read by resetIV during init.
	 */
	protected AlgorithmParameterSpec spec;
	/**
	 * Fresh id from CryptoId on each init, used to correlate log lines.
	 */
	private int logId;

	/**
	 * Rejects only a null wrapped key; length and content are not checked here.
	 */
	protected void validateWrappedKey(byte[] wrappedKey) throws InvalidKeyException {
		if (wrappedKey == null) {
			throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Instances are never cloneable; this always throws.
		throw new CloneNotSupportedException();
	}

}
