/*
 * Wraps native HSM signing and verification for RSA with a caller-chosen mechanism, RSA-PSS and
 * ECDSA. Each public method first checks its arguments in Java, then gets the shared LoginManager
 * through getInstanceWithLogin, which logs in from the looked-up credentials when no session
 * exists yet. It then passes that session id and the key handle to a native method and hands the
 * status code to Util.handleCfm2Failure. The methods are static and keep no state, since the
 * session lives in LoginManager. For ECDSA the class converts between the HSM's raw fixed-width r
 * and s and an ASN.1 sequence, and parseEcdsaSignature runs the Java-side checks before any verify
 * reaches the hardware.
 */
package com.brivira.cfm2;

import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.IntegerTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Signatures {

    private static Logger logger = LogManager.getLogger( "Signatures" );

    @Deprecated
    public static int rsaSign( int mech, byte[] input, BriviraKey privkey, /* inout */ byte[] output, /* inout */ int[] output_size ) throws CFM2Exception
    {        
        // output_size is in/out, so its first slot must match the buffer's real capacity; a
        // 256-byte array needs output_size[0] == 256. The check runs before login, so a mismatch
        // never opens a session.
        if ( output.length != output_size[0] ) {
            throw new IllegalArgumentException("mismatch between output and output_size params");
        }
        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        // The native call writes the signature into output and can rewrite output_size[0]. retcode
        // is returned only after Util.handleCfm2Failure has seen it.
        int retcode = rsaSign(lm.getSessionid(), mech, input, privkey.getHandle(), output, output_size);
        Util.handleCfm2Failure(lm, retcode, "rsaSign");
        
        return retcode;
    }
    
    /**
     * keyHandle is the BriviraKey's HSM handle, and sessionid is the one taken from LoginManager.
     */
    private static native int rsaSign(int sessionid, int mech, byte[] input, long keyHandle, /* inout */ byte[] output, /* inout */ int[] output_size);
    
    @Deprecated
    public static int rsaVerify( int mech, byte[] input, byte[] signature, BriviraKey pubkey) throws CFM2Exception
    {        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        int retcode = rsaVerify(lm.getSessionid(), mech, input, signature, pubkey.getHandle());
        Util.handleCfm2Failure(lm, retcode, "rsaVerify");
        
        return retcode;
    }
    
    private static native int rsaVerify(int sessionid, int mech, byte[] input, byte[] signature, long keyHandle);
    
    private static void checkSignatureLen( int modulus_len, int signature_len ) {
        // The PSS signature buffer must be exactly one modulus long; a 2048-bit key means
        // modulus_len 256 and a 256-byte signature array.
        if ( modulus_len != signature_len ) {
            throw new IllegalArgumentException("modulus length and expected "
                                               + "signature size should be the same");
        }
    }
    
    @Deprecated
    public static int rsaSignPSS(BriviraKey key, int hashType,
                                 int modulus_len, byte[] input,byte[] signature,
                                 int saltSize) throws CFM2Exception
    {
        // The hash length and modulus checks come before getInstanceWithLogin, so bad arguments
        // fail without touching the HSM.
        Util.checkHash(hashType,input.length);
        
        checkSignatureLen(modulus_len,signature.length);
        
        // The caller picks saltSize here, unlike the overload below, which derives it from the
        // hash length.
        LoginManager lm = LoginManager.getInstanceWithLogin();

        int retcode = rsaSignPSS(lm.getSessionid(),key.getHandle(),hashType,modulus_len,input,signature,saltSize);
        Util.handleCfm2Failure(lm, retcode, "rsaSignPSS");

        return retcode;
    }
    
    @Deprecated
    public static int rsaSignPSS(BriviraKey key, int hashType,
                                 int modulus_len, byte[] input,  byte[] signature)
            throws CFM2Exception
    {
        Util.checkHash( hashType, input.length );
        
        checkSignatureLen( modulus_len, signature.length );
        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        int saltSize = 0;
        // modulus_len is in bytes, so 128 bytes times 8 gives the 1024-bit case; for a 64-byte
        // SHA-512 hash the salt is then 62 bytes.
        if (( (modulus_len * 8) == 1024) && (hashType == Util.SHA512_TYPE))
        {
            saltSize = input.length - 2;
            // With a 1024 bit key and SHA-512 the salt is
            // two bytes shorter than the hash.
        }
        else
        {
            // In every other case the salt is as long as the hash input; a 2048-bit key with a
            // 32-byte SHA-256 hash gives saltSize 32.
            saltSize = input.length;
        }
        
        int retcode = rsaSignPSS( lm.getSessionid(), key.getHandle(), hashType,
            modulus_len, input, signature, saltSize );
        Util.handleCfm2Failure( lm, retcode, "rsaSignPSS" );
        
        return retcode;
    }

    private static native int rsaSignPSS(int sessionid, long keyHandle, int hashType,
                                 int modulus_len, byte[] input,  byte[] signature, int saltSize);

    @Deprecated
    public static boolean rsaVerifyPSS(BriviraKey key, int hashType,
                                       int modulus_len, byte[] input, byte[] signature,
                                       int saltSize) throws CFM2Exception
    {
        // Scratch buffer one modulus long, passed to the native verify; the Java side does not
        // read it afterwards.
        byte[] result = new byte[modulus_len];
        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        // signature.length is passed as a separate argument, so the native side gets the signature
        // size apart from modulus_len.
        int retcode = rsaVerifyPSS( lm.getSessionid(), key.getHandle(),
                        hashType, modulus_len, input, signature, result, saltSize, signature.length );
        Util.handleCfm2Failure( lm,	retcode, "rsaVerifyPss" );
        
        // The value returned does not depend on retcode: the method returns true whenever
        // Util.handleCfm2Failure returns without throwing.
        return true;
    }
    
    @Deprecated
    public static boolean rsaVerifyPSS(BriviraKey key, int hashType,
                                       int modulus_len, byte[] input, byte[] signature) throws CFM2Exception
    {
        byte[] result = new byte[modulus_len];
        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        int saltSize = 0;
        // Same salt rule as the non-salt rsaSignPSS, so a signature made by that overload verifies
        // here with the same key size and hash type.
        if (( (modulus_len * 8) == 1024) && (hashType == Util.SHA512_TYPE)) {
            saltSize = input.length - 2;
            // With a 1024 bit key and SHA-512 the salt is
            // two bytes shorter than the hash.
        }
        else
        {
            saltSize = input.length;
        }
        
        int retcode = rsaVerifyPSS( lm.getSessionid(), key.getHandle(), hashType,
            modulus_len, input, signature, result, saltSize, signature.length );
        Util.handleCfm2Failure( lm, retcode, "rsaVerifyPss" );
        
        return true;
    }

    private static native int rsaVerifyPSS(int sessionid, long keyHandle, int hashType,
                                           int modulus_len, byte[] input,  byte[] signature, byte[] result, int saltSize, int signature_length);


    /* The HSM produces ECDSA signatures as the raw big-endian integers r and s,
     * each as long as the curve prime. ecdsaSign passes random bytes from the
     * X9-17-RNG to the HSM, takes the raw r and s values and returns them as an
     * ASN.1 sequence of two positive integers.
     *
     * The parseEcdsaSignature operation does nothing except basic sane parsing
     * for checking that it couldn't possibly be a signature for the given key.
     * That means it makes sure elements are IntegerTag elements and enforces
     * that 0 < r < order and 0 < s < order.
     */

    @Deprecated
    public static byte[] ecdsaSign( Key signingKey, byte[] stuffToSign ) throws CFM2Exception {
        BriviraECPrivateKey signKey = null;
        SecureRandom rng;
        byte[] rResult;
        byte[] sResult;
        byte[] randomBytes;

        // Only the Brivira EC private key type carries the handle and curve data the native call
        // needs; any other Key gives a RuntimeException.
        if ( signingKey instanceof BriviraECPrivateKey ) {
            signKey = (BriviraECPrivateKey) signingKey;
        } else {
            throw new RuntimeException( "BUG: Wrong Keytype passed to ecdsaSign" );
        }
        // Every buffer is sized by the curve prime; for a 32-byte prime, r, s and the random input
        // are each 32 bytes.
        int bytes = signKey.getCurvePrimeBytes();

        /* allocate output buffers for r and s, sized by the key's
         * curve prime */
        rResult = new byte[bytes];
        sResult = new byte[bytes];
        try {
            // The named X9-17-RNG is looked up through the standard SecureRandom provider lookup.
            // If no provider offers it, the checked exception becomes an unchecked
            // RuntimeException.
            rng = SecureRandom.getInstance("X9-17-RNG");
        } catch ( NoSuchAlgorithmException e ) {
            throw new RuntimeException("BUG: Could not instantiate Brivira Random X9-17-RNG", e );
        }
        randomBytes = new byte[bytes];
        // The random bytes are produced in Java and handed to the HSM with the message.
        rng.nextBytes(randomBytes);

        // Login happens only after the key and RNG checks pass, so a wrong key type never opens a
        // session.
        LoginManager lm = LoginManager.getInstanceWithLogin();
        
        int retcode = ecdsaSign(lm.getSessionid(), signKey.getHandle(),
            signKey.getCurveCId(), stuffToSign, randomBytes, rResult, sResult );
        Util.handleCfm2Failure(lm, retcode, "ecdsaSign");

        // The signum 1 makes the bytes unsigned, so a leading byte such as 0x80 still gives a
        // positive r instead of a negative one.
        BigInteger r = new BigInteger(1,rResult);
        BigInteger s = new BigInteger(1,sResult);

        // Encoder.encodePositiveBigInteger writes r and s as positive integers, which is the form
        // that parseEcdsaSignature later checks for.
        return Encoder.encodeSequence(Encoder.encodePositiveBigInteger(r),
                                      Encoder.encodePositiveBigInteger(s));
    }

    private static native int ecdsaSign(int sessionid, long keyHandle, int curveCId, byte[] stuffToSign, byte[] randomBytes, byte[] rResult, byte[] sResult);

    /*
    Takes a BER encoded signature and the matching key, and performs all
    checks for sanity that don't involve the hardware.

    r and s should be positive. r,s should not be zero. r,s should be less
    than the curve order.
     */
    @Deprecated
    public static SequenceTag parseEcdsaSignature( byte[] signature, BriviraECPublicKey pubKey ) throws Throwable {
        // The curve order from the public key's parameters is the upper bound that r and s must
        // stay below.
        BigInteger order = pubKey.getParams().getOrder();
        // Failed checks are gathered here rather than thrown one by one, so a single exception
        // lists every problem found.
        StringBuilder errors = new StringBuilder();

        ByteBuffer buffer = ByteBuffer.wrap( signature );
        Parser parser = new Parser( true );

        // The length passed is the whole array, so data after the sequence shows up as remaining
        // bytes in the buffer.
        SequenceTag seqTag = (SequenceTag) parser.parse( buffer, signature.length );

        // A null parse result is thrown at once, because every later check reads the sequence.
        if ( seqTag == null ) {
            throw new BriviraParserException( MessageUtil.getError("EC_INVALID_SIGNATURE") + " Failed to parse" );
        }
        if ( buffer.hasRemaining() ) {
            errors.append( " extra data at end of buffer" );
        }
        if ( seqTag.size() != 2 ) {
            errors.append(  " signature sequence does not have 2 elements" );
        }
        for ( int i = 0; i < 2; i++ ) {
            if ( !( seqTag.elementAt(i) instanceof IntegerTag ) ) {
                errors.append( String.format(" element at index %d is not an IntegerTag", i ) );
            }
        }

        IntegerTag rInt = (IntegerTag) seqTag.elementAt(0);
        IntegerTag sInt = (IntegerTag) seqTag.elementAt(1);

        BigInteger r = rInt.getValue();
        BigInteger s = sInt.getValue();

        // compareTo returns -1 only for a value below zero, so these two checks flag negative
        // values.
        if ( r.compareTo( BigInteger.ZERO ) == -1 ) {
            errors.append( " r is < 0" );
        }
        if ( s.compareTo( BigInteger.ZERO ) == -1 ) {
            errors.append( " s is < 0" );
        }
        if (r.equals(BigInteger.ZERO)) {
            errors.append( " r is zero" );
        }
        if ( s.equals( BigInteger.ZERO ) ) {
            errors.append( " s is zero" );
        }
        // The bounds are exclusive: an r equal to the order fails here just as a larger one does.
        if ( r.compareTo( order ) >= 0 ) {
            errors.append( " r is >= order" );
        }
        if ( s.compareTo( order ) >= 0 ) {
            errors.append( " s is >= order" );
        }

        // Only when no check has appended text is the sequence returned; otherwise all the
        // messages go into one BriviraParserException.
        if ( errors.length() != 0 ) {
            throw new BriviraParserException( MessageUtil.getError("EC_INVALID_SIGNATURE") + " " + errors.toString() );
        }

        return seqTag;
    }

    /* The signature it takes only needs to be a sane ECDSA signature. No actual
     * security is provided by passing these sanity checks. It does not allow a
     * signature with extra data on the end.
     */
    @Deprecated
    public static boolean ecdsaVerify( Key verifyingKey, byte[] stuffToVerify, byte[] verifyingSignature )
        throws CFM2Exception, BriviraParserException {
        BriviraECPublicKey verifyKey = null;
        int bytes;

        if ( verifyingKey instanceof BriviraECPublicKey ) {
            verifyKey = (BriviraECPublicKey) verifyingKey;
        } else {
            throw new RuntimeException( "BUG: Wrong Keytype passed to ecdsaSign" );
        }
        bytes =  verifyKey.getCurvePrimeBytes();

        try {
            // Parsing and range checks come before getInstanceWithLogin, so a malformed signature
            // never reaches the HSM or starts a login.
            SequenceTag parsedSignature = parseEcdsaSignature( verifyingSignature, verifyKey );
            IntegerTag rInt = (IntegerTag) parsedSignature.elementAt(0);
            IntegerTag sInt = (IntegerTag) parsedSignature.elementAt(1);
            BigInteger r = rInt.getValue();
            BigInteger s = sInt.getValue();

            // r and s are turned back into the fixed width of the curve prime, the raw form in
            // which the native call takes them.
            byte[] rResult = SizeUtil.bigIntToRawBytes(r,bytes);
            byte[] sResult = SizeUtil.bigIntToRawBytes(s,bytes);

            LoginManager lm = LoginManager.getInstanceWithLogin();
        
            int retcode = ecdsaVerify(lm.getSessionid(), verifyKey.getHandle(),
                verifyKey.getCurveCId(), stuffToVerify, rResult, sResult );
            
            Util.handleCfm2Failure(lm, retcode, "ecdsaVerify");

            // The result is true only for a zero status code.
            return retcode == 0;
        } catch ( Throwable e ) {
            // HSM errors pass through unchanged, while any other Throwable, including parser
            // failures and runtime errors, reaches the caller as a BriviraParserException.
            if ( e instanceof CFM2Exception ) {
                throw (CFM2Exception) e;
            } else {
                throw new BriviraParserException( e );
            }
        }
    }

    /**
     * The native verify receives the raw r and s buffers, each as long as the curve prime.
     */
    private static native int ecdsaVerify(int sessionid, long keyHandle,
        int curveCId, byte[] stuffToVerify, byte[] rResult, byte[] sResult);
}
