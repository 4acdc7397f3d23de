/*
 * Builds AES keys from SecretKeySpecs and exports extractable BriviraAESKey objects back as
 * SecretKeySpecs. On import, the spec is normalised and handed to the inherited
 * engineTranslateKey, and any InvalidKeyException from it is rethrown as InvalidKeySpecException.
 */
package com.brivira.key.factory;

import com.brivira.key.BriviraAESKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BriviraAESKeyFactory extends BriviraSecretKeyFactory {

    public BriviraAESKeyFactory() {
        // Passes AES as the algorithm name to BriviraSecretKeyFactory.
        super("AES");
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", "null"));
        } else if (keySpec instanceof SecretKeySpec) {
            // The name match ignores case, and the bytes are rewrapped under the exact name AES,
            // so a spec named aes or Aes reaches engineTranslateKey as AES.
            if (((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase("aes")) {
                SecretKeySpec aesKeySpec = new SecretKeySpec(((SecretKeySpec) keySpec).getEncoded(),
                        "AES");
                try {
                    return engineTranslateKey(aesKeySpec);
                } catch (InvalidKeyException ike) {
                    // Converted because this method may only throw InvalidKeySpecException.
                    throw new InvalidKeySpecException(ike);
                }
            } else {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM",
                        "AES", ((SecretKeySpec) keySpec).getAlgorithm()));
            }
        } else {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec",
                            keySpec.getClass().getName()));
        }
    }

    /**
     * Checks run in order: null key, key class, requested spec, then extractability.
     * isAssignableFrom accepts SecretKeySpec or any of its supertypes, such as KeySpec or
     * SecretKey.
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
            throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraAESKey.class.getName(), "null"));
        } else if (!(key instanceof BriviraAESKey)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraAESKey.class.getName(),
                            key.getClass().getName()));
        } else if (!keySpec.isAssignableFrom(SecretKeySpec.class)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec",
                            keySpec.getName()));
        } else if (!((BriviraAESKey) key).isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        } else {
            try {
                return new SecretKeySpec(key.getEncoded(), "AES");
            } catch (Exception oops) {
                // Any failure building the spec, including the IllegalArgumentException that
                // SecretKeySpec throws for a null or empty encoding, is reported as
                // InvalidKeySpecException.
                throw new InvalidKeySpecException(oops);
            }
        }
    }
}
