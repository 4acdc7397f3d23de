package com.brivira.signature;

public class BriviraECDSASHA512Signature extends BriviraECDSASignature {

    public BriviraECDSASHA512Signature() {
        // Hash type 5, the id getHashInt assigns to SHA-512.
        super(5);
    }
}
