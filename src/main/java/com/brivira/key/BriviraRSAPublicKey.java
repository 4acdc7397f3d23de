/*
 * RSA public key that holds its modulus and public exponent in memory and builds its X.509
 * encoding from them each time getEncoded is called.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class BriviraRSAPublicKey extends BriviraRSAKey implements RSAPublicKey {

    private static final long serialVersionUID = 1L;
    private BigInteger publicExponent;
	
    public BriviraRSAPublicKey(long handle, BriviraKeyAttributes attributes) {
        // Extractable is always passed as true here, whatever the attribute buffer holds.
        super(attributes.getModulus(), handle, attributes.getLabel(), true, attributes.isPersistent());
        
        setPublicExponent(attributes.getPublicExponent());
	}
	
    public BriviraRSAPublicKey(long handle, CloudHsmKeyAttributesMap attributesMap) {
        super(attributesMap.calculateModulus(), handle, attributesMap);
        
        setPublicExponent(attributesMap.calculatePublicExponent());
    }

    /* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		return "X.509";
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPublicKey#getPublicExponent()
	 */
	@Override
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		// Rebuilds the encoding from the stored modulus and exponent on every call, so the result
		// reflects any later setModulus or setPublicExponent.
		return Util.getRSAPublicKeyEncoded(this.getModulus(), this.getPublicExponent());
	}
	
    /**
     * @param publicExponent the publicExponent to set
     */
    public void setPublicExponent(BigInteger publicExponent) {
        // Replaces the exponent with no check; the next getEncoded call uses the new value.
        this.publicExponent = publicExponent;
    }

}
