package com.brivira.key.factory;

import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BriviraGenericSecretKeyFactory extends BriviraSecretKeyFactory {

	
	private String[] supportedAlgorithms;

	public BriviraGenericSecretKeyFactory() {
	    super("GenericSecret");
		// kept lower case, lookups lower-case the requested algorithm
		setSupportedAlgorithms(new String[]{
			"tlsrsapremastersecret",
			"tlspremastersecret",
			"genericsecret",
			"hmacsha1",
			"hmacsha224",
			"hmacsha256",
			"hmacsha384", 
			"hmacsha512"
		});

		
	}

	/**
	 * translate SecretKey object created by some other implementation to a brivira accepted object
	 */
	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		// Arrays.binarySearch only works on a sorted array, which setSupportedAlgorithms
		// guarantees. The requested name is lower-cased to match the lower-case entries.
		if(Arrays.binarySearch(supportedAlgorithms, key.getAlgorithm().toLowerCase()) < 0 ) 
			throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", supportedKeyTypes, key.getAlgorithm()));
		try {
			Key retKey = key;
			if(!(key instanceof BriviraKey)) {
				// Keys that are already BriviraKey instances are returned unchanged. Any other key
				// is imported through ImportKey, and any failure during import is rethrown as
				// InvalidKeyException.
				retKey = ImportKey.importKey(key, null);
			}
				 
			
			
			return (SecretKey) retKey;
		}catch (Exception e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * generate key from keyspec
	 */
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if(keySpec == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", "null"));
		}
		
		if(!(keySpec instanceof SecretKeySpec)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", keySpec.getClass().getName()));
		}

		if (Arrays.binarySearch( supportedAlgorithms,((SecretKeySpec) keySpec).getAlgorithm().toLowerCase()) >= 0) {
			// A fresh SecretKeySpec holds only the raw bytes and the caller's algorithm name. It
			// is a plain SecretKeySpec and never a BriviraKey, so engineTranslateKey always imports
			// it.
			SecretKeySpec newKeySpec = new SecretKeySpec(((SecretKeySpec)keySpec).getEncoded(), ((SecretKeySpec) keySpec).getAlgorithm());
			try {
				return engineTranslateKey(newKeySpec);
			}catch (InvalidKeyException e) {
				// engineGenerateSecret may only throw InvalidKeySpecException, so translation
				// failures are rewrapped here.
				throw new InvalidKeySpecException(e);
			}
		}
		else {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM", supportedKeyTypes, ((SecretKeySpec) keySpec).getAlgorithm()));
		}
	}
	

	/**
	 * get keyspec for key
	 */
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
		if(key == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraGenericSecretKey.class.getName(), "null"));
		}
		
		if(!(key instanceof BriviraGenericSecretKey)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraGenericSecretKey.class.getName(), key.getClass().getName()));
		}
		
		// This accepts SecretKeySpec itself or any supertype, such as KeySpec.
		if(!keySpec.isAssignableFrom(SecretKeySpec.class)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", keySpec.getName()));
		}
		
		if(!((BriviraGenericSecretKey) key).isExtractable()) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
		}
		try {
			// The spec is always labelled "GenericSecret", whatever algorithm name the key
			// reports.
			return new SecretKeySpec(key.getEncoded(), "GenericSecret");
		}catch(Exception e) {
			throw new InvalidKeySpecException(e);
		}
		
	}
	
	/**
	 * The array is sorted in place. Both lookups rely on binary search, so entries must stay
	 * sorted and lower case.
	 */
	private void setSupportedAlgorithms(String[] algorithms) {
		supportedAlgorithms = algorithms;
		Arrays.sort(supportedAlgorithms);
	}
	
	/**
	 * This is used only in error messages. Its mixed case is for display and plays no part in
	 * lookups.
	 */
	private String supportedKeyTypes = "TlsRsaPremasterSecret / TlsPremasterSecret / GenericSecret / HMacSHA1 / HMacSHA224 / HMacSHA256 / HMacSHA384 / HMacSHA512";
}
