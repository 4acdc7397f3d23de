/*
 * Generates RSA key pairs through the CFM2 Generator, driven by one BriviraRSAKeyGenParameterSpec
 * field that each initialize call replaces. The constructor installs a 4096-bit spec with exponent
 * F4, so generateKeyPair works without any initialize call. initialize(int) builds a new spec from
 * the size alone. initialize(AlgorithmParameterSpec) accepts any RSAKeyGenParameterSpec and stores
 * it as the Brivira subtype. generateKeyPair then reads the size, exponent, public label and
 * attribute map from the last stored spec.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a JCE compliant RSA key pair generator implementation, which is
 * based on Cloudhsm SDK (CFM2 interface)
 */
public final class BriviraRSAKeyPairGenerator extends KeyPairGeneratorSpi {
    private static final Logger logger = LogManager.getLogger(BriviraRSAKeyPairGenerator.class.getSimpleName());

    /**
     * Set only through setSpec and never null after construction, because the constructor already
     * installs a default.
     */
    private BriviraRSAKeyGenParameterSpec spec;

    public BriviraRSAKeyPairGenerator() {
        setSpec(4096, null);
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        try {
            setSpec(keySize, null);
        } catch (final IllegalArgumentException e) {
            // InvalidParameterException is unchecked and so can leave this method; the anonymous
            // subclass overrides getCause so the IllegalArgumentException raised while building
            // the spec stays reachable.
            throw new InvalidParameterException() {
                private static final long serialVersionUID = 1L;

                @Override
                public Exception getCause() {
                    return e;
                }
            };
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            return Generator.generateRSAKeyPair(spec.getKeysize(), spec.getPublicExponent(), spec.getPublicKeyLabel(),
                    spec.getCloudHsmKeyPairAttributesMap());
        } catch (final CFM2Exception e) {
            // generateKeyPair declares no checked exceptions, so the CFM2Exception is logged and
            // then rethrown wrapped in a RuntimeException.
            logger.catching(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (spec != null && spec instanceof RSAKeyGenParameterSpec) {
            try {
                // A plain RSAKeyGenParameterSpec is converted, keeping only key size and exponent,
                // so every stored spec is a BriviraRSAKeyGenParameterSpec.
                if (!(spec instanceof BriviraRSAKeyGenParameterSpec)) {
                    final RSAKeyGenParameterSpec other = (RSAKeyGenParameterSpec) spec;
                    spec = new BriviraRSAKeyGenParameterSpec(other.getKeysize(), other.getPublicExponent());
                }
                // The 0 key size is ignored here, because setSpec uses keySize only when the spec
                // it is given is null.
                setSpec(0, (BriviraRSAKeyGenParameterSpec) spec);
            } catch (final Exception e) {
                logger.catching(e);
                throw new InvalidAlgorithmParameterException(e);
            }
        } else {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("RSA_KEYGEN_WRONG_SPEC"));
        }
    }

    /**
     * Stores a non-null spec as given; for null, it builds a spec from keySize and exponent F4.
     */
    private void setSpec(int keySize, BriviraRSAKeyGenParameterSpec spec) {
        if (spec != null) {
            this.spec = spec;
        } else {
            this.spec = new BriviraRSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4);
        }
    }
}
