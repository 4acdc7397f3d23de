/*
 * Implements RSA signatures over native key handles. encodeHash wraps a digest in a DER DigestInfo
 * carrying the hash type's OID. sign has the native rsaSign write a modulus-length signature.
 * verify recovers the signed data with rsaVerify and compares it byte for byte with the expected
 * message, and getKey insists the key is a BriviraRSAKey.
 */
package com.brivira.signature;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.SizeUtil;

import java.security.SignatureException;
import java.util.Arrays;

abstract class BriviraRSASignature extends BriviraSignature {

    private int logId;

    /**
     * Calls the superclass without a hash type; subclasses with no explicit constructor, such as
     * the no-hash RSA signature, reach it implicitly.
     */
    protected BriviraRSASignature()
    {
        super(BriviraRSAPrivateKey.class, BriviraRSAPublicKey.class);
    }

    protected BriviraRSASignature(int hashType)
    {
        super(hashType, BriviraRSAPrivateKey.class, BriviraRSAPublicKey.class);
    }

    @Override
    protected byte[] sign(byte[] message) throws SignatureException {
        byte[] output;
        BriviraRSAKey key = getKey();
        int blockSize = SizeUtil.roundup(key.getModulus().bitLength(), 8) / 8;
        output = new byte[blockSize];
        try {
            Cryptography.rsaSign(key.getHandle(), blockSize, message, output);
        } catch (CFM2Exception cfm2e){
            throw new SignatureException(cfm2e);
        }
        return output;
    }

    @Override
    protected boolean verify(byte[] message, byte[] signature) throws SignatureException {
        BriviraRSAKey key = getKey();
        int blockSize = SizeUtil.roundup(key.getModulus().bitLength(), 8) / 8;
        byte[] output = new byte[blockSize];
        // The one-element array lets the native call report how many bytes it wrote; it starts at
        // the buffer size.
        int[] outputLenData = new int[1];
        outputLenData[0] = output.length;
        try {
            Cryptography.rsaVerify(key.getHandle(), blockSize, signature, output, outputLenData);
            // Recovered data longer than the expected message cannot match, so verification fails
            // early with a warning.
            if(outputLenData[0] > message.length){
                logger.warn("Failed to verify signature input was {} bytes but got out {} bytes of output",message.length,outputLenData[0]);
                return false;
            }

            // Example: with a 2048-bit key and a 51-byte SHA-256 DigestInfo, output is 256 bytes,
            // and only its first outputLenData[0] bytes (51 on a match) are compared.
            return Arrays.equals(Arrays.copyOfRange(output, 0, outputLenData[0]), message);
        } catch (CFM2Exception e) {
            // A failed verification is reported as a mismatch (false); other native errors are thrown.
            if (e.getStatus() == RET_SIGNATURE_VERIFICATION_FAILED)
                return false;
            else
                throw new SignatureException(e);
        }
    }

    @Override
    protected byte[] encodeHash(byte[] hash)
    {
        byte[] oid = Util.getMessageDigestOID(hashType);
        // Builds SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING digest }.
        byte[] digestInfo = Encoder.encodeSequence(
                Encoder.encodeSequence(
                        Encoder.encodeOid(oid),
                        Encoder.encodeNull()
                ),
                Encoder.encodeOctectString(hash)
        );
        return digestInfo;
    }

    @Override
    protected BriviraRSAKey getKey()
    {
        // briviraKey comes from the base class; any other key type fails with a RuntimeException
        // here instead of a ClassCastException.
        if (!(briviraKey instanceof BriviraRSAKey)) throw new RuntimeException("BUG: Got a wrong key type for RSA Signature");
        return (BriviraRSAKey)briviraKey;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }
}
