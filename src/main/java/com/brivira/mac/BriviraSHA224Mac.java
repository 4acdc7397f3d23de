package com.brivira.mac;

public class BriviraSHA224Mac extends BriviraMac {

    public BriviraSHA224Mac() {
        // Algorithm id 6 for native calls; MAC length 28 bytes.
        super(6, 28);
    }

}
