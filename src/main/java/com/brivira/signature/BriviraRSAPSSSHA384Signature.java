package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSAPSSSHA384Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA384Signature() {
        // The default salt length is the digest length.
        super(Util.SHA384_TYPE);
    }

}
