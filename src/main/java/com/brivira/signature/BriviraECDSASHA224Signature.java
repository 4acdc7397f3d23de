package com.brivira.signature;

public class BriviraECDSASHA224Signature extends BriviraECDSASignature {

    public BriviraECDSASHA224Signature() {
        // Hash type 6, the id getHashInt assigns to SHA-224.
        super(6);
    }
}
