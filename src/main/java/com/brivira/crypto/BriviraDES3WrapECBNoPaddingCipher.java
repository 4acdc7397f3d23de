/*
 * Implements a DESede key-wrap cipher in ECB mode with no padding that only wraps and unwraps keys
 * and leaves the wrapping itself to Util calls. setSpec checks the IV length before storing the
 * spec. engineUnwrap later reads that spec to build label, extractable and persistent attributes
 * for the unwrapped key. Both directions pass the current 4-byte IV along, and CFM2Exception is
 * rethrown as InvalidKeyException.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDES3WrapECBNoPaddingCipher extends BriviraECBBlockCipher {
  private static final int BLOCK_SIZE = 8;
  private static final int MAX_BLOCKS = 2000;
  
  public BriviraDES3WrapECBNoPaddingCipher() {
    // Only the WRAP and UNWRAP operating modes, ECB and NoPadding are accepted, with an 8-byte
    // block size and a 2000-block limit.
    super("DESedeWrap", "ECB", "NoPadding", new String[] { "NoPadding" }, new String[] { "ECB" }, new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE }, new Class[] { IvParameterSpec.class, BriviraUnwrapParameterSpec.class }, BLOCK_SIZE, MAX_BLOCKS);
  }
  
  protected void setCurrentIv(byte[] iv, boolean updateEngineIv) {
    // Default 4-byte IV (0xA6 repeated) when none is supplied
    if (iv == null) {
      iv = new byte[] { -90, -90, -90, -90 };
    }
    // Cloning keeps later changes to the caller's array out of the stored IV; engineIv changes
    // only when updateEngineIv is true.
    this.current_iv = iv.clone();
    if (updateEngineIv) {
      this.engineIv = iv.clone();
    }
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    Key key = null;
    BriviraKey theKey = (BriviraKey)getKey();
    try {
      AlgorithmParameterSpec spec = getSpec();
      BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;
      // With an IvParameterSpec or no spec, keyGenSpec stays null and is passed to Util as null.
      if ((spec instanceof BriviraUnwrapParameterSpec)) {
        BriviraUnwrapParameterSpec unwrap = (BriviraUnwrapParameterSpec)spec;
        keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrap.getLabel(), unwrap.isExtractable(), unwrap.isPersistant());
      }
      key = Util.desUnwrapKey(theKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keyGenSpec, Util.DES3_WRAP_NO_PAD_ALGO, getCurrentIv());
    } catch (CFM2Exception ex) {
      throw new InvalidKeyException(ex);
    }
    return key;
  }
  
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] cipherText = null;
    BriviraKey wrappingKey = (BriviraKey)getKey();
    if (!(key instanceof BriviraKey)) {
      throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
    }
    // Only aes, desede and genericsecret keys can be wrapped, compared case-insensitively; any
    // other algorithm is rejected.
    if ((!key.getAlgorithm().equalsIgnoreCase("aes")) && (!key.getAlgorithm().equalsIgnoreCase("desede")) && (!key.getAlgorithm().equalsIgnoreCase("genericsecret")))
    {
      throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_KEY_ALGORITHM"));
    }
    try {
      // The wrapping key must be a BriviraDES3Key, or the cast throws ClassCastException.
      cipherText = Util.desWrapKey((BriviraDES3Key)wrappingKey, (BriviraKey)key, Util.DES3_WRAP_NO_PAD_ALGO, getCurrentIv());
    } catch (CFM2Exception ex) {
      throw new InvalidKeyException(ex);
    }
    return cipherText;
  }
  
  protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key)
    throws CFM2Exception
  {}
  
  protected int getIVSize()
  {
    return 4;
  }
  
  protected void setSpec(AlgorithmParameterSpec aSpec) throws InvalidAlgorithmParameterException
  {
    // An IvParameterSpec must be exactly 4 bytes, so an 8-byte IV is rejected. A
    // BriviraUnwrapParameterSpec with a null IV passes the check, and any other spec type is
    // stored without one.
    if ((aSpec instanceof IvParameterSpec)) {
      if (((IvParameterSpec)aSpec).getIV().length != getIVSize())
      {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_WRONG_IV_SIZE", Integer.valueOf(getIVSize())));
      }
    }
    else if (((aSpec instanceof BriviraUnwrapParameterSpec)) && (((BriviraUnwrapParameterSpec)aSpec).getIV() != null) && (((BriviraUnwrapParameterSpec)aSpec).getIV().length != getIVSize()))
    {
      throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_WRONG_IV_SIZE", Integer.valueOf(getIVSize())));
    }
    
    this.spec = aSpec;
  }
}
