/*
 * Fixes the shared HSM MAC engine to the SHA-512 algorithm code.
 */
package com.brivira.mac;

import com.brivira.cfm2.Util;

public class BriviraSHA512Mac extends BriviraMac {

    public BriviraSHA512Mac() {
        // MAC length 64 bytes.
        super(Util.SHA512_TYPE, 64);
    }

}
