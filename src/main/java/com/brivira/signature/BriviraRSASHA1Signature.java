package com.brivira.signature;

public class BriviraRSASHA1Signature extends BriviraRSASignature {
    public BriviraRSASHA1Signature() {
        // Hash type 2 (SHA-1); encodeHash wraps the digest in DigestInfo.
        super(2);
    }
}
