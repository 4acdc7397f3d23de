/*
 * RSA private key tied to an HSM handle; the modulus and public exponent are captured at
 * construction, and the private CRT components are fetched on demand. Each component getter calls
 * populateKeyComponents. It takes the PKCS#8 encoding from getEncoded, has
 * Util.getRSAPrivateKeyComponents lay the components out in one flat buffer, copies out the
 * requested slice, and zeroes the buffer. Nothing is cached, so every getter call repeats the
 * export, and each one requires the key to be extractable.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraRSAPrivateKey extends BriviraRSAKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LogManager.getLogger("BriviraRSAPrivateKey");
    
    private BigInteger privateExponent;

    private BigInteger publicExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;

    private int modulusBytes;
    private int crtBytes;
    private boolean componentsExtracted;

    /**
     * Selects which slice of the component buffer populateKeyComponents returns.
     */
    private enum Components
    {
        primeP,
        primeQ,
        primeExponentP,
        primeExponentQ,
        crtCoefficient,
        privateExponent,
        publicExponent
    }
 
	public BriviraRSAPrivateKey(long p11Handle, BriviraKeyAttributes attributes) {
        // The label and the extractable and persistent flags come from the parsed attribute
        // buffer; the modulus must be present, because the superclass calls bitLength on it.
        super(attributes.getModulus(), p11Handle, attributes.getLabel(), attributes.isExtractable(), attributes.isPersistent());

        publicExponent = attributes.getPublicExponent();
        this.componentsExtracted = false;
	}
	
	public BriviraRSAPrivateKey(long p11Handle, CloudHsmKeyAttributesMap attributesMap) {
        super(attributesMap.calculateModulus(), p11Handle, attributesMap);
        
        // The public exponent is kept from construction, so getPublicExponent needs no export,
        // unlike the other component getters.
        publicExponent = attributesMap.calculatePublicExponent();
        this.componentsExtracted = false;
	}
	
	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		// Reports PKCS#8 only for extractable keys and null otherwise, in line with component
		// access failing for non-extractable keys.
		return isExtractable() ? "PKCS#8" : null;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	@Override
	public BigInteger getPrivateExponent() {
		return populateKeyComponents(Components.privateExponent);
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent()
	 */
	@Override
	public BigInteger getPublicExponent() {
		return this.publicExponent;
	}
	
	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP()
	 */
	@Override
	public BigInteger getPrimeP() {
		return populateKeyComponents(Components.primeP);
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ()
	 */
	@Override
	public BigInteger getPrimeQ() {
        return populateKeyComponents(Components.primeQ);
	}
	
	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP()
	 */
	@Override
	public BigInteger getPrimeExponentP() {
        return populateKeyComponents(Components.primeExponentP);
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ()
	 */
	@Override
	public BigInteger getPrimeExponentQ() {
        return populateKeyComponents(Components.primeExponentQ);
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient()
	 */
	@Override
	public BigInteger getCrtCoefficient() {
		return populateKeyComponents(Components.crtCoefficient);
	}

	/**
	 * Copies length bytes one at a time from sourceOffset to destinationOffset; if an offset plus
	 * length runs past either array, ArrayIndexOutOfBoundsException is thrown.
	 */
	private static void copyBuffer(byte[] sourceBuffer, byte[] destinationBuffer, int sourceOffset, int destinationOffset, int length)
	{
		int soff = sourceOffset, doff = destinationOffset;
		for(int i = 0; i < length; i++)
		{
			destinationBuffer[doff++] = sourceBuffer[soff++];
		}
	}
	
    private BigInteger populateKeyComponents(Components component) {
    	
    	// The check runs before getEncoded is called, so a non-extractable key fails with
    	// IllegalStateException before any export is attempted.
    	if (!isExtractable()) {
    		throw new IllegalStateException("Cannot retrive key components");
    	}
    	
		// One-element array used as an out-parameter: Util.getRSAPrivateKeyComponents writes the
		// full component width into it.
		int []keyComponentSize = new int[1];
		byte[] encodedBuffer = null;
		
		try {
			byte[] pkcs8PrivateKey = getEncoded();
			encodedBuffer = Util.getRSAPrivateKeyComponents(pkcs8PrivateKey, keyComponentSize);
						
			int keyComponentOffset = keyComponentSize[0];
			// The offsets imply a layout with full width L and half width H = L/2. The private
			// exponent starts at L. From 2L come primeQ, primeExponentQ, primeP, primeExponentP
			// and crtCoefficient, each H long, and then the public exponent, L long. With L = 256
			// and H = 128: private exponent 256–511, primeQ 512–639, primeP 768–895,
			// crtCoefficient 1024–1151, public exponent 1152–1407.
			int keyCrtComponentOffset  = keyComponentOffset / 2;
			byte[] indComponentBuffer;
			switch(component)
			{
				case privateExponent:
					indComponentBuffer = new byte[keyComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer, keyComponentOffset, 0,
							keyComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case publicExponent:
					indComponentBuffer = new byte[keyComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer, 
							 2 * keyComponentOffset + 5 * keyCrtComponentOffset, 0, keyComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case primeP:
					indComponentBuffer = new byte[keyCrtComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer,
							 2 * keyComponentOffset + 2 * keyCrtComponentOffset, 0, keyCrtComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case primeQ:
					indComponentBuffer = new byte[keyCrtComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer,
							 2 * keyComponentOffset, 0, keyCrtComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case primeExponentP:
					indComponentBuffer = new byte[keyCrtComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer,
							 2 * keyComponentOffset + 3 * keyCrtComponentOffset, 0, keyCrtComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case primeExponentQ:
					indComponentBuffer = new byte[keyCrtComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer,
							 2 * keyComponentOffset + keyCrtComponentOffset, 0, keyCrtComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				case crtCoefficient:
					indComponentBuffer = new byte[keyCrtComponentOffset];
					copyBuffer(encodedBuffer, indComponentBuffer,
							 2 * keyComponentOffset + 4 * keyCrtComponentOffset, 0, keyCrtComponentOffset);
					return new BigInteger(1, indComponentBuffer);
				// Every Components constant has a case above, so this zero result is reached only
				// if a constant is added without its own case.
				default:
					return new BigInteger("0");
			}			
		} catch (CFM2Exception e) {
			// The checked CFM2Exception is logged and rethrown unchecked, since the
			// RSAPrivateCrtKey getters cannot declare it.
			logger.catching(e);
			throw new RuntimeException(e);
		} finally {
	    	// Runs on success and on failure, so the flat buffer holding every private component
	    	// is wiped after the slice is copied out; the returned BigInteger was built from its
	    	// own separate array.
	    	if (encodedBuffer != null) {
	    		Arrays.fill(encodedBuffer, (byte)0);
	    		encodedBuffer = null;
	    	}
		}
    }
}
