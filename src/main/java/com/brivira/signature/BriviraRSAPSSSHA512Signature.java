package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSAPSSSHA512Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA512Signature() {
        // The default salt length is the digest length.
        super(Util.SHA512_TYPE);
    }

}
