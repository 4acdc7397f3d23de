package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSASHA1Signature extends BriviraRSASignature {
    public BriviraRSASHA1Signature() {
        // encodeHash wraps the digest in DigestInfo.
        super(Util.SHA1_TYPE);
    }
}
