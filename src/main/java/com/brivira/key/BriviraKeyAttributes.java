/*
 * Wraps a raw attribute buffer from the HSM. The constructor copies the buffer and parses it once
 * through CloudHsmKeyAttributes.fromBrivira into a map. Every getter then reads one entry from
 * that map and casts it to the type it expects. RSA byte-array values become non-negative
 * BigIntegers, and getPublicPoint splits one stored byte array into EC x and y coordinates, sizing
 * them from the curve picked by the modulus-bits entry. The int constants list attribute and
 * key-type codes next to the map.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.cfm2.Util;
import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

public class BriviraKeyAttributes {

	/**
	 * Attribute identifiers (ATTR_*) and the values some attributes can hold (CLASS_*, KEY_TYPE_*)
	 * share one set of int constants, so a class or key-type value is not itself an attribute id.
	 */
	public static final int ATTR_CLASS				= 0;
    public static final int CLASS_PUBLIC_KEY		= 2;
    public static final int CLASS_PRIVATE_KEY		= 3;
    public static final int CLASS_SECRET_KEY		= 4;
    
    public static final int ATTR_KEY_TYPE			= 256;
    public static final int KEY_TYPE_ANY			= -1;
    public static final int KEY_TYPE_RSA			= 0x00000000;
    public static final int KEY_TYPE_DSA			= 0x00000001;
    public static final int KEY_TYPE_ECDSA			= 0x00000003; 
    /**
     * Alias, so code asking for EC and code asking for ECDSA compare against the same value.
     */
    public static final int KEY_TYPE_EC				= KEY_TYPE_ECDSA;
    public static final int KEY_TYPE_GENERIC_SECRET	= 0x00000010;
    public static final int KEY_TYPE_RC4			= 0x00000012;
    public static final int KEY_TYPE_DES			= 0x00000013;
    public static final int KEY_TYPE_DES3			= 0x00000015;
    public static final int KEY_TYPE_AES			= 0x0000001F;
    /**
     * As a Java int this literal is Integer.MIN_VALUE, so comparisons against it are signed;
     * ATTR_VENDOR_DEFINED has the same value.
     */
    public static final int KEY_TYPE_VENDOR_DEFINED	= (0x80000000);
    
    public static final int ATTR_TOKEN         		= 1;          /* CK_BBOOL */
    public static final int ATTR_PRIVATE       		= 2;          /* CK_BBOOL */
    public static final int ATTR_ENCRYPT       		= 260; /* CK_BBOOL */
    public static final int ATTR_DECRYPT       		= 261; /* CK_BBOOL */
    public static final int ATTR_WRAP          		= 262; /* CK_BBOOL */
    public static final int ATTR_UNWRAP        		= 263; /* CK_BBOOL */
    public static final int ATTR_SIGN          		= 264; /* CK_BBOOL */
    public static final int ATTR_VERIFY        		= 266; /* CK_BBOOL */
    
    public static final int ATTR_CKA_LOCAL     		= 355;/* CK_BBOOL */
    public static final int ATTR_SENSITIVE     		= 259; /* CK_BBOOL */
    public static final int ATTR_EXTRACTABLE   		= 354; /* CK_BBOOL */
    
    public static final int ATTR_LABEL         		= 3;          /* RFC 2279 string */
    public static final int ATTR_ID            		= 258; /* byte array */
    public static final int ATTR_VALUE_LEN     		= 353;       /* CK_ULONG */
    
    public static final int ATTR_UNKNOWN      		= 371;/* byte array */
  
    public static final int ATTR_MODULUS			= 288;
    public static final int ATTR_MODULUS_BITS		= 289;
    public static final int ATTR_PUBLIC_EXPONENT	= 290;
    
    public static final int ATTR_VENDOR_DEFINED	= (0x80000000);
    
    /**
     * Private copy of the caller's buffer; it is never handed out directly, so later writes to the
     * caller's array or to arrays from getBytes cannot alter it.
     */
    private final byte[] attributes ;
    private final CloudHsmKeyAttributesMap keyAttributesMap;
    
    /**
     * A null buffer is rejected before parsing; parsing happens only here, so the map reflects the
     * buffer as it was at construction.
     */
    public BriviraKeyAttributes(byte[] attribute) {

        if (attribute == null) {
            throw new IllegalArgumentException(MessageUtil.getError("BAD_ATTRIBUTE_BUFFER"));
        }
        
        attributes = attribute.clone();
        
        keyAttributesMap = CloudHsmKeyAttributes.fromBrivira(attributes);
    }

    public byte[] getBytes() {
        // Returns a fresh copy on each call.
        return attributes.clone();
    }

    public int getKeyClass() {
    	return (Integer) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_CLASS);
    }

    public int getKeyType() {
    	return (Integer) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_KEY_TYPE);
    }

    public boolean isPersistent() {
    	return (Boolean) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_TOKEN);
    }

    public boolean isExtractable() {
    	return (Boolean) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_EXTRACTABLE);
    }

    public boolean isImported() {
    	// Imported is the inverse of the local flag: a key whose CKA_LOCAL entry is false is
    	// reported as imported.
    	return !(Boolean) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_LOCAL);
    }
    
    public boolean isPrivate() {
    	return (Boolean) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_PRIVATE);
    }

    public String getLabel() {
    	return (String) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_LABEL);
    }

    public BigInteger getPublicExponent() {
    	byte[] publicExponentBytes = (byte[]) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_PUBLIC_EXPONENT);
    	// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80
    	// or above still gives a positive value.
    	return new BigInteger(1, publicExponentBytes);
    }

    public BigInteger getModulus() {
    	byte[] modulusBytes = (byte[]) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_MODULUS);
    	return new BigInteger(1, modulusBytes);
    }
    
    public int getModulusBits() {
    	return (Integer) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_MODULUS_BITS);
    }
    
    public ECPoint getPublicPoint() {
    	// The point bytes come from the modulus entry, and the modulus-bits entry picks the curve,
    	// so an EC key needs both entries set.
    	byte[] publicPoint = (byte[]) keyAttributesMap.get(CloudHsmKeyAttributes.CKA_MODULUS);
    	
    	int wCId = Util.getECCurveCId(getModulusBits());
    	int primeLength = Util.getCurvePrimeBytes(wCId);
    	
    	// The first byte is skipped; x is the next primeLength bytes and y is everything after
    	// them. For a 65-byte buffer with primeLength 32, x is bytes 1–32 and y is bytes 33–64.
    	byte[] xBytes = Arrays.copyOfRange(publicPoint, 1, primeLength + 1);
    	byte[] yBytes = Arrays.copyOfRange(publicPoint, primeLength + 1, publicPoint.length);
    	BigInteger x = new BigInteger(1, xBytes);
    	BigInteger y = new BigInteger(1, yBytes);
    	
        return new ECPoint(x, y);
    }

    public int getValueSize() {
        return (Integer)keyAttributesMap.get(CloudHsmKeyAttributes.CKA_VALUE_LEN);
    }
    
}
