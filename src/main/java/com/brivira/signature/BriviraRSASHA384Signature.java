package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSASHA384Signature extends BriviraRSASignature {

    public BriviraRSASHA384Signature() {
        // encodeHash wraps the digest in DigestInfo.
        super(Util.SHA384_TYPE);
    }

}
