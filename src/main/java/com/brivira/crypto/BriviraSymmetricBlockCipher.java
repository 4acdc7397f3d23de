/*
 * Shared behaviour for block ciphers built on BriviraCipher. It pads or unpads data according to
 * the padding name and enforces an input limit of block size times block count. Each buffer runs
 * through the abstract processBlock. After every buffer, the output in encrypt mode, or the input
 * in any other mode, is handed to setNextIv. engineGetOutputSize reserves a full extra block when
 * padded encryption input ends exactly on a block boundary.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.Paddings;
import com.brivira.utils.SizeUtil;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all symmetric block ciphers used.
 *
 */
public abstract class BriviraSymmetricBlockCipher extends BriviraCipher {
    /**
     * Static and shared by every instance and subclass; its name is the one given here, not taken
     * from the class.
     */
    final static Logger logger = LogManager.getLogger("BriviraSymmetricCipher");

    @Override
    protected byte[] unpadBytes(byte[] padded) throws BadPaddingException {
        // Length before unpadding, so the trace reports how many bytes were stripped, e.g. 32 in
        // and 29 out logs 3.
        int size = padded.length;
        byte[] out = padded;

        // Padding names compare case-insensitively; for any name other than PKCS5Padding the same
        // array comes back unchanged.
        if (getPadding().equalsIgnoreCase("pkcs5padding")) {
            out = Paddings.unpadPKCS5(out, getBlockSize());
        }

        logger.traceEntry("{} Unpadded {} bytes", getAlgorithm(), size - out.length);
        return out;
    }

    @Override
    protected byte[] padBytes(byte[] unpadded) throws IllegalBlockSizeException {
        byte[] out = unpadded;
        // Upper bound on input, e.g. a 16-byte block and 4 blocks allow 64 bytes.
        int maxInputSize = getBlockSize() * getMaxBlocks();

        if (getPadding().equalsIgnoreCase("nopadding")) {
            SizeUtil.checkInputSize(getClass().getName(), out.length, maxInputSize);
            // NoPadding needs whole blocks: 20 bytes with a 16-byte block leaves 4 and is
            // rejected, while 0 or 32 bytes pass.
            if (out.length % getBlockSize() != 0) {
                throw new IllegalBlockSizeException(
                        MessageUtil.getError("BAD_INPUT_PADDING",
                                getAlgorithm() + "/" + getMode() + "/" + getPadding(),
                                getBlockSize()));
            }
        }

        if (getPadding().equalsIgnoreCase("pkcs5padding")) {
            // The limit applies to the unpadded length, before padding adds up to one more block.
            SizeUtil.checkInputSize(getClass().getName(), out.length, maxInputSize);
            out = Paddings.padPKCS5(out, getBlockSize());
        }

        // Any other padding name returns the input untouched and unchecked.
        return out;
    }

    abstract protected void processBlock(int opmode, byte[] input, byte[] output, byte[] curIv, SecretKey key)
            throws CFM2Exception;

    /**
     * Does nothing here; a subclass can override it to keep the value as the IV for the next
     * processBytes call.
     */
    protected void setNextIv(byte[] nextIv) {
    }

    @Override
    protected byte[] processBytes(byte[] buf, boolean isFinal) throws CFM2Exception, BadPaddingException {
        // Output is sized to the input, so processBlock must write exactly as many bytes as it
        // reads.
        byte[] output = new byte[buf.length];
        byte[] curIv = getCurrentIv();

        processBlock(getOpmode(), buf, output, curIv, (SecretKey) getKey());

        // Set IV for next buffer
        setNextIv(getOpmode() == Cipher.ENCRYPT_MODE ? output : buf);

        return output;
    }

    /**
     * Constructor for symmetric block ciphers.
     */
    public BriviraSymmetricBlockCipher(String algo, String mode, String pad,
                                      String[] pads, String[] modes, int[] opmodes, Class<?>[] specClasses,
                                      int blockSize, int maxBlocks) {
        super(algo, mode, pad, pads, modes, opmodes, specClasses, blockSize, maxBlocks);
    }

    /**
     * Constructor for symmetric block ciphers, with two additional sizes passed to the base cipher.
     */
    public BriviraSymmetricBlockCipher(String algo, String mode, String pad,
                                      String[] pads, String[] modes, int[] opmodes, Class<?>[] specClasses,
                                      int blockSize,
                                      int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
        super(algo, mode, pad, pads, modes, opmodes, specClasses, blockSize, maxBlocks, aadBlockSize,
                aadMaxBlocks);
    }

    /**
     * Return the expected output size. Encrypted data must be padded to block size.
     *
     * @param inlen - length of input
     * @return the expected size of the output
     */
    @Override
    protected int engineGetOutputSize(int inlen) {
        int extraSize = 0;

        // Without padding no block is added; the size comes straight from the buffer.
        if (getPadding().equalsIgnoreCase("nopadding")) {
            return getBuffer().getPaddedSize(inlen);
        }

        // For encryption or wrapping with padding, input that fills whole blocks gets a full extra
        // block: with 16-byte blocks, 4 buffered bytes plus 12 new make 16, so 16 more are added.
        if ((getOpmode() == Cipher.ENCRYPT_MODE || getOpmode() == Cipher.WRAP_MODE)
                && ((inlen + getBuffer().getSize()) % getBlockSize()) == 0) {
            extraSize = getBlockSize();
        }

        return getBuffer().getPaddedSize(inlen) + extraSize;
    }
}
