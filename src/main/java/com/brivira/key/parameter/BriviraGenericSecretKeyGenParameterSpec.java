/*
 * Describes a generic secret key to be generated, defaulting to 512 bits and accepting any size
 * from 1 to 6400 bits. The size rule reaches the parent through the three overrides below, which
 * the parent's setKeySize runs during construction.
 */
package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

public class BriviraGenericSecretKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {
    public BriviraGenericSecretKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        // With no label given, generateLabel(null, "GenericSecret") yields "ck_GenericSecret_"
        // followed by a random UUID, and the key is neither extractable nor persistent.
        super(512, generateLabel(null, "GenericSecret"), false, false);
    }

    public BriviraGenericSecretKeyGenParameterSpec(CloudHsmKeyAttributesMap userProvidedKeyAttributesMap)
            throws InvalidAlgorithmParameterException {
        super(512, userProvidedKeyAttributesMap);
    }

    public BriviraGenericSecretKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException {
        super(keySize, generateLabel(null, "GenericSecret"), false, false);
    }

    public BriviraGenericSecretKeyGenParameterSpec(int keySize,
                                            CloudHsmKeyAttributesMap userProvidedKeyAttributesMap)
            throws InvalidAlgorithmParameterException {
        super(keySize, userProvidedKeyAttributesMap);
    }

    public BriviraGenericSecretKeyGenParameterSpec(int keySize, String label, boolean isExtractable,
            boolean isPersistent) throws InvalidAlgorithmParameterException {
        super(keySize, label, isExtractable, isPersistent);
    }

    @Override
    protected int[] getSupportedKeySizes() {
        // Fills the shared array with 1..6400 on the first call, detected by element 0 not yet
        // being 1, and hands out a copy so callers cannot alter the stored list.
        if (SUPPORTED_KEY_SIZES[0] != 1) {
            for (int i = 1; i <= 6400; i++) {
                SUPPORTED_KEY_SIZES[i - 1] = i;
            }
        }

        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("GENERIC_SECRET_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // Reads no instance fields, so it gives the right answer even when the parent constructor
        // calls it before this object is fully built.
        if (keySize < 1 || keySize > 6400)
            throwKeySizeError();
    }

    private static final int[] SUPPORTED_KEY_SIZES = new int[6400];
}
