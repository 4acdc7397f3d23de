package com.brivira.signature;

public class BriviraECDSASHA384Signature extends BriviraECDSASignature {

    public BriviraECDSASHA384Signature() {
        // Hash type 4, the id getHashInt assigns to SHA-384.
        super(4);
    }

}
