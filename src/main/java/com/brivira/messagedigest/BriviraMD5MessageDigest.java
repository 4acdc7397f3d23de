/*
 * Fixes the shared digest engine to the MD5 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraMD5MessageDigest extends BriviraMessageDigest {

    public BriviraMD5MessageDigest() {
        // Digest length 16 bytes.
        super(Util.MD5_TYPE, 16);
    }

}
