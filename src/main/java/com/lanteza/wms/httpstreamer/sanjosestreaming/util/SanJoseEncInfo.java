/*
 * Holds one stream's encryption key as both a hex string and raw bytes together with its key URL,
 * plus an optional repeater-wrapped copy of the key and an internal flag. The two static methods
 * wrap and unwrap key bytes under a key derived from a password: they append a fixed suffix to the
 * password, hash it and use the digest as the cipher key. The second method runs the same sequence
 * of steps in decrypt mode. Both return null after logging if any step throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo {
	public final static int ENCKEYBITLENGTH = 128;			// 128 bit encryption key
	public final static int ENCKEYBYTELENGTH = 16;			// 16 byte encryption key
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";

	private String encKey = null;							// hex version of the key from the key file 
	private String encUrl = null;							// key url from the key file
	private byte[] encKeyBytes = null;						// encryption key bytes used to encrypt the stream
	/**
	 * This field is set only through its setter; the constructor leaves it null.
	 */
	private byte[] encRepeaterBytes = null;	// the encryption key bytes encrypted using the repeater password
	private boolean internal = false;

	/**
	 * Stores the given references as they are; the repeater bytes start null and internal starts
	 * false.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * A null password is concatenated as the text "null" plus the suffix, so it does not throw
	 * here.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] plainKeyBytes, String password)
	{
		byte[] cripherKeyBytes = null;
		
        try
        {
        	password += "" + Base64.copyValueOf("", 116 + 37);
        	
        	// getBytes uses the platform default charset, so a non-ASCII password can give
        	// different key bytes unless both sides run with the same charset.
        	byte[] passwordBuff = password.getBytes();
        	
        	// Generate a key from the password
        	MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(15 * 35, ""));
    		
    		byte[] passkeyBuffer = md.digest(passwordBuff);

    		KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(449 / 94, ""));
    		keyGen.init(ENCKEYBITLENGTH);
    		
            // The digest output becomes the key material directly, so the key length equals the
            // digest length.
            SecretKeySpec keySpec = new SecretKeySpec(passkeyBuffer, FileChunk.getChars(728 / 200, ""));
            
            // Use the password key to encrypt the key bytes
            Cipher encryptCcipher = Cipher.getInstance(Base64.copyValueOf("", 28 + 40));
            encryptCcipher.init(Cipher.ENCRYPT_MODE, keySpec);
            
            cripherKeyBytes = encryptCcipher.doFinal(plainKeyBytes); 
        }
        catch (Exception e) 
        { 
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.copyValueOf("", 102 + 29) + e.toString());
        }		
        
        return cripherKeyBytes;
	}

	/**
	 * Any exception from the digest, the key or the cipher, for example input the cipher rejects,
	 * is logged, and the method returns null instead of throwing.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] keyBytes, String password)
	{
		byte[] plainKeyBytes = null;

        try
		{
			password += "" + Base64.copyValueOf("", 1241 / 198);

			byte[] passwordBuff = password.getBytes();

			// Generate a key from the password
        	MessageDigest md = MessageDigest.getInstance(Base64.copyValueOf("", 902 / 176));
    		
    		byte[] passkeyBuffer = md.digest(passwordBuff);

    		KeyGenerator keyGen = KeyGenerator.getInstance(Base64.copyValueOf("", 88 + 47));
    		keyGen.init(ENCKEYBITLENGTH);
    		
            SecretKeySpec keySpec = new SecretKeySpec(passkeyBuffer, FileChunk.getChars(13 + 53, ""));

            Cipher encryptCcipher = Cipher.getInstance(FileChunk.getChars(25 + 1, ""));
            encryptCcipher.init(Cipher.DECRYPT_MODE, keySpec);
            
            plainKeyBytes = encryptCcipher.doFinal(keyBytes);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(-44 - 47, "") + e.toString());
		}
		
		return plainKeyBytes;
	}
	
	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}
	
	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal() 
	{
		return this.internal;
	}
	
	public void setInternal(boolean internal) 
	{
		this.internal = internal;
	}
}
