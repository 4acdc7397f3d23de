/*
 * Abstract base for EC keys on the module. It keeps a numeric curve id and translates it into a
 * curve OID, a prime length in bytes and a JCA ECParameterSpec. Three ids are recognised:
 * EC_CURVE_ID_X9_62_prime256v1, EC_CURVE_ID_secp384r1 and Util.EC_CURVE_ID_secp256k1. The
 * P-constants are a second numbering that these ids map to. Key size is computed from the prime
 * length rather than stored.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;

import java.security.interfaces.ECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

@Deprecated
@SuppressWarnings("serial")
public abstract class BriviraECKey extends BriviraKey implements ECKey {
    private static final long serialVersionUID = 1L;

    /**
     * The curve id of this EC key.
     */
    private int curveId;

    @Deprecated
    public static final int EC_CURVE_ID_X9_62_prime256v1 = 415;
    @Deprecated
    public static final int EC_CURVE_ID_secp384r1 = 715;

    /**
     * Invalid EC key size (prime length).
     */
    @Deprecated
    public static final int P_INVALID = -1;

    /**
     * EC key size 192 bits.
     */
    @Deprecated
    public static final int P192 = 0;

    /**
     * EC key size 224 bits.
     */
    @Deprecated
    public static final int P224 = 1;

    /**
     * EC key size 256 bits.
     */
    @Deprecated
    public static final int P256 = 2;

    /**
     * EC key size 384 bits.
     */
    @Deprecated
    public static final int P384 = 3;

    /**
     * EC key size 521 bits.
     */
    @Deprecated
    public static final int P521 = 4;

    @Deprecated
    private static final byte EC_PUBLIC_KEY_OID[] = { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01 };

    @Deprecated
    private static final byte EC_CURVE_PRIME256[] = { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07 };

    @Deprecated
    private static final byte EC_CURVE_PRIME384[] = { 0x2b, (byte) 0x81, 0x04, 0x00, 0x22 };

    /**
     * Each OID is cloned so callers cannot change the shared arrays; an unknown id gives null,
     * which getCurveCId(byte[]) later turns into P_INVALID.
     */
    protected byte[] getCurveOID() {

        switch (getCurveId()) {
        case EC_CURVE_ID_X9_62_prime256v1:
            return Util.getEcCurvePrime256().clone();
        case EC_CURVE_ID_secp384r1:
            return Util.getEcCurvePrime384().clone();
        case Util.EC_CURVE_ID_secp256k1:
            return Util.getEcCurveK256().clone();
        default:
            return null;
        }
    }

    /**
     * Goes through Util with the instance numbering, not through the static overload further down.
     */
    public int getCurvePrimeBytes() {
        return Util.getCurvePrimeBytes(getCurveCId());
    }

    /**
     * Maps a curve id to the P-numbering; any id outside the three cases throws
     * IllegalArgumentException.
     */
    @Deprecated
    public static int getCID(int ecCurveId) {
        switch (ecCurveId) {
        case EC_CURVE_ID_X9_62_prime256v1:
            return P256;
        case EC_CURVE_ID_secp384r1:
            return P384;
        case Util.EC_CURVE_ID_secp256k1:
            return Util.Secp256k1;
        default:
            throw new IllegalArgumentException("BUG: Only Curve sizes of 256 and 384 are currently supported");
        }
    }

    /**
     * P256 and secp256k1 give 32 bytes, P384 gives 48; any other value throws.
     */
    @Deprecated
    public static int getCurvePrimeBytes(int curveCId) {
        switch (curveCId) {
        case P256:
            return 32 ;
        case P384:
            return 48;
        case Util.Secp256k1:
            return 32;
        default:
            throw new IllegalArgumentException("BUG: Only Curve sizes of 256 and 384 are currently supported");
        }
    }


    public int getCurveCId() {
        return Util.getECCurveCId(getCurveId());
    }

    private void setCurveId(int ecCurveId) {
        this.curveId = ecCurveId;
    }

    public int getCurveId() {
        return this.curveId;
    }

    /**
     * The base size is set to -1 because getSize is overridden to derive bits from the curve.
     */
    public BriviraECKey(long keyHandle, int ecCurveId, String label, boolean isExtractable, boolean isPersistent) {
        // key length is set as -1
        super(-1, keyHandle, label, isExtractable, isPersistent, "EC");
        setCurveId(ecCurveId);
    }
    
    public BriviraECKey(long keyHandle, int ecCurveId, CloudHsmKeyAttributesMap keyAttrsMap) {
      // key length is set as -1
      super(-1, keyHandle, keyAttrsMap, "EC");
      setCurveId(ecCurveId);
    }

    /**
     * Fixed to EC; the constructors pass the same string to the base class.
     */
    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /**
     * Chains curve id to OID, OID to numbering, and numbering to domain parameters through the
     * static getParams.
     */
    @Override
    public ECParameterSpec getParams() {
        return getParams(getCurveOID());
    }

    public int getCurveNId() {
        return getCurveId();
    }

    /**
     * Compared by content; a null or unmatched OID returns P_INVALID rather than throwing.
     */
    public static int getCurveCId(byte[] ecCurveOID) {
        if (Arrays.equals(ecCurveOID, Util.getEcCurvePrime256())) {
            return P256;
        } else if (Arrays.equals(ecCurveOID, Util.getEcCurvePrime384())) {
            return P384;
        } else if (Arrays.equals(ecCurveOID, Util.getEcCurveK256())) {
            return Util.Secp256k1;
        } else {
            return P_INVALID;
        }
    }

    /**
     * Bits from the prime length, e.g. 48 bytes give 384; the -1 passed to the base constructor is
     * not read here.
     */
    @Override
    public int getSize() {
        return getCurvePrimeBytes() * 8;
    }

    /*
     * Do not use this method. Use getEncoded() instead.
     */
    @Deprecated
    public byte[] getEncodedD() {
        // Returns the raw export from BriviraKey, bypassing any subclass override of getEncoded.
        return super.getEncoded();
    }

    /**
     * Builds the spec as field Fp over p, curve a, b and seed, generator (Gx, Gy), order and
     * cofactor h.
     */
    public static ECParameterSpec getParams(byte[] ecCurveOID) {
        int ecCurveId = BriviraECKey.getCurveCId(ecCurveOID);
        BriviraECKeyDomainParameters domainParams;
        try {
            domainParams = Util.getECKeyDomainParameters(ecCurveId);
        } catch (CFM2Exception e) {
            // Wrapped unchecked because getParams() overrides ECKey.getParams, which declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }

        return new ECParameterSpec(new EllipticCurve(new ECFieldFp(domainParams.getP()), domainParams.getA(),
                domainParams.getB(), domainParams.getSeed()),
                new ECPoint(domainParams.getGx(), domainParams.getGy()), domainParams.getOrder(), domainParams.getH());
    }

    /**
     * Returns a copy so callers cannot alter the static array; the two getters below do the same.
     */
    @Deprecated
    public static byte[] getEcPublicKeyOid() {
        return EC_PUBLIC_KEY_OID.clone();
    }

    @Deprecated
    public static byte[] getEcCurvePrime256() {
        return EC_CURVE_PRIME256.clone();
    }

    @Deprecated
    public static byte[] getEcCurvePrime384() {
        return EC_CURVE_PRIME384.clone();
    }

}
