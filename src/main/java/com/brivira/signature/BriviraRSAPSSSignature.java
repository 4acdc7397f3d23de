/*
 * Adds RSA-PSS on top of the RSA base. sign and verify pass the hash type, the modulus length in
 * bytes and the salt length to the native Signatures PSS calls, and encodeHash leaves the digest
 * unwrapped. The salt starts at the digest length of the constructor's hash type. Before any
 * update, engineSetParameter can replace both salt and hash type from a PSSParameterSpec once
 * MGF1, digest name, salt range, trailer field and MGF1 digest all pass; it then calls
 * initOperation.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

abstract class BriviraRSAPSSSignature extends BriviraRSASignature {

    private static final int MAX_SUPPORTED_MSG_LEN = 16000; /* bytes */

    private static final int DEFAULT_TRAILER_FIELD = 1;

    /**
     * Salt length in bytes handed to the native PSS calls; the constructor sets it to the hash
     * length, e.g. 32 for SHA-256.
     */
    private int saltLen;

    protected BriviraRSAPSSSignature(int hashType) {
        super(hashType);
        saltLen = Util.getHashLen(hashType);
    }


    /**
     * Digest names accepted in a PSSParameterSpec, compared without regard to case; getHashInt
     * maps each exact spelling here to a hash type.
     */
    private static final String[] SUPPORTED_HASHS = {"SHA-1", "SHA-224", "SHA-256",
            "SHA-384", "SHA-512"};

    /**
     * Native status that verify reports as a non-matching signature (false) rather than an
     * exception.
     */
    static final int ERR_BAD_PKCS_DATA = 0x1b;

    @Override
    protected int getMaxInputSize() {
        return MAX_SUPPORTED_MSG_LEN;
    }

    @Override
    protected byte[] encodeHash(byte[] hash)
    {
        return hash;
    }

    @Override
    protected byte[] sign(byte[] message) throws SignatureException {
        byte[] output;
        BriviraRSAKey key = getKey();
        // Modulus length rounded up to whole bytes, e.g. a 2047-bit modulus gives 256; the
        // signature buffer has exactly this length.
        int blockSize = SizeUtil.roundup(key.getModulus().bitLength(), 8) / 8 ;

        // Rejects a salt exactly as long as the modulus in bytes; other salt sizes are left to the
        // native call.
        if ((blockSize - saltLen) == 0){
            throw new SignatureException("SaltLen should be Less than Modulus size");
        }
        output = new byte[blockSize];
        try{
            Signatures.rsaSignPSS(key, hashType, blockSize, message, output, saltLen);
        } catch (CFM2Exception cfm2e) {
            throw new SignatureException(cfm2e);
        }
        return output;
    }

    @Override
    protected boolean verify(byte[] message, byte[] signature) throws SignatureException {
        BriviraRSAKey key = getKey();
        int blockSize = SizeUtil.roundup(key.getModulus().bitLength(), 8) / 8 ;
        try{
            return Signatures.rsaVerifyPSS(key, hashType, blockSize, message, signature, saltLen);
        } catch (CFM2Exception cfm2e) {
            // Only ERR_BAD_PKCS_DATA counts as a failed match; any other native status is thrown.
            if(cfm2e.getStatus() == ERR_BAD_PKCS_DATA){
                return false;
            }else{
                throw new SignatureException(cfm2e);
            }
        }
    }

    /**
     * Case-insensitive check against SUPPORTED_HASHS, used to reject unknown digest names before
     * they are mapped.
     */
    private boolean isValidDigestAlgoName(String digestName){
        for(String name : SUPPORTED_HASHS){
            if(name.equalsIgnoreCase(digestName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match. The 0 default is never reached from engineSetParameter, because
     * getHashIntFromString passes only spellings taken from SUPPORTED_HASHS after
     * isValidDigestAlgoName has accepted the name.
     */
    private int getHashInt(String digestName){
        switch(digestName){
            case "SHA-1":
                return Util.SHA1_TYPE;
            case "SHA-224":
                return Util.SHA224_TYPE;
            case "SHA-256":
                return Util.SHA256_TYPE;
            case "SHA-384":
                return Util.SHA384_TYPE;
            case "SHA-512":
                return Util.SHA512_TYPE;
            default:
                return 0;
        }
    }

    /**
     * The name match ignores case, but getHashInt is given the spelling stored in SUPPORTED_HASHS,
     * so "sha-256" still maps to SHA256_TYPE.
     */
    private int getHashIntFromString(String name){
        for(String digestName : SUPPORTED_HASHS){
            if(digestName.equalsIgnoreCase(name)){
                return getHashInt(digestName);
            }
        }
        return 0;
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // updateNotCalled belongs to the base class; once data has been fed in, the parameters can
        // no longer change.
        if(!updateNotCalled){
            throw new InvalidAlgorithmParameterException("setParameter cannot be called after update");
        }
        // A null spec keeps the current salt length and hash type.
        if(null == params ){
            return;
        } else if(!(params instanceof PSSParameterSpec)){
                throw new InvalidAlgorithmParameterException("Non PSSParameterSpec is not accepted");
        } else {
            PSSParameterSpec pssSpec = (PSSParameterSpec) params;
            // Only MGF1 is accepted, in any letter case; a null MGF name is rejected as well.
            if(pssSpec.getMGFAlgorithm() == null || !"MGF1".equalsIgnoreCase(pssSpec.getMGFAlgorithm())){
                throw new InvalidAlgorithmParameterException("MGF algorithm should be MGF1");
            } else {
                String digestAlgo = pssSpec.getDigestAlgorithm();
                int hashId = 0;
                if(digestAlgo == null || !isValidDigestAlgoName(digestAlgo)){
                    throw new InvalidAlgorithmParameterException("Invalid Digest name");
                }else hashId = getHashIntFromString(digestAlgo);
                // Example: SHA-256 has a 32-byte hash, so salt lengths 0 to 32 pass and 33 is
                // rejected.
                int saltLength = pssSpec.getSaltLength();
                // keySize is in bits, rounded up to a multiple of 8, so only a modulus of 1017 to
                // 1024 bits matches the 1024 check below.
                int keySize = SizeUtil.roundup(getKey().getModulus().bitLength(), 8);
                int hashLen = Util.getHashLen(hashId);
                if (saltLength < 0 || saltLength > hashLen) {

                    throw new InvalidAlgorithmParameterException(
                            "Salt length : " + saltLength + " is invalid for  " + Util.getMessageDigestName(hashId));
                }
                // With SHA-512 and a 1024-bit key, the salt is capped at 64 - 2 = 62 bytes.
                if (keySize == 1024 && hashId == Util.SHA512_TYPE) {
                    if (saltLength > hashLen - 2) {
                        throw new InvalidAlgorithmParameterException(
                                "For KeySize 1024, and SHA-512 hash salt length shoulld be less than or equal to 62");
                    }
                }
                int trailerField = pssSpec.getTrailerField();
                // The trailer field must equal 1.
                if (trailerField != DEFAULT_TRAILER_FIELD) {
                    throw new InvalidAlgorithmParameterException("Invalid trailer field passed " + trailerField);
                }
                AlgorithmParameterSpec mgf1params = pssSpec.getMGFParameters();
                // A null MGF parameter spec also fails this instanceof test.
                if (!(mgf1params instanceof MGF1ParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("Inappropriate mgf parameters; non-null MGF1ParameterSpec only");
                } else {
                    // Compared without case, so SHA-256 in the PSS spec matches sha-256 in the
                    // MGF1 spec.
                    if (!digestAlgo.equalsIgnoreCase(((MGF1ParameterSpec) mgf1params).getDigestAlgorithm())) {
                        throw new InvalidAlgorithmParameterException("MGF1ParameterSpec's digest should be same as the digest in the PSSParameterSpec");
                    }
                }
                // Now we are ok with the parameters
                this.saltLen = saltLength;
                // Both fields change only after every check has passed, so a rejected spec leaves
                // the previous salt length and hash type in place.
                this.hashType = hashId;
                initOperation();
            }
        }
    }


}
