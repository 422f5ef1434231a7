/*
 * Holds the key material for encrypting one stream: a hex key string, the raw key bytes, the key
 * URL, an optional wrapped copy of the key, an internal flag and lazily created properties.
 * setEncKeyBytes keeps the hex string in step with the bytes, and isValid requires both the bytes
 * and the URL. The two static helpers wrap and unwrap key bytes with a cipher whose key is a
 * digest of a password, so the key can be handed on in protected form. serialize writes a small
 * versioned binary record whose size getSerializeSize computes in advance, so the two must change
 * together.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	
	/**
	 * This is the length (in bits) of the encryption key.
	 */
	public static final int ENCKEYBITLENGTH = 128;

	/**
	 * This is the length (in bytes) of the encryption key.
	 */
    public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
    
    public static final String HASH_ALGO = "";
    
    public static final String ENCRYPT_ALGO = "";

    
	private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	/**
	 * Compared in equals and copied by clone, but serialize does not write it.
	 */
	private boolean internal = false;

    private WMSProperties properties = null;

    /**
     * Creates the properties on the first call, so this getter never returns null. Until then the
     * field stays null, and clone copies properties only when they exist.
     */
    public WMSProperties getProperties()
    {
    	if (properties == null)
    		properties = new WMSProperties();
    	
    	return properties;
    }
    
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
    @Override
    public boolean equals(Object input)
    {
    	if (input == null || !(input instanceof CupertinoEncInfo))
			return false;
    	
    	CupertinoEncInfo encInfo = (CupertinoEncInfo)input;
    	
    	// Two instances are equal only when all five data fields match. Byte arrays are compared
    	// by content, and properties are not compared at all.
    	return (Objects.equals(encKey, encInfo.encKey) &&
    			Objects.equals(encUrl, encInfo.encUrl) &&
    			internal == encInfo.internal &&
    			Arrays.equals(encKeyBytes, encInfo.encKeyBytes) &&
    			Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes));
    }
	
    @Override
    public CupertinoEncInfo clone()
    {
    	// Both byte arrays and the properties get new instances, so changing the clone's arrays or
    	// properties does not touch this object. The Strings are shared, since they cannot be
    	// changed.
    	CupertinoEncInfo clone = new CupertinoEncInfo();
    	
    	clone.encKey = encKey;
    	clone.encUrl = encUrl;    	
    	if(encKeyBytes != null)
    	{
    		clone.encKeyBytes = new byte[encKeyBytes.length];
    		System.arraycopy(encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
    	}
    	if (encRepeaterBytes != null)
    	{
    		clone.encRepeaterBytes = new byte[encRepeaterBytes.length];
    		System.arraycopy(encRepeaterBytes, 0, clone.encRepeaterBytes, 0, clone.encRepeaterBytes.length);
    	}
    	
        clone.internal = internal;
        if (properties != null)
        {
            clone.properties = new WMSProperties();
            clone.properties.putAll(properties);
        }
        
    	return clone;
    }
	
    /**
     * Checks only the raw key bytes and the URL, so an object with just encKey set still counts as
     * invalid.
     */
    public boolean isValid()
    {
    	return (encKeyBytes != null && encUrl != null);
    }
    

	/**
	 * Hashes the password with a fixed string appended, uses the digest as the cipher key, and
	 * encrypts the key bytes with it. Any exception is logged and the method returns null, so
	 * callers must check the result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKeyBytes, String repeaterPassword)
	{
		byte[] repeaterKeyBytes = null;
		
    	try
    	{
    		String encKeySourceString = repeaterPassword+""+FileChunk.getChars(25 * 63, "");
	        
	        // hash the password to derive the key that protects the encryption key
	        MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.getChars(37 * 7, ""));
	        byte[] encKeySource = messageDigest.digest(encKeySourceString.getBytes());
	        
	        // encrypt the encryption key with the derived key
	        KeyGenerator keyGenerator = KeyGenerator.getInstance(Base64.copyValueOf("", -36 - -19));
	        keyGenerator.init(ENCKEYBITLENGTH);
	        // The digest itself becomes the key, so the hash algorithm must produce a length the
	        // cipher accepts as a key size.
	        SecretKeySpec spec = new SecretKeySpec(encKeySource, FileChunk.getChars(-19 - -47, ""));
	        Cipher cipher = Cipher.getInstance(FileChunk.getChars(21 * 39, ""));
	        cipher.init(Cipher.ENCRYPT_MODE, spec);
	        repeaterKeyBytes = cipher.doFinal(encryptionKeyBytes);
	        
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(933 / 171, "")+ex.toString());
    	}

        return repeaterKeyBytes;
	}

	/**
	 * Derives a digest key from the password the same way and decrypts with it. It recovers the
	 * original bytes only when its derivation and cipher settings match those used to wrap them.
	 * Any exception is logged and the method returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String repeaterPassword)
	{
		byte[] encryptionKeyBytes = null;
		
		try
		{
		    String encKeySourceString = repeaterPassword+""+FileChunk.getChars(27 * 25, "");
			
            // hash the password to derive the key that protects the encryption key
            MessageDigest messageDigest = MessageDigest.getInstance(Base64.copyValueOf("", 17 * 17));
            byte[] encKeySource = messageDigest.digest(encKeySourceString.getBytes());

            // decrypt the encryption key with the derived key
            KeyGenerator keyGenerator = KeyGenerator.getInstance(FileChunk.getChars(976 / 143, ""));
            keyGenerator.init(ENCKEYBITLENGTH);
            SecretKeySpec spec = new SecretKeySpec(encKeySource, FileChunk.getChars(13 + 107, ""));
            Cipher cipher = Cipher.getInstance(FileChunk.getChars(31 - 23, ""));
            cipher.init(Cipher.DECRYPT_MODE, spec);
            encryptionKeyBytes = cipher.doFinal(repeaterKeyBytes);
            
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(63 * 15, "")+ex.toString());
		}
		
    	return encryptionKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Also rewrites encKey as the hex encoding of the bytes, so 16 bytes give a 32-character
	 * string. Passing null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		// The array is stored as given, so later changes the caller makes to it show through this
		// object.
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
    public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	// IDvrEncryptionInfo interface
	
	public int getEncryptionType()
	{
		// The same type code that serialize writes as its second byte.
		return 1;
	}

	public int getSerializeSize()
    {
        // Eight bytes of fixed overhead: one version byte, one type byte and three 2-byte length
        // fields. For example, a 32-character key, a 20-character URL and 16 key bytes give 8 + 32
        // + 20 + 16 = 76.
        return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
    }
    
    public byte[] serialize()
    {
        byte buffer[] = new byte[getSerializeSize()];
        serialize(buffer, 0);
        return buffer;
    }
    
    /**
     * Writes into buffer starting at pos and returns the position just past the last byte written.
     * The buffer needs getSerializeSize() free bytes from pos. Each field is a 2-byte length
     * followed by that many bytes; encRepeaterBytes, internal and properties are not written.
     */
    public int serialize(byte[] buffer, int pos)
    {
        int byteVal = 0;
        int byteDesc  = 0;
        
        // version
        buffer[pos++] = 1;
        
        // encryption type
        buffer[pos++] = 1;
        
        // encKey
        byteVal = StringUtils.length(encKey);
        // The length goes before the content, so a reader can find where each field ends without a
        // terminator.
        BufferUtils.intToByteArray(byteVal, buffer, pos, 2);
        pos += 2;
        if (encKey != null)
        {
        	System.arraycopy(encKey.getBytes(), 0, buffer, pos, byteVal);
        	pos += byteVal;
        }

        // encUrl
        byteVal = StringUtils.length(encUrl);
        BufferUtils.intToByteArray(byteVal, buffer, pos, 2);
        pos += 2;
        if (encUrl != null)
        {
        	System.arraycopy(encUrl.getBytes(), 0, buffer, pos, byteVal);
        	pos += byteVal;
        }

        // encKeyBytes
        byteVal = ArrayUtils.length(encKeyBytes);
        BufferUtils.intToByteArray(byteVal, buffer, pos, 2);
        pos += 2;
        if (encKeyBytes != null)
        {
        	System.arraycopy(encKeyBytes, 0, buffer, pos, byteVal);
        	pos += byteVal;
        }

        return pos;
    }
	
    @Override
    public String toString()
    {
        // Prints the key string, URL, wrapped bytes, flag and properties; the raw encKeyBytes are
        // left out.
        return String.format(Base64.copyValueOf("", 674 / 161), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
    }
    

}
