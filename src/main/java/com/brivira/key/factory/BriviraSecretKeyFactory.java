package com.brivira.key.factory;

import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BriviraSecretKeyFactory class to generate key(s) from key specs
 */
abstract class BriviraSecretKeyFactory extends SecretKeyFactorySpi {

    private static final Logger logger = LogManager.getLogger("BriviraSecretKeyFactory");

    private String algorithm;

    /**
     * This method intialises algorithm
     * 
     * @param algorithm
     *            algorithm name
     */
    public BriviraSecretKeyFactory(String algorithm) {
        // This name is used only by engineTranslateKey in this class to check a key's algorithm.
        this.algorithm = algorithm;
    }

    /**
     * This method translate a key into a brivira accepting key
     * 
     * @param key
     *            key of any other provider apart from accepted key type by
     *            brivira
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // The comparison ignores case, so "aes" and "AES" both pass. Subclasses with several
        // accepted names override this check.
        if (key.getAlgorithm().equalsIgnoreCase(algorithm) == false) {
            throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", algorithm, key.getAlgorithm()));
        }

        try {
            Key retKey = key;
            // Brivira keys pass through untouched; others are imported. The result is cast to
            // SecretKey, and a failing cast is also reported as InvalidKeyException.
            if (!(key instanceof BriviraKey)) {
                retKey = ImportKey.importKey(key, null);
            }

            return (SecretKey) retKey;
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Not supported by this base class; always returns null.
     * 
     * @param keySpec
     *            a KeySpec of a key
     * 
     * @return null
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        return null;
    }

    /**
     * Not supported by this base class; always returns null.
     * 
     * @param key
     *            a secret key
     * @param keySpec
     *            that belongs to the requested key spec
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        return null;
    }
}
