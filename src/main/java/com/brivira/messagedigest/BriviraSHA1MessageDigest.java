/*
 * Fixes the shared digest engine to the SHA-1 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraSHA1MessageDigest extends BriviraMessageDigest {

    public BriviraSHA1MessageDigest() {
        // Digest length 20 bytes.
        super(Util.SHA1_TYPE, 20);
    }

}
