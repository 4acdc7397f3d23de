/*
 * Signs and verifies with ECDSA through the native Signatures calls. The digest is passed
 * unencoded, after adjustDataBuffer fits it to the key's curve prime length. On verify, a mismatch
 * status becomes false, and other failures become SignatureException.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;

import java.security.SignatureException;

class BriviraECDSASignature extends BriviraSignature {

    protected BriviraECDSASignature(int hashType)
    {
        super(hashType, BriviraECPrivateKey.class, BriviraECPublicKey.class);
    }

    /**
     * ECDSA works on the bare digest, so no DigestInfo wrapping happens here.
     */
    @Override
    protected byte[] encodeHash(byte[] hash) {
        return hash;
    }

    // Truncates or left-pads with zeros to the curve prime size.
    protected byte[] adjustDataBuffer(byte[] data) throws SignatureException {
        BriviraECKey key = (BriviraECKey) getKey();
        int size = key.getCurvePrimeBytes();
        // Example: a 32-byte digest with a 48-byte curve prime gets 16 leading zero bytes. A
        // 64-byte digest with a 32-byte prime keeps its first 32 bytes.
        if (data.length != size) {
            byte[] out = new byte[size];
            if (data.length > size) {
                System.arraycopy(data, 0, out, 0, size);
            } else {
                System.arraycopy(data, 0, out, size - data.length, data.length);
            }
            data = out;
        }
        return data;
    }

    @Override
    protected boolean verify(byte[] message, byte[] signatureBytes) throws SignatureException {
        try {
            return Signatures.ecdsaVerify(getKey(), adjustDataBuffer(message), signatureBytes);
        } catch (CFM2Exception e) {
            // A signature mismatch is reported as false; any other native error is thrown.
            if (e.getStatus() == ERR_SIGNATURE_MISMATCH) {
                return false;
            } else
                throw new SignatureException(e);
        } catch (Throwable e) {
            // Non-native failures are wrapped too, such as the cast in adjustDataBuffer failing on
            // a key that is not a BriviraECKey.
            throw new SignatureException(e);
        }
    }

    @Override
    protected byte[] sign(byte[] message) throws SignatureException {
        try {
            return Signatures.ecdsaSign(getKey(), adjustDataBuffer(message));
        } catch (CFM2Exception e) {
            throw new SignatureException(e);
        }
    }
}
