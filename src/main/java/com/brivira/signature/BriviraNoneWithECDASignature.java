/*
 * ECDSA over caller-supplied data without hashing. generateHash passes the message through
 * unchanged, and null or empty data is refused. The input limit is the key's getSize divided by 8,
 * and the data is then fitted to the curve prime length by the parent.
 */
package com.brivira.signature;

import com.brivira.utils.MessageUtil;

import java.security.SignatureException;

public class BriviraNoneWithECDASignature extends BriviraECDSASignature {

    public BriviraNoneWithECDASignature() {
        super(-1);
    }

    @Override
    protected int getMaxInputSize() {
        return getKey().getSize() / 8;
    }

    @Override
    protected byte[] adjustDataBuffer(byte[] data) throws SignatureException {
        if (data == null || data.length == 0)
            throw new SignatureException(MessageUtil.getError("ECDSA_NONE_WITH_ECDSA_ZERO_DATA"));
        return super.adjustDataBuffer(data);
    }

    @Override
    protected byte[] generateHash(byte[] message) {
        // no need to do encode hash for ECDSA i.e no ASN.1 encode is required
        return message;
    }
}
