/*
 * Fixes the shared HSM MAC engine to the SHA-1 algorithm code.
 */
package com.brivira.mac;

import com.brivira.cfm2.Util;

public class BriviraSHA1Mac extends BriviraMac {

    public BriviraSHA1Mac() {
        // MAC length 20 bytes.
        super(Util.SHA1_TYPE, 20);
    }

}
