package com.brivira.key.generator;

import com.brivira.cfm2.Generator;
import com.brivira.cfm2.Util;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraECKeyPairGenerator extends KeyPairGeneratorSpi {
    private static Logger logger = LogManager.getLogger("BriviraECKeyPairGenerator");

    private int curveId;
    private BriviraECGenParameterSpec spec;

    /**
     * This method generate a public and private key pair.
     * 
     */
    @Override
    public KeyPair generateKeyPair() {
        try {
            if (spec == null) {
                // A generator used without initialize falls back to the 256-bit curve, which sets
                // both spec and curveId.
                initialize(256, null);
            }
            // curveId and spec must describe the same curve. Every initialize path sets them
            // together.
            return Generator.generateECKeyPair(curveId, spec.getPublicLabel(), spec.getCloudHsmKeyPairAttributesMap());
        } catch (Exception e) {
            logger.catching(e);
            // generateKeyPair declares no checked exceptions, so every failure is logged and
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * This method initializes ECParamSpec with default value. These parameters
     * are used for generatePair() method, if ECParamSpec passed is not
     * initializes.
     * 
     * @param keysize
     *            selects the curve: 256 for secp256r1, 384 for secp384r1
     * @param random
     *            is ignored for Brivira support
     * 
     */
    @Override
    public void initialize(int keysize, SecureRandom random) {
        String curveName = null;

        if (keysize == 256) {
            curveName = "secp256r1";
            // These are the same curve ids that parseCurveId assigns for the matching names. Keep
            // the two places in step.
            curveId = Util.EC_CURVE_ID_X9_62_prime256v1;
        } else if (keysize == 384) {
            curveName = "secp384r1";
            curveId = Util.EC_CURVE_ID_secp384r1;

        } else {
            // When reached through the AlgorithmParameterSpec overload, this is rewrapped as
            // InvalidAlgorithmParameterException.
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_KEY_SIZE", Integer.valueOf(keysize)));
        }

        spec = new BriviraECGenParameterSpec(curveName);
    }

    /**
     * This method initializes ECParamSpec with specified keygen parameter spec.
     * 
     * @param params
     *            an ECGenParameterSpec or ECParameterSpec
     * @param random
     *            is ignored for Brivira support
     * 
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        try {
            if (!(params instanceof ECGenParameterSpec) && !(params instanceof ECParameterSpec)) {
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
            }

            // BriviraECGenParameterSpec is excluded so a caller's own Brivira spec is kept as it is
            // in the last branch, not rebuilt from its name.
            if (!(params instanceof BriviraECGenParameterSpec) && params instanceof ECGenParameterSpec) {
                ECGenParameterSpec ecGenSpec = (ECGenParameterSpec) params;
                spec = new BriviraECGenParameterSpec(ecGenSpec.getName());
                parseCurveId();
            } else if (!(params instanceof BriviraECGenParameterSpec) && params instanceof ECParameterSpec) {
                EllipticCurve ec = ((ECParameterSpec) params).getCurve();
                ECField field = ec.getField();

                if (!(field instanceof ECFieldFp)) {
                    throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
                }

                // Only prime-field curves are accepted. The field size in bits is converted to
                // bytes and back to bits, then passed to the keysize overload, which accepts only
                // 256 or 384.
                initialize(SizeUtil.bytesize(field.getFieldSize()) * 8, null);
            } else {
                // This is reached only for a BriviraECGenParameterSpec, because the first check
                // already limited params to the two EC spec types.
                spec = (BriviraECGenParameterSpec) params;
                parseCurveId();

            }
        } catch (IllegalArgumentException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    private void parseCurveId() {
        String curveName = spec.getName();
        // prime256v1 is another name for secp256r1 and maps to the same id.
        if (curveName.equalsIgnoreCase("secp256r1") || curveName.equalsIgnoreCase("prime256v1")) {
            curveId = Util.EC_CURVE_ID_X9_62_prime256v1;
        } else if (curveName.equalsIgnoreCase("secp384r1")) {
            curveId = Util.EC_CURVE_ID_secp384r1;
        } else if (curveName.equalsIgnoreCase("secp256k1")) {
            curveId = Util.EC_CURVE_ID_secp256k1;
        }
    }
}
