/*
 * Shared base for ECB block ciphers; both constructors hand every argument unchanged to the
 * symmetric block-cipher base, the second one also passing an AAD block size and block limit.
 */
package com.brivira.crypto;

public abstract class BriviraECBBlockCipher extends BriviraSymmetricBlockCipher {

	public BriviraECBBlockCipher(String base,
			String blockCipherMode, String defaultPadding,
			String[] supportedPaddings, String[] supportedCipherModes,
			int[] supportedOpmodes, Class<?>[] supportedSpecTypes,
			int blockSize, int maxBlocks) {
		super(base, blockCipherMode, defaultPadding, supportedPaddings,
				supportedCipherModes, supportedOpmodes, supportedSpecTypes,
				blockSize, maxBlocks);
	}

	public BriviraECBBlockCipher(String base,
			String blockCipherMode, String defaultPadding,
			String[] supportedPaddings, String[] supportedCipherModes,
			int[] supportedOpmodes, Class<?>[] supportedSpecTypes,
			int blockSize, int maxBlocks, int aadBlockSize,
			int aadMaxBlocks) {
		super(base, blockCipherMode, defaultPadding, supportedPaddings,
				supportedCipherModes, supportedOpmodes, supportedSpecTypes,
				blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	/**
	 * ECB uses no initialisation vector, so any IV the base class tries to record is dropped and
	 * nothing is stored.
	 */
	@Override
	protected void setCurrentIv(byte[] iv, boolean setEngineIv) {
	}

}
