package com.brivira.signature;

public class BriviraECDSASHA1Signature extends BriviraECDSASignature {

    public BriviraECDSASHA1Signature() {
        // Hash type 2, the id getHashInt assigns to SHA-1.
        super(2);
    }
}
