/*
 * Generates AES secret keys through Generator.generateAESKey as a BriviraSymmetricKeyGenerator
 * subclass. The constructor installs a no-argument AES spec. The getDefaultSpec overloads build
 * AES specs, treating a size of -1 as 256 bits. Key generation reads both the key size and the
 * attribute map from the current spec.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * BriviraAESKeyGenerator class to generate extractable/non-extractable AES
 * Symmetric key
 */
public class BriviraAESKeyGenerator extends BriviraSymmetricKeyGenerator {

	/**
	 * This method creates generator with default AES KeySpec
	 * 
	 * @throws InvalidAlgorithmParameterException
	 */
	public BriviraAESKeyGenerator() throws InvalidAlgorithmParameterException {
	    super();
		// Installs a no-argument AES spec right after the superclass constructor, so the generator
		// holds an AES spec from the start.
		setSpec(new BriviraAESKeyGenParameterSpec());
	}

	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize) throws InvalidAlgorithmParameterException {
		if(keySize==-1) keySize = 256;
		BriviraAESKeyGenParameterSpec spec = new BriviraAESKeyGenParameterSpec(keySize);
		return spec;
	}

	/** @deprecated **/
	@Deprecated
	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize, IvParameterSpec iv)
			throws InvalidAlgorithmParameterException {
		// With an IV, the key size is ignored and the spec is built from the IV bytes and a label
		// generated for "aes". Without an IV, the same -1 to 256 rule as the single-argument
		// overload applies.
		if(iv!=null)
			return new BriviraAESKeyGenParameterSpec(iv.getIV(),(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"aes")),false,false);

		if(keySize==-1) keySize = 256;
		BriviraAESKeyGenParameterSpec spec = new BriviraAESKeyGenParameterSpec(keySize);
		return spec;
	}

	@Override
	protected SecretKey engineGenerateKey() {
		try {
			return (SecretKey) Generator.generateAESKey(spec.getKeySize(),spec.getCloudHsmKeyAttributesMap());
		} catch (CFM2Exception e) {
			// The error is logged and then wrapped in an unchecked exception, because
			// engineGenerateKey declares no checked exceptions. The message keeps the native error
			// text.
			logger.catching(e);
			throw new RuntimeException("exception in native code : " + e.getMessage(), e);
		}

	}

	@Override
	protected void throwAlgoError()throws InvalidAlgorithmParameterException{
		throw new InvalidAlgorithmParameterException(MessageUtil.getError("AES_WRONG_SPEC"));
	}
}
