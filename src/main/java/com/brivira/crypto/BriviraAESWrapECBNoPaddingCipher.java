/*
 * Wraps and unwraps keys with AES key wrap without padding through Util.aesWrapKey and
 * Util.aesUnwrapKey. setSpec takes the IV from an IvParameterSpec or BriviraUnwrapParameterSpec
 * and accepts it only if absent or equal to default_iv, and setCurrentIv substitutes default_iv
 * for a missing IV, so both calls receive the IV from getCurrentIv. On unwrap, a
 * BriviraUnwrapParameterSpec also supplies attributes for the new key, and native CFM2Exceptions
 * are rethrown as InvalidKeyException.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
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

/**
 * Key wrap cipher. Only wrap and unwrap modes are offered, and processBlock does nothing, so data
 * goes only through engineWrap and engineUnwrap.
 */
public class BriviraAESWrapECBNoPaddingCipher extends BriviraECBBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 1000;
    /**
     * Eight-byte IV used when none is set; setSpec rejects any other IV.
     */
    private static final byte[] default_iv = new byte[]{-90, -90, -90, -90, -90, -90, -90, -90};

    public BriviraAESWrapECBNoPaddingCipher() {
        super("AESWrap", "ECB", "NoPadding", new String[]{"NoPadding"}, new String[]{"ECB"},
                new int[]{Cipher.WRAP_MODE, Cipher.UNWRAP_MODE}, new Class[]{IvParameterSpec.class, BriviraUnwrapParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void setCurrentIv(byte[] iv, boolean updateEngineIv) {
        // A missing or empty IV falls back to the default wrap IV
        if (iv == null || iv.length == 0) {
            iv = default_iv.clone();
        }

        // Each stored IV is a fresh clone, so later changes to the caller's array or to default_iv
        // do not reach it; engineIv is touched only when updateEngineIv is true.
        this.current_iv = iv.clone();
        if (updateEngineIv) {
            this.engineIv = iv.clone();
        }

    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        // The wrapped bytes are checked before the spec is read or the native call is made.
        this.validateWrappedKey(wrappedKey);
        BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;
        // The cast assumes the cipher was set up with a BriviraKey.
        BriviraKey unwrappingKey = (BriviraKey)this.getKey();

        try {
            AlgorithmParameterSpec spec = this.getSpec();
            // Only an unwrap spec carries attributes for the new key; with an IvParameterSpec or
            // no spec, keyGenSpec stays null.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec)spec;
                keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec);
            }

            return Util.aesUnwrapKey(unwrappingKey, wrappedKey, algorithm, keyType, keyGenSpec, Util.AES_WRAP_NO_PAD_ALGO, this.getCurrentIv());
        } catch (CFM2Exception e) {
            // Wrapping the native error keeps engineUnwrap within its declared JCE exception
            // types.
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        BriviraKey wrappingKey = (BriviraKey)this.getKey();
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        } else if (!key.getAlgorithm().equalsIgnoreCase("aes") && !key.getAlgorithm().equalsIgnoreCase("desede") && !key.getAlgorithm().equalsIgnoreCase("genericsecret")) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_KEY_ALGORITHM"));
        } else if (((BriviraKey)key).getSize() % 64 != 0) {
            throw new IllegalBlockSizeException(MessageUtil.getError("NOT_A_BLOCK_SIZE_KEY", 8));
        } else {
            try {
                return Util.aesWrapKey(wrappingKey, (BriviraKey)key, this.getCurrentIv(), Util.AES_WRAP_NO_PAD_ALGO);
            } catch (CFM2Exception e) {
                throw new InvalidKeyException(e);
            }
        }
    }

    @Override
    protected void processBlock(int opMode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
    }

    @Override
    protected int getIVSize() {
        // Matches the length of default_iv.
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
            // Any other spec type is rejected with the names of the supported types; a null spec
            // leaves iv null and is accepted.
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", this.getSupportedSpecNames()));
        }

        // Only the default IV (or none) is accepted
        boolean validIv = iv == null || Arrays.equals(iv, default_iv);
        if (!validIv) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("INVALID_NoPadding_IV"));
        } else {
            // The spec is stored only after its IV passed, so a rejected spec leaves the earlier
            // one in place.
            this.spec = spec;
        }
    }
}
