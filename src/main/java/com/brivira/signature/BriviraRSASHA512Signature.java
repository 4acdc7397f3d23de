package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSASHA512Signature extends BriviraRSASignature {

    public BriviraRSASHA512Signature() {
        // encodeHash wraps the digest in DigestInfo.
        super(Util.SHA512_TYPE);
    }

}
