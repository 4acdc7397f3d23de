/*
 * Computes a MAC on the HSM through the JCA MacSpi contract. engineInit turns the key into an HSM
 * handle, engineUpdate appends input to a StreamBuffer, and engineDoFinal sends all buffered
 * bytes, the handle, the algorithm code and the MAC length to Util.generateHmac in one call.
 * Subclasses only fix the algorithm code and MAC length. engineInit must run before engineDoFinal
 * so that key_handle is set.
 */
package com.brivira.mac;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.CryptoId;
import com.brivira.utils.SizeUtil;
import com.brivira.utils.StreamBuffer;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * implements mac for all algorithms supported by Brivira HSM.
 */
public class BriviraMac extends MacSpi {
    private static final Logger logger = LogManager.getLogger(BriviraMac.class.getSimpleName());

    /**
     * Upper bound on the bytes one MAC may cover. It is checked against the padded size on each
     * array update and against the buffered length in engineDoFinal, so 16000 buffered bytes pass
     * and 16001 fail.
     */
    public static final int MAX_SUPPORTED_HMAC_LEN = 16000;

    private StreamBuffer buffer;
    private int algorithm;
    private int macSize;

    /**
     * Set by engineInit and not touched by engineReset, so one init serves many MAC computations.
     */
    private long key_handle;

    private int logId;

    public BriviraMac(int algorithm, int macSize) {
        // Reset runs first so that buffer and logId exist before any update.
        engineReset();
        setAlgorithm(algorithm);
        this.macSize = macSize;
    }

    protected byte[] engineDoFinal() {
        logger.traceEntry("LogId {} ", getLogId());
        byte[] bytes = buffer.getOldestBytes();
        try {
            // A null result from the buffer skips the size check and is passed to generateHmac as
            // is.
            if (bytes != null) {
                int len = bytes.length;
                SizeUtil.checkInputSize(this.getClass().getName(), len, MAX_SUPPORTED_HMAC_LEN);
            }

            return Util.generateHmac(getAlgorithm(), key_handle, bytes, engineGetMacLength());
        }catch (CFM2Exception e) {
            logger.catching(e);
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    protected int engineGetMacLength() {
        return macSize;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (params != null) {
            throw new InvalidAlgorithmParameterException("unknown parameter type.");
        }
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("Secret key expected");
        }

        engineReset();
        logger.traceEntry("LogId {} ", getLogId());

        // A key from another provider is imported into the HSM first, and the import result is
        // cast to BriviraKey to get its handle.
        if (!(key instanceof BriviraKey)) {
            logger.info("LogId {} Provided key is not a Brivira Key.. Attempting Import", getLogId());
            key_handle = ((BriviraKey) ImportKey.implicitImportKey(key, null)).getHandle();
        } else {
            key_handle = ((BriviraKey) key).getHandle();
        }
    }

    @Override
    protected void engineReset() {
        setLogId(CryptoId.getId());
        buffer = new StreamBuffer();
    }


    protected void engineUpdate(byte input) {
        logger.traceEntry("LogId {} ", getLogId());
        buffer.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        try {
            logger.traceEntry("LogId {} offset {}} len {}", getLogId(), offset, len);
            // The limit is checked before anything is appended, so a rejected update leaves the
            // buffer as it was.
            SizeUtil.checkInputSize(this.getClass().getName(), buffer.getPaddedSize(len), MAX_SUPPORTED_HMAC_LEN);
            buffer.update(input, offset, len);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }


    protected void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    protected int getAlgorithm() {
        return algorithm;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
