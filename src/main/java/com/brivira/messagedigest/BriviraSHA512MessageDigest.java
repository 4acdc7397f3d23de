package com.brivira.messagedigest;

public class BriviraSHA512MessageDigest extends BriviraMessageDigest {

    public BriviraSHA512MessageDigest() {
        // Algorithm id 5 for native calls; digest length 64 bytes.
        super(5, 64);
    }

}
