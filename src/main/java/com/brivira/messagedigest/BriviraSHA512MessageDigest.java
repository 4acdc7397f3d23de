/*
 * Fixes the shared digest engine to the SHA-512 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraSHA512MessageDigest extends BriviraMessageDigest {

    public BriviraSHA512MessageDigest() {
        // Digest length 64 bytes.
        super(Util.SHA512_TYPE, 64);
    }

}
