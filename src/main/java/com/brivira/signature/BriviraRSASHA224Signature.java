package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSASHA224Signature extends BriviraRSASignature {

    public BriviraRSASHA224Signature() {
        // encodeHash wraps the digest in DigestInfo.
        super(Util.SHA224_TYPE);
    }
}
