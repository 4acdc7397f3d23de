/*
 * Base for symmetric JCE key generators, keeping the current BriviraSymmetricKeyGenParameterSpec
 * in the protected spec field. Every engineInit overload ends in setSpec. The no-size form asks
 * getDefaultSpec for -1, the size form asks it for the requested size, and the spec form takes a
 * caller-supplied Brivira spec after a type check. Subclasses supply the defaults, the size checks
 * and the wrong-type error.
 */
package com.brivira.key.generator;

import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a JCE compliant Symmetric key generator implementation, which is
 * based on Cloudhsm SDK (CFM2 interface)
 */
abstract class BriviraSymmetricKeyGenerator extends KeyGeneratorSpi {
    Logger logger = LogManager.getLogger(BriviraSymmetricKeyGenerator.class.getSimpleName());

    protected BriviraSymmetricKeyGenParameterSpec spec;

    @Override
    protected void engineInit(SecureRandom random) {
        try {
            // -1 is passed as the key size, and any failure is treated as a programming error and
            // rethrown unchecked, so a subclass's getDefaultSpec must accept -1.
            setSpec(getDefaultSpec(-1));
        } catch (InvalidAlgorithmParameterException e) {
            logger.catching(e);
            throw new RuntimeException("Bug: getDefaultSpec with -1 : " + e.getMessage(), e);
        }
    }

    protected abstract void throwAlgoError() throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(spec instanceof BriviraSymmetricKeyGenParameterSpec)) {
            // throwAlgoError must throw; the cast below relies on that for any spec that is not a
            // Brivira symmetric spec, including null.
            throwAlgoError();
        }
        setSpec((BriviraSymmetricKeyGenParameterSpec) spec);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) throws InvalidParameterException {
        BriviraSymmetricKeyGenParameterSpec defaultSpec = null;
        try {
            defaultSpec = getDefaultSpec(keySize);
        } catch (final InvalidAlgorithmParameterException e) {
            // engineInit(int, SecureRandom) may throw only the unchecked
            // InvalidParameterException, so the checked cause is exposed through an overridden
            // getCause.
            throw new InvalidParameterException() {
                private static final long serialVersionUID = 1L;

                @Override
                public Exception getCause() {
                    return e;
                }
            };
        }
        setSpec(defaultSpec);
    }

    /**
     * Should throw a {@link InvalidAlgorithmParameterException} if the given
     * key size is not valid for the given algorithm.
     */
    protected abstract BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize)
            throws InvalidAlgorithmParameterException;

    @Deprecated
    protected abstract BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize, IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException;

    /**
     * Every engineInit path stores its spec through this method, so a subclass override sees each
     * new spec.
     */
    protected void setSpec(BriviraSymmetricKeyGenParameterSpec aSpec) {
        this.spec = aSpec;
    }

    public BriviraSymmetricKeyGenerator() {}
}
