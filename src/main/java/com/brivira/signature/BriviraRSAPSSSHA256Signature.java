package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraRSAPSSSHA256Signature extends BriviraRSAPSSSignature{

    public BriviraRSAPSSSHA256Signature()
    {
        // The default salt length is the digest length.
        super(Util.SHA256_TYPE);
    }
}
