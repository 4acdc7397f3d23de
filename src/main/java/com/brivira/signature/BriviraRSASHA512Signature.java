package com.brivira.signature;

public class BriviraRSASHA512Signature extends BriviraRSASignature {

    public BriviraRSASHA512Signature() {
        // Hash type 5 (SHA-512); encodeHash wraps the digest in DigestInfo.
        super(5);
    }

}
