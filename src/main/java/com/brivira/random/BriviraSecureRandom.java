/*
 * Supplies random bytes from the native generator in Util. engineNextBytes checks the buffer
 * length against the subclass's getMaxSize, then fills the buffer in place, with the fips flag
 * from the constructor choosing the mode. Seeds come from the same path, and outside seeding is
 * refused.
 */
package com.brivira.random;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.SizeUtil;

import java.security.SecureRandomSpi;

public abstract class BriviraSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    abstract int getMaxSize();

    /**
     * Stays false when the public no-argument constructor is used.
     */
    private boolean fips;

    public BriviraSecureRandom() {
    }

    protected BriviraSecureRandom(boolean fips) {
        this.fips = fips;
    }

    @Override
    protected void engineNextBytes(byte[] bytes)
    {
        SizeUtil.checkInputSize(this.getClass().getName(), bytes.length, getMaxSize());
        try {
            Util.secureRandom(fips, bytes);
        } catch (CFM2Exception e) {
            throw new RuntimeException("exception in native code : " + e.getMessage(), e);
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int length)
    {
        byte[] output = new byte[length];
        engineNextBytes(output);
        return output;
    }

    @Override
    protected void engineSetSeed(byte[] seed)
    {
        throw new UnsupportedOperationException();
    }
}
