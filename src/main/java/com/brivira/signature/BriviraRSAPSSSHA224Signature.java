package com.brivira.signature;

public class BriviraRSAPSSSHA224Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA224Signature() {
        // Hash type 6 (SHA-224); the default salt length is its digest length.
        super(6);
    }
}
