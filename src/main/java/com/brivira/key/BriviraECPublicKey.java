/*
 * EC public key whose point W is either supplied at construction or derived lazily from the
 * module's raw export. getEncoded fills W on first use and then X.509-encodes it through Util, and
 * getW relies on getEncoded to populate it. W is transient, so after deserialisation it starts
 * null and is rebuilt on demand.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class BriviraECPublicKey extends BriviraECKey implements ECPublicKey {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger("BriviraECPublicKey");

    private transient ECPoint w;

    public BriviraECPublicKey(int ecCurveId, long keyHandle, String label, boolean isExtractable, boolean isPersistent,
            ECPoint w) {

        super(keyHandle, ecCurveId, label, isExtractable, isPersistent);
        this.w = w;
    }

    public BriviraECPublicKey(long keyHandle, BriviraKeyAttributes keyAttrs) {
        // Extractable is forced to true whatever the attributes say, so the base export is
        // attempted.
        super(keyHandle, keyAttrs.getModulusBits(), keyAttrs.getLabel(), true, keyAttrs.isPersistent());
        this.w = keyAttrs.getPublicPoint();
    }
    
    public BriviraECPublicKey(long keyHandle, CloudHsmKeyAttributesMap keyAttrs) {
        super(keyHandle, ((Integer)keyAttrs.get(CloudHsmKeyAttributes.CKA_MODULUS_BITS)).intValue(), keyAttrs);
        this.w = keyAttrs.calculateEcPoint();
    }

    public BriviraECPublicKey(int ecCurveId, long keyHandle, CloudHsmKeyAttributesMap keyAttrs, ECPoint w) {

      super(keyHandle, ecCurveId, keyAttrs);
      this.w = w;
    }    
    
    /**
     * Unlike the other key classes, the format here does not depend on extractability.
     */
    @Override
    public String getFormat() {
        // format will be X.509
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {

        if (this.w == null) {
            byte[] encodedPoint = super.getEncoded();
            // A failed export gives no encoding, as for other keys.
            if (encodedPoint == null) {
                return null;
            }
            int curvePrimeBytes = Util.getCurvePrimeBytes(Util.getECCurveCId(getCurveId()));
            // One leading byte, then X, then Y, so a 32-byte prime expects 65 bytes.
            int lengthPoint = curvePrimeBytes * 2 + 1;
            if (encodedPoint.length != lengthPoint) {
                throw new RuntimeException("BUG: Got wrong encoding for BriviraECPublicKey: expected " + lengthPoint
                        + " bytes got " + encodedPoint.length);
            }
            // For a 32-byte prime, X is bytes 1 to 32 and Y is bytes 33 to 64; byte 0 is skipped.
            byte[] xField = Arrays.copyOfRange(encodedPoint, 1, curvePrimeBytes + 1);
            byte[] yField = Arrays.copyOfRange(encodedPoint, 1 + curvePrimeBytes, encodedPoint.length);
            // Signum 1 keeps a set top bit from making the coordinate negative.
            BigInteger x = new BigInteger(1, xField);
            BigInteger y = new BigInteger(1, yField);

            // Cached so later calls skip the export.
            this.w = new ECPoint(x, y);
        }

        return Util.getECPublicKeyEncoded(this.w, getCurveId());
    }

    /** @return Public point on prime-order elliptic curve */
    @Override
    public ECPoint getW() {
        // If the export fails, w stays null and null is returned.
        if (this.w == null) {
            this.getEncoded();
        }

        return this.w;
    }
}
