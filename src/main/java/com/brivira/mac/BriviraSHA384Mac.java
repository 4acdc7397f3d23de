/*
 * Fixes the shared HSM MAC engine to the SHA-384 algorithm code.
 */
package com.brivira.mac;

import com.brivira.cfm2.Util;

public class BriviraSHA384Mac extends BriviraMac {

    public BriviraSHA384Mac() {
        // MAC length 48 bytes.
        super(Util.SHA384_TYPE, 48);
    }

}
