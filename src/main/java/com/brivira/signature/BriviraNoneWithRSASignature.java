package com.brivira.signature;

import com.brivira.utils.SizeUtil;

public class BriviraNoneWithRSASignature extends BriviraRSASignature {

    @Override
    protected int getMaxInputSize() {
        // A 2048-bit modulus gives 256 - 11 = 245 bytes of input.
        return SizeUtil.roundup(getKey().getModulus().bitLength(), 8) / 8 - 11;
    }

    @Override
    protected byte[] generateHash(byte[] message) {
        // no need to do any hash for RSA i.e no ASN.1 encode is required
        return message;
    }
}
