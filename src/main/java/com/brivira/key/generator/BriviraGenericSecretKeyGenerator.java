/*
 * Generates GenericSecret keys through Generator.generateGenericSecretKey as a
 * BriviraSymmetricKeyGenerator subclass. Its specs default to 512 bits when -1 is requested, and
 * the IV overload ignores its IV. Generation reads both the key size and the attribute map from
 * the current spec.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraGenericSecretKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * BriviraGenericSecretKeyGenerator class to generate extractable/non-extractable
 * GenericSecret Symmetric key
 */
public class BriviraGenericSecretKeyGenerator extends BriviraSymmetricKeyGenerator {

	/**
	 * This method creates generator with default GenericSecret KeySpec
	 * 
	 * @throws InvalidAlgorithmParameterException
	 */
	public BriviraGenericSecretKeyGenerator() throws InvalidAlgorithmParameterException {
	    super();
		setSpec(new BriviraGenericSecretKeyGenParameterSpec());
	}

	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize) throws InvalidAlgorithmParameterException {
		if(keySize==-1) keySize = 512;
		BriviraGenericSecretKeyGenParameterSpec spec = new BriviraGenericSecretKeyGenParameterSpec(keySize);
		return spec;
	}

	/**
	 * The IV is dropped, and this simply delegates to the single-argument overload, so a size of
	 * -1 still becomes 512.
	 */
	@Deprecated
	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize, IvParameterSpec iv) throws InvalidAlgorithmParameterException {
		return getDefaultSpec(keySize);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		try {
			return (SecretKey)Generator.generateGenericSecretKey(spec.getKeySize(),spec.getCloudHsmKeyAttributesMap());
		} catch (CFM2Exception e) {
			// The error is logged and then wrapped in a RuntimeException that carries the native
			// message, because this method cannot throw checked exceptions.
			logger.catching(e);
			throw new RuntimeException("exception in native code : " + e.getMessage(), e);
		}

	}

	@Override
	protected void throwAlgoError()throws InvalidAlgorithmParameterException{
		throw new InvalidAlgorithmParameterException(MessageUtil.getError("GENERIC_SECRET_WRONG_SPEC"));
	}

}
