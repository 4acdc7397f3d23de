package com.brivira.signature;

public class BriviraRSAPSSSHA256Signature extends BriviraRSAPSSSignature{

    public BriviraRSAPSSSHA256Signature()
    {
        // Hash type 3 (SHA-256); the default salt length is its digest length.
        super(3);
    }
}
