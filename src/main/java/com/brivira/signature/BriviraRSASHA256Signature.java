package com.brivira.signature;

public class BriviraRSASHA256Signature extends BriviraRSASignature {

    public BriviraRSASHA256Signature()
    {
        // Hash type 3 (SHA-256); encodeHash wraps the digest in DigestInfo.
        super(3);
    }
}
