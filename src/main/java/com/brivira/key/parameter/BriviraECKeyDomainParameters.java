/*
 * Holds one elliptic curve's domain parameters as big-endian magnitude byte arrays and matches
 * Java ECParameterSpec objects against them. A static map, filled on first use for the P256, P384
 * and Secp256k1 ids, backs getCurveIdFromSpec. That method runs checkSpec on each entry and
 * returns the key of the first entry that throws nothing, or -1 if none does. getCurveNIdFromCID
 * maps such an id to a second numbering.
 */
package com.brivira.key.parameter;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class BriviraECKeyDomainParameters {
    private final static Logger logger = LogManager.getLogger(BriviraECKeyDomainParameters.class.getSimpleName());


    /**
     * Wraps a byte array so that throwIfNotEqual, which calls equals, compares contents rather
     * than array identity.
     */
    private static class ByteArray {
        private byte[] ba;

        ByteArray(byte[] ba) {
            this.ba = ba;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ByteArray)) {
                return false;
            }
            ByteArray other = (ByteArray) obj;
            return Arrays.equals(ba, other.ba);
        }

        @Override
        public int hashCode() {
            // This hash is consistent with equals, because equal arrays give the same BigInteger.
            // Unequal arrays can still collide: {0, 1} and {1} both read as 1, and equals tells
            // them apart.
            return (new BigInteger(1, ba)).hashCode();
        }
    }

    private static Map<Integer, BriviraECKeyDomainParameters> supportedSpecs;
    /**
     * Loading is lazy and happens only once it succeeds. On CFM2Exception the flag stays false,
     * the failure is thrown and a later call retries. Loading is synchronised.
     */
    private static boolean specsLoaded = false;

    /**
     * Synchronized so that concurrent first calls load the map only once; the wrapped
     * RuntimeException propagates out of getCurveIdFromSpec.
     */
    private static synchronized void populateSupportedSpecs() {
        try {
            if (!specsLoaded) {
                supportedSpecs = new HashMap<>();
                supportedSpecs.put(Util.P256, Util.getECKeyDomainParameters(Util.P256));
                supportedSpecs.put(Util.P384, Util.getECKeyDomainParameters(Util.P384));
                supportedSpecs.put(Util.Secp256k1, Util.getECKeyDomainParameters(Util.Secp256k1));
                specsLoaded = true;
            }
        } catch (CFM2Exception e) {
            logger.catching(e);
            throw new RuntimeException(e);
        }
    }


    public static int getCurveNIdFromSpec(ECParameterSpec spec) {
        return getCurveNIdFromCID(getCurveIdFromSpec(spec));
    }

    public static int getCurveNIdFromCID(int cId) {
        // -1 is returned for any id outside the three loaded curves, including the -1 that
        // getCurveIdFromSpec gives for an unmatched spec.
        int nId = -1;
        switch (cId) {
            case Util.P256:
                nId = Util.EC_CURVE_ID_X9_62_prime256v1;
                break;
            case Util.P384:
                nId = Util.EC_CURVE_ID_secp384r1;
                break;
            case Util.Secp256k1:
                nId = Util.EC_CURVE_ID_secp256k1;
                break;
        }
        return nId;
    }

    public static int getCurveIdFromSpec(ECParameterSpec spec) {

        populateSupportedSpecs();
        // Returns the first curve whose parameters all match. HashMap order is arbitrary, but at
        // most one curve should match.
        for (Map.Entry<Integer, BriviraECKeyDomainParameters> e : supportedSpecs.entrySet()) {
            try {
                // checkSpec reports a mismatch by throwing, so reaching the return means every
                // compared parameter matched.
                e.getValue().checkSpec(spec);
                return e.getKey();
            } catch (InvalidKeySpecException ex) {
                // nop
            }
        }
        return -1;
    }

    public static boolean isSpecSupported(ECParameterSpec spec) {
        return getCurveIdFromSpec(spec) != -1;
    }

    private final byte[] seed;
    private final byte[] p;
    private final byte[] Gx;
    private final byte[] Gy;
    private final byte[] a;
    private final byte[] b;
    private final byte[] order;
    private final int h;

    /**
     * Each array is copied, so later changes to the caller's arrays do not affect the stored
     * curve; all of them must be non-null.
     */
    public BriviraECKeyDomainParameters(byte[] seed, byte[] p, byte[] Gx, byte[] Gy, byte[] a, byte[] b, byte[] order,
                                       int h) {
        this.seed = seed.clone();
        this.p = p.clone();
        this.Gx = Gx.clone();
        this.Gy = Gy.clone();
        this.a = a.clone();
        this.b = b.clone();
        this.order = order.clone();
        this.h = h;
    }

    public byte[] getSeed() {
        return seed.clone();
    }

    /**
     * Reads the bytes as a positive magnitude, so {0xFF, 0x01} gives 65281 rather than a negative
     * number, matching the positive values in a curve spec.
     */
    public BigInteger getP() {
        return new BigInteger(1, p);
    }

    public BigInteger getGx() {
        return new BigInteger(1, Gx);
    }

    public BigInteger getGy() {
        return new BigInteger(1, Gy);
    }

    public BigInteger getA() {
        return new BigInteger(1, a);
    }

    public BigInteger getB() {
        return new BigInteger(1, b);
    }

    public BigInteger getOrder() {
        return new BigInteger(1, order);
    }

    public int getH() {
        return h;
    }

    /**
     * Calls obj1's equals, so obj1 must be non-null; BigInteger compares values and ByteArray
     * compares contents.
     */
    public void throwIfNotEqual(Object obj1, Object obj2, String msg) throws InvalidKeySpecException {
        if (!obj1.equals(obj2)) {
            throw new InvalidKeySpecException(msg);
        }
    }

    public void checkSpec(ECParameterSpec spec) throws InvalidKeySpecException {

        // CHECK CURVE
        EllipticCurve ellipticCurve = spec.getCurve();
        throwIfNotEqual(ellipticCurve.getA(), getA(), "Invalid spec - 'a'");
        throwIfNotEqual(ellipticCurve.getB(), getB(), "Invalid spec - 'b'");

        byte[] seed = ellipticCurve.getSeed();
        if (seed != null && seed.length > 0) {
            // optional... if supplied, compare only
            throwIfNotEqual(new ByteArray(seed), new ByteArray(getSeed()), "Invalid spec - 'seed'");
        }

        // Both ints are boxed to Integer, whose equals compares values, so a cofactor of 1 matches
        // h = 1.
        throwIfNotEqual(spec.getCofactor(), getH(), "Invalid spec - 'cofactor'");

        // CHECK GENERATOR
        ECPoint generator = spec.getGenerator();
        throwIfNotEqual(generator.getAffineX(), getGx(), "Invalid spec - 'Gx'");
        throwIfNotEqual(generator.getAffineY(), getGy(), "Invalid spec - 'Gy'");

        // CHECK ORDER
        throwIfNotEqual(spec.getOrder(), getOrder(), "Invalid spec - 'order'");
    }
}
