package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.OctetStringTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.asn1.Tag;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.interfaces.ECPrivateKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EC private key whose scalar can be read only when the key is extractable.
 */
@SuppressWarnings("serial")
public class BriviraECPrivateKey extends BriviraECKey implements ECPrivateKey {
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LogManager.getLogger("BriviraECPrivateKey");

  private BigInteger s;

  public BriviraECPrivateKey(long keyHandle, BriviraKeyAttributes keyAttrs) {
    // The modulus-bits attribute is passed in as the curve id.
    super(keyHandle, keyAttrs.getModulusBits(), keyAttrs.getLabel(), keyAttrs.isExtractable(),
        keyAttrs.isPersistent());
  }
  
  public BriviraECPrivateKey(long keyHandle, CloudHsmKeyAttributesMap keyAttrs) {
    // CKA_MODULUS_BITS must be present and be an Integer, otherwise the cast or unboxing throws.
    super(keyHandle, ((Integer)keyAttrs.get(CloudHsmKeyAttributes.CKA_MODULUS_BITS)).intValue(), keyAttrs);
  }

  @Override
  public String getFormat() {
    // If it is extractable, then format will be PKCS#8
    return isExtractable() ? "PKCS#8" : null;
  }

  /**
   * getS returns the private key value. If the key is extractable,
   * it can be exported from the Brivira Library. If it is non-extractable,
   * an Exception is thrown.
   */
  @Override
  public BigInteger getS() {
    // A non-extractable key or a failed export throws. An unparseable encoding gives zero, not an
    // exception.
    try {
      if (true == isExtractable()) {
        byte[] derEncodedPrivateKey = super.getEncoded();
        if (derEncodedPrivateKey == null) {
          // key extraction failed, logged at lower levels
          throw new IllegalStateException("Cannot retrive key components");
        }

        ByteBuffer buffer = ByteBuffer.wrap(derEncodedPrivateKey);

        Tag tag = new Parser().parse(buffer, derEncodedPrivateKey.length);

        if (tag != null) {
          // PKCS#8 layout: element 2 of the outer sequence is the privateKey octet string. Inside
          // it, element 1 of the nested sequence holds the scalar bytes.
          OctetStringTag targetOctetString = (OctetStringTag)
          			((SequenceTag) tag).elementAt(2);
          OctetStringTag nextOctetString = (OctetStringTag)
          			((SequenceTag)targetOctetString.elementAt(0)).elementAt(1);
          // Signum 1 reads the bytes as unsigned, so a high leading bit does not make the value
          // negative.
          return new BigInteger(1, nextOctetString.getContents());
        } else {
          logger.error("Could not parse encoded value");
          // returns zero instead of throwing an exception
          return new BigInteger("0");
        }
      } else {
        throw new IllegalStateException("Cannot retrive key components");
      }
    } catch (BriviraParserException e) {
      logger.catching(e);
      throw new RuntimeException(e);
    }
  }
}
