package com.brivira.crypto;

public abstract class BriviraECBBlockCipher extends BriviraSymmetricBlockCipher {

	public BriviraECBBlockCipher(String base,
			String blockCipherMode, String defaultPadding,
			String[] supportedPaddings, String[] supportedCipherModes,
			int[] supportedOpmodes, Class<?>[] supportedSpecTypes,
			int maxInputSize, int maxParts) {
		super(base, blockCipherMode, defaultPadding, supportedPaddings,
				supportedCipherModes, supportedOpmodes, supportedSpecTypes,
				maxInputSize, maxParts);
	}

	public BriviraECBBlockCipher(String base,
			String blockCipherMode, String defaultPadding,
			String[] supportedPaddings, String[] supportedCipherModes,
			int[] supportedOpmodes, Class<?>[] supportedSpecTypes,
			int maxInputSize, int maxParts, int maxAADSize,
			int maxTagLen) {
		super(base, blockCipherMode, defaultPadding, supportedPaddings,
				supportedCipherModes, supportedOpmodes, supportedSpecTypes,
				maxInputSize, maxParts, maxAADSize, maxTagLen);
	}

	@Override
	protected void setCurrentIv(byte[] iv, boolean openSessionForExtract) {
	}

}
