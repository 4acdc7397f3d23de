/*
 * Builds DESede keys from SecretKeySpecs named DESede or from DESedeKeySpecs, and exports
 * extractable BriviraDES3Key objects as DESedeKeySpecs. Both input forms become a SecretKeySpec
 * named DESede that goes to the inherited engineTranslateKey, and its InvalidKeyException is
 * rethrown as InvalidKeySpecException.
 */
package com.brivira.key.factory;

import com.brivira.key.BriviraDES3Key;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class BriviraDESedeKeyFactory extends BriviraSecretKeyFactory {

    public BriviraDESedeKeyFactory() {
        // Passes DESede as the algorithm name to BriviraSecretKeyFactory.
        super("DESede");
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "DESedeKeySpec", "null"));
        } else if (keySpec instanceof SecretKeySpec) {
            // The name match ignores case, and the bytes are rewrapped under the exact name
            // DESede.
            if (((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase("DESede")) {
                SecretKeySpec desedeKeySpec = new SecretKeySpec(
                        ((SecretKeySpec) keySpec).getEncoded(), "DESede");
                try {
                    return engineTranslateKey(desedeKeySpec);
                } catch (InvalidKeyException ike) {
                    throw new InvalidKeySpecException(ike);
                }
            } else {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM",
                        "DESede", ((SecretKeySpec) keySpec).getAlgorithm()));
            }
        } else if (keySpec instanceof DESedeKeySpec) {
            // DESedeKeySpec.getKey returns its 24 key bytes, so only those are passed on.
            SecretKeySpec spec = new SecretKeySpec(((DESedeKeySpec) keySpec).getKey(), "DESede");
            try {
                return engineTranslateKey(spec);
            } catch (InvalidKeyException ike) {
                throw new InvalidKeySpecException(ike);
            }
        } else {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec or DESedeKeySpec",
                            keySpec.getClass().getName()));
        }
    }

    /**
     * Checks run in order: null key, key class, requested spec, then extractability. The requested
     * class must be DESedeKeySpec or a supertype such as KeySpec; asking for SecretKeySpec fails,
     * because DESedeKeySpec is not a SecretKeySpec.
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
            throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraDES3Key.class.getName(), "null"));
        } else if (!(key instanceof BriviraDES3Key)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraDES3Key.class.getName(),
                            key.getClass().getName()));
        } else if (!keySpec.isAssignableFrom(DESedeKeySpec.class)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "DESedeKeySpec",
                            keySpec.getName()));
        } else if (!((BriviraDES3Key) key).isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        } else {
            try {
                // The DESedeKeySpec constructor throws InvalidKeyException when the encoding has
                // fewer than 24 bytes, and that is reported as InvalidKeySpecException.
                return new DESedeKeySpec(key.getEncoded());
            } catch (InvalidKeyException oops) {
                throw new InvalidKeySpecException(oops);
            }
        }
    }
}
