package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSAPSSSHA1Signature extends BriviraRSAPSSSignature {
    public BriviraRSAPSSSHA1Signature() {
        // The default salt length is the digest length.
        super(Util.SHA1_TYPE);
    }
}
