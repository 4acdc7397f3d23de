package com.brivira.signature;

public class BriviraRSAPSSSHA512Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA512Signature() {
        // Hash type 5 (SHA-512); the default salt length is its digest length.
        super(5);
    }

}
