/*
 * Hashes input on the HSM while it stays small, and moves to a software digest once it grows too
 * large. Updates collect in a StreamBuffer. When an update would push past
 * MAX_SUPPORTED_DIGEST_LEN, the buffered bytes go into a SUN MessageDigest of the same algorithm
 * and the buffer is dropped. From then on, updates and the final digest go to that SUN instance
 * until engineReset restores an empty buffer. Subclasses only supply the algorithm code and the
 * digest length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.StreamBuffer;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * implements message digest for all algorithms supported by brivira HSM.
 */
abstract class BriviraMessageDigest extends MessageDigestSpi {
    private static final Logger logger = LogManager.getLogger(BriviraMessageDigest.class.getSimpleName());
    private StreamBuffer buffer;
    /**
     * If the input size is greater than {@link #MAX_SUPPORTED_DIGEST_LEN},
     * hashing continues in a Java hash instance from the SUN provider.
     */
    private static final int MAX_SUPPORTED_DIGEST_LEN = 16000;
    /**
     * Non-null only after the fallback. Once construction is done, exactly one of buffer and
     * sunDigest is in use.
     */
    private MessageDigest sunDigest;

    private int digestSize;
    private int algorithm;
    /**
     * Returns null after the switch to the SUN digest.
     */
    public BlockCipherBuffer getBuffer() {
        return buffer;
    }

    private int logId;

    public BriviraMessageDigest(int algorithm, int digestSize) {
        engineReset();
        setAlgorithm(algorithm);
        setDigestSize(digestSize);
    }

    protected void engineUpdate(byte input) {
        logger.traceEntry("LogId {} ", getLogId());
        // Sends the single byte through the array path, so the size limit and the fallback apply
        // to it too.
        engineUpdate(new byte[]{input}, 0, 1);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        logger.traceEntry("LogId {} ", getLogId());
        if ((offset + len) > input.length) {
            throw new IllegalArgumentException();
        }
        // The switch happens at most once per reset, because later updates find sunDigest set and
        // skip this block.
        if (sunDigest == null && buffer.getPaddedSize(len) > MAX_SUPPORTED_DIGEST_LEN) {
            try {
                String algo = Util.getMessageDigestName(getAlgorithm());
                if (algo == null) {
                    throw new RuntimeException("Could not get message digest name");
                }
                sunDigest = MessageDigest.getInstance(algo, "SUN");
                // Bytes already buffered are fed in first, so the SUN digest covers the whole
                // message in order.
                if (this.buffer.getSize() > 0) {
                    sunDigest.update(buffer.getOldestBytes());
                }
                // A null buffer tells engineDigest to use the SUN digest.
                buffer = null;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException(e);
            }
        }
        if (sunDigest != null) {
            sunDigest.update(input, offset, len);
        } else {
            if (buffer == null) {
                throw new RuntimeException("BUG: Both buffer and sunDigest are null");
            }
            buffer.update(input, offset, len);
        }
    }

    protected byte[] engineDigest() {
        logger.traceEntry("LogId {} ", getLogId());
        byte[] bytes = null;
        byte[] digest;
        if (buffer != null) {
            bytes = buffer.getOldestBytes();
            if (bytes == null) {
                // A digest taken with no input still hashes, as an empty message.
                bytes = new byte[0];
            }
            try {
                logger.trace("LogId {} DigestLength {}", getLogId(), engineGetDigestLength());
                digest = Util.generateHash(getAlgorithm(), bytes, engineGetDigestLength());
            } catch (CFM2Exception e) {
                logger.error("Failed to generate hash");
                throw new RuntimeException("exception in native code : " + e.getMessage(), e);
            }
        } else {
            if (sunDigest == null) {
                throw new RuntimeException("BUG: Both buffer and sunDigest are null");
            }
            // MessageDigest.digest resets the SUN instance, but buffer stays null, so further
            // updates keep going to it.
            digest = sunDigest.digest();
        }
        return digest;
    }

    protected int engineGetDigestLength() {
        return digestSize;
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see java.security.MessageDigestSpi#engineDigest(byte[], int, int)
	 */
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        logger.traceEntry("LogId {} offset {} Len {}", getLogId(), offset, len);
        // Checks happen before any hashing, so a rejected call leaves the input intact. For
        // example, with SHA-256, offset 0 and len 32 in a 32-byte array pass, while len 20 is
        // rejected.
        if (offset + len > buf.length) {
            throw new DigestException("input buffer is too short to hold the result");
        }
        if (len < engineGetDigestLength()) {
            throw new DigestException("input length is less than digest length");
        }
        final byte[] bytes = engineDigest();
        // This check guards the copy below, which writes exactly bytes.length bytes.
        if (bytes.length != engineGetDigestLength()) {
            throw new DigestException(String.format("BUG: Expected digest size of %d got %d", engineGetDigestLength(), bytes.length));
        }

        System.arraycopy(bytes, 0, buf, offset, bytes.length);
        return bytes.length;
    }

    @Override
    protected void engineReset() {
        setLogId(CryptoId.getId());
        buffer = new StreamBuffer();
        // Clearing sunDigest sends the next message back to HSM hashing.
        this.sunDigest = null;
    }


    protected void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    protected int getAlgorithm() {
        return algorithm;
    }

    protected void setDigestSize(int digestSize) {
        this.digestSize = digestSize;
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
