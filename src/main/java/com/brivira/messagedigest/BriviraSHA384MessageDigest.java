package com.brivira.messagedigest;

public class BriviraSHA384MessageDigest extends BriviraMessageDigest {

    public BriviraSHA384MessageDigest() {
        // Algorithm id 4 for native calls; digest length 48 bytes.
        super(4, 48);
    }

}
