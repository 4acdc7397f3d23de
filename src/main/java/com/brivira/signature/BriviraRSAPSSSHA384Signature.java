package com.brivira.signature;

public class BriviraRSAPSSSHA384Signature extends BriviraRSAPSSSignature {

    public BriviraRSAPSSSHA384Signature() {
        // Hash type 4 (SHA-384); the default salt length is its digest length.
        super(4);
    }

}
