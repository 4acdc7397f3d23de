package com.brivira.signature;

public class BriviraECDSASHA256Signature extends BriviraECDSASignature {

    public BriviraECDSASHA256Signature()
    {
        // Hash type 3, the id getHashInt assigns to SHA-256.
        super(3);
    }
}
