/*
 * Abstract RSA key base that stores the modulus and reports "RSA" as its algorithm, leaving format
 * and encoding to subclasses. Both constructors hand the superclass a size derived from the
 * modulus bit length.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

@Deprecated
public abstract class BriviraRSAKey extends BriviraKey implements RSAKey {

    /**
     * Fixed OID byte sequence; it leaves the class only as a copy through getRsaOid.
     */
    @Deprecated
	private static final byte[] RSA_OID =
    { (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86,
      (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01,
      (byte) 0x01};
	
    private static final long serialVersionUID = 1L;
    
    private BigInteger modulus;
    
	public BriviraRSAKey(BigInteger modulus, long handle, 
			String label, boolean extractable, boolean persistent) {

        // The modulus must be non-null, since bitLength is called on it before the superclass
        // constructor runs; the size is that bit length passed through SizeUtil.roundup with 8.
        super(SizeUtil.roundup(modulus.bitLength(), 8), 
				handle, label, extractable, persistent, "RSA");
		
		setModulus(modulus);
	}
    
	public BriviraRSAKey(BigInteger modulus, long handle, 
			CloudHsmKeyAttributesMap attributesMap) {

        super(SizeUtil.roundup(modulus.bitLength(), 8), 
                handle, attributesMap, "RSA");
        
        setModulus(modulus);
    }
   
	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return "RSA";
	}
	
	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	/**
	 * @param modulus the modulus to set
	 */
	public void setModulus(BigInteger modulus) {
		// Replaces the modulus with no check; the public-key subclass builds its encoding from
		// this value, so changing it changes that output.
		this.modulus = modulus;
	}

    @Deprecated
	public static byte[] getRsaOid() {
		// Returns a copy so callers cannot change the shared static array.
		return RSA_OID.clone();
	}
}
