package com.brivira.mac;

public class BriviraSHA384Mac extends BriviraMac {

    public BriviraSHA384Mac() {
        // Algorithm id 4 for native calls; MAC length 48 bytes.
        super(4, 48);
    }

}
