package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSASHA256Signature extends BriviraRSASignature {

    public BriviraRSASHA256Signature()
    {
        // encodeHash wraps the digest in DigestInfo.
        super(Util.SHA256_TYPE);
    }
}
