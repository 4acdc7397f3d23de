package com.brivira.signature;

public class BriviraRSAPSSSHA1Signature extends BriviraRSAPSSSignature {
    public BriviraRSAPSSSHA1Signature() {
        // Hash type 2 (SHA-1); the default salt length is its digest length.
        super(2);
    }
}
