/*
 * Wraps and unwraps keys with the AES wrap algorithm using PKCS5 padding, via Util.aesWrapKey and
 * Util.aesUnwrapKey. The IV handling matches the no-padding wrap cipher: setSpec accepts only a
 * missing IV or default_iv, and setCurrentIv uses default_iv when none is given, so getCurrentIv
 * feeds both calls. Unlike that cipher, engineWrap does not check the target key's algorithm or
 * size; a BriviraUnwrapParameterSpec supplies attributes for unwrapped keys, and CFM2Exceptions
 * become InvalidKeyException.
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
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESWrapWithPKCS5PaddingCipher extends BriviraECBBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;
    /**
     * Eight-byte default IV; setSpec refuses any other IV value.
     */
    private static final byte[] default_iv = new byte[]{-90, -90, -90, -90, -90, -90, -90, -90};

    public BriviraAESWrapWithPKCS5PaddingCipher() {
        // Mode and padding are empty strings, and WRAP_MODE and UNWRAP_MODE are the only op modes
        // offered.
        super("AESWrap", "", "", new String[]{""}, new String[]{""},
                new int[]{Cipher.WRAP_MODE, Cipher.UNWRAP_MODE}, new Class[]{IvParameterSpec.class, BriviraUnwrapParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void setCurrentIv(byte[] iv, boolean updateEngineIv) {
        // A missing or empty IV falls back to the default wrap IV
        if (iv == null || iv.length == 0) {
            iv = default_iv.clone();
        }

        // Clones keep the stored IVs apart from the caller's array and from default_iv; engineIv
        // changes only when updateEngineIv is set.
        this.current_iv = iv.clone();
        if (updateEngineIv) {
            this.engineIv = iv.clone();
        }

    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        this.validateWrappedKey(wrappedKey);
        BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;
        BriviraKey unwrappingKey = (BriviraKey)this.getKey();

        try {
            AlgorithmParameterSpec spec = this.getSpec();
            // Only an unwrap spec yields key-generation attributes; otherwise keyGenSpec is passed
            // as null.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
                keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
            }

            return Util.aesUnwrapKey(unwrappingKey, wrappedKey, algorithm, keyType, keyGenSpec, Util.AES_WRAP_WITH_PKCS5_PAD_ALGO, this.getCurrentIv());
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        BriviraKey wrappingKey = (BriviraKey)this.getKey();
        if (!(key instanceof BriviraKey)) {
            // Any key type other than BriviraKey is refused before the native call.
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        } else {
            try {
                // The wrapping key must be a BriviraAESKey, or a ClassCastException is thrown.
                return Util.aesWrapKey((BriviraAESKey)wrappingKey, (BriviraKey)key, this.getCurrentIv(), Util.AES_WRAP_WITH_PKCS5_PAD_ALGO);
            } catch (CFM2Exception e) {
                throw new InvalidKeyException(e);
            }
        }
    }

    /**
     * Empty; data is handled by engineWrap and engineUnwrap.
     */
    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
    }

    @Override
    protected int getIVSize() {
        // Eight bytes, the length of default_iv.
        return 8;
    }

    @Override
    protected void setSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        byte[] iv = null;
        if (spec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)spec).getIV();
        } else if (spec instanceof BriviraUnwrapParameterSpec) {
            iv = ((BriviraUnwrapParameterSpec)spec).getIV();
        } else if (spec != null) {
            // A null spec passes with a null IV; spec types other than the two supported ones are
            // rejected.
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", this.getSupportedSpecNames()));
        }

        // Only the default IV (or none) is accepted
        boolean validIv = iv == null || Arrays.equals(iv, default_iv);
        if (!validIv) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("INVALID_PKCS5Padding_IV"));
        } else {
            // Stored only once the IV check passed; a refused spec keeps the previous one.
            this.spec = spec;
        }
    }
}
