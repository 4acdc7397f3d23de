package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSAPSSSHA224Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA224Signature() {
        // The default salt length is the digest length.
        super(Util.SHA224_TYPE);
    }
}
