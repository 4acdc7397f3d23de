package com.brivira.messagedigest;

public class BriviraSHA256MessageDigest extends BriviraMessageDigest {

    public BriviraSHA256MessageDigest() {
        // Algorithm id 3 for native calls; digest length 32 bytes.
        super(3, 32);
    }

}
