/*
 * Wraps and unwraps keys with the AES wrap algorithm using zero padding, via Util.aesWrapKey and
 * Util.aesUnwrapKey. Unlike the other wrap ciphers here, it has no default IV: setCurrentIv keeps
 * a null IV as null, and setSpec refuses a BriviraUnwrapParameterSpec that carries an IV, so the
 * native calls get whatever getCurrentIv holds, possibly null. A BriviraUnwrapParameterSpec
 * supplies attributes for unwrapped keys, and CFM2Exceptions are rethrown as InvalidKeyException.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class BriviraAESWrapWithPaddingCipher extends BriviraECBBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;

    public BriviraAESWrapWithPaddingCipher() {
        // BriviraUnwrapParameterSpec is the only spec class listed; mode and padding are empty
        // strings.
        super("AESWrap", "", "", new String[]{""}, new String[]{""},
                new int[]{Cipher.WRAP_MODE, Cipher.UNWRAP_MODE}, new Class[]{BriviraUnwrapParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void setCurrentIv(byte[] iv, boolean updateEngineIv) {
        // No default is substituted: a null IV is stored as null, and engineIv is cleared too when
        // updateEngineIv is true.
        if (iv == null) {
            this.current_iv = null;
            if (updateEngineIv) {
                this.engineIv = null;
            }
        } else {
            // A non-null IV is cloned, so later changes to the caller's array do not reach the
            // stored copies.
            this.current_iv = iv.clone();
            if (updateEngineIv) {
                this.engineIv = iv.clone();
            }
        }

    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        this.validateWrappedKey(wrappedKey);
        BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;
        BriviraKey unwrappingKey = (BriviraKey)this.getKey();

        try {
            AlgorithmParameterSpec spec = this.getSpec();
            // keyGenSpec stays null unless an unwrap spec was set.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
                keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
            }

            return Util.aesUnwrapKey(unwrappingKey, wrappedKey, algorithm, keyType, keyGenSpec, Util.AES_WRAP_WITH_ZERO_PAD_ALGO, this.getCurrentIv());
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        BriviraKey wrappingKey = (BriviraKey)this.getKey();
        // Non-Brivira keys are refused before the native call; no algorithm or size check is made
        // here.
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        } else {
            try {
                // The wrapping key must be a BriviraAESKey, or a ClassCastException is thrown.
                return Util.aesWrapKey((BriviraAESKey)wrappingKey, (BriviraKey)key, this.getCurrentIv(), Util.AES_WRAP_WITH_ZERO_PAD_ALGO);
            } catch (CFM2Exception e) {
                throw new InvalidKeyException(e);
            }
        }
    }

    /**
     * Empty; wrapping and unwrapping go through engineWrap and engineUnwrap.
     */
    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
    }

    @Override
    protected int getIVSize() {
        // Four bytes here, against eight in the other wrap ciphers.
        return 4;
    }

    @Override
    protected void setSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // This mode does not take an IV
        if (spec instanceof BriviraUnwrapParameterSpec && ((BriviraUnwrapParameterSpec)spec).getIV() != null) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("IV_NOT_NULL"));
        } else {
            // Reached by null, by an unwrap spec with a null IV and by any other spec type, each
            // stored as given.
            this.spec = spec;
        }
    }
}
