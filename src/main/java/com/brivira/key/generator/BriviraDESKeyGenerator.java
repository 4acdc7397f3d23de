/*
 * Generates Triple DES secret keys through Generator.generateDESKey as a
 * BriviraSymmetricKeyGenerator subclass, supplying DES parameter specs and a DES-specific error. A
 * requested size of -1 becomes 192 bits. Unlike the AES and GenericSecret generators, key creation
 * passes only the spec's attribute map to Generator and does not pass its key size.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * BriviraDESKeyGenerator class to generate extractable/non-extractable DES
 * Triple Symmetric key
 */
public class BriviraDESKeyGenerator extends BriviraSymmetricKeyGenerator {
	
	/**
	 * Default Constructor which initializes the BriviraKeyGenParameterSpec with
	 * BriviraDESKeyGenParameterSpec class.
	 * 
	 * @throws InvalidAlgorithmParameterException
	 */
	public BriviraDESKeyGenerator() throws InvalidAlgorithmParameterException{
		super();
		super.setSpec(new BriviraDESKeyGenParameterSpec());
	}
	
	@Override
	protected void throwAlgoError()throws InvalidAlgorithmParameterException{
		throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_SPEC"));
	}

	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize) throws InvalidAlgorithmParameterException {
		if(keySize==-1) keySize = 192;
		return (new BriviraDESKeyGenParameterSpec(keySize));
	}

	/**@deprecated**/
	@Deprecated
	@Override
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize, IvParameterSpec iv)
			throws InvalidAlgorithmParameterException {
		// The -1 to 192 default is applied before the IV check, so the IV branch still passes the
		// key size along with the IV bytes and a label generated for "DESede".
		if(keySize==-1) keySize = 192;
		if(iv!=null) return (new BriviraDESKeyGenParameterSpec
					(keySize,iv.getIV(), (BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"DESede")), false, false));
		return (new BriviraDESKeyGenParameterSpec(keySize));
	}

	@Override
	protected SecretKey engineGenerateKey() {
		try {
			return Generator.generateDESKey(spec.getCloudHsmKeyAttributesMap());
		} catch (CFM2Exception e) {
			// The error is logged and rethrown unchecked, and the message keeps the native error
			// text.
			logger.catching(e);
			throw new RuntimeException("exception in native code : " + e.getMessage(), e);
		}
	}
}
