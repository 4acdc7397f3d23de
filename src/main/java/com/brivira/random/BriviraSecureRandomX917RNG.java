/*
 * Requests the non-FIPS generator mode (fips false) and limits each engineNextBytes call to 16000
 * bytes.
 */
package com.brivira.random;

public class BriviraSecureRandomX917RNG extends BriviraSecureRandom {

    private static final long serialVersionUID = 1L;

    private static final int MAX_SUPPORTED_MSG_LEN = 16000;

    @Override
    int getMaxSize() {
        return MAX_SUPPORTED_MSG_LEN;
    }

    public BriviraSecureRandomX917RNG() {
        super(false);
    }
}
