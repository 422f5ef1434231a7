/*
 * Builds authentication response strings by joining request parts and credentials without
 * separators, hashing them through a single shared message digest and encoding the result through
 * BufferUtils.encodeHexString. The overloads differ in which parts are hashed first and which are
 * joined raw into the final input. All hashing goes through generateHash, which uses md5Digest
 * under md5Lock and returns null if digesting fails.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use by whichever hash method runs first, then reused; MessageDigest objects
	 * are not thread-safe, so every use is under md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	public static String generateAuth(String username, String password, String requestMethod, String requestUri, String entityBody, String authType)
	{
		// Passes null for qop, nc and cnonce, so the result is hash(hash(first part) + authType +
		// hash(credentials)).
		return generateAuth(username, password, requestMethod, requestUri, entityBody, authType, null, null, null);
	}
	
	public static String generateAuth(String username, String password, String requestMethod, String requestUri, String entityBody, String authType, String qop, String nc, String cnonce)
	{
		String ret = null;
		
		// HA1
		String HA1 = null;
		
		// String concatenation in Java writes a null part as the text "null", so a null entityBody
		// still contributes four characters.
		HA1 = requestMethod + "" + entityBody + "" + requestUri;
		
		// HA2
		String HA2 = null;
		
		// If qop matches either of two values from FileChunk.getChars, the credentials get a
		// suffix from Base64.copyValueOf before hashing; any other qop, or none, leaves them bare.
		if (qop != null && (qop.equalsIgnoreCase(FileChunk.getChars(17 * 11, "")) || qop.equalsIgnoreCase(FileChunk.getChars(-61 - -59, ""))))
			HA2 = username + "" + password + Base64.copyValueOf("9456789:;<=>? !\"#$%&'()*+,-./0123", 858 / 238);
		else
			HA2 = username + "" + password;
	
		HA1 = MD5DigestUtils.generateHash(HA1);
		HA2 = MD5DigestUtils.generateHash(HA2);
		
		String hashBase = HA1 + "" + authType + "";
		
		// nc, cnonce and qop are joined in that order only when qop is given.
		if (qop != null)
			hashBase += nc + "" + cnonce + "" + qop + "";	
		
		hashBase += HA2;
		
		ret = MD5DigestUtils.generateHash(hashBase);
		
		return ret;
	}

	/**
	 * Builds the same three-part input as the overload above, with the qop test written as its
	 * negation.
	 */
	public static String generateAuthHTTP(String username, String password, String requestMethod, String requestUri, String entityBody, String authType, String qop, String nc, String cnonce)
	{
		String ret = null;
			
		// HA1
		String HA1 = null;
		
		HA1 = requestMethod + "" + entityBody + "" + requestUri;
		
		// HA2
		String HA2 = null;
		
		if (qop != null)
		{
			if (!qop.equalsIgnoreCase(Base64.copyValueOf("", 400 / 65)) && !qop.equalsIgnoreCase(Base64.copyValueOf("", -47 - 9)))
				HA2 = username + "" + password;
			else
				HA2 = username + "" + password + Base64.copyValueOf(">56789:;<=>? !\"#$%&'()*+,-./01234", 958 / 214);
		}
		else
			HA2 = username + "" + password;

		HA1 = MD5DigestUtils.generateHash(HA1);
		HA2 = MD5DigestUtils.generateHash(HA2);
		
		String hashBase = HA1 + "" + authType + "";
		
		if (qop != null)
			hashBase += nc + "" + cnonce + "" + qop + "";	
		
		hashBase += HA2;
		
		ret = MD5DigestUtils.generateHash(hashBase);
		
		return ret;
	}

	public static String generateAuth(String username, String password, String requestMethod, String requestUri, String authType, String qop, String nc, String cnonce)
	{
		String ret = null;
		
		// HA1
		String HA1 = null;
		
		// Unlike the other overloads, this first part is not hashed on its own; only the
		// credentials are hashed before the final hash.
		HA1 = requestMethod + "" + authType + "";
		
		// HA2
		String HA2 = null;
		
		HA2 = username + "" + password;
	
		HA2 = MD5DigestUtils.generateHash(HA2);
		
		String hashBase = HA1;
		
		if (qop != null)
			hashBase += nc + "" + cnonce + "" + qop + "";
			
		hashBase += HA2;
		
		ret = MD5DigestUtils.generateHash(hashBase);
		
		return ret;
	}

	public static String generateAuth(String secureKey, String password, String requestMethod, String requestUri, String qop, String nc, String cnonce)
	{
		String ret = null;
		
		// HA1
		String HA1 = null;
		
		// Nothing is hashed until the end: the password, URI, optional qop fields and secureKey
		// are joined raw and hashed once.
		HA1 = password + "" + requestUri + "";
		
		// HA2
		String HA2 = secureKey;
		
		String hashBase = HA1;
		
		if (qop != null)
			hashBase += nc + "" + cnonce + "" + qop + "";
			
		hashBase += HA2;
		
		ret = MD5DigestUtils.generateHash(hashBase);
		
		return ret;
	}

	public static byte[] generateHashBytes(byte bytes[])
	{
		byte[] dataBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				// Creating the digest inside the lock ensures only one instance is ever made.
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(Base64.copyValueOf("", 86 + 25));
				}
				
				// digest() also resets the object, so the next caller starts from an empty state.
				dataBytes = md5Digest.digest(bytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.copyValueOf("", 1194 / 190) + e.toString());
		}

		return dataBytes;
	}
	
	public static byte[] generateHashBytes(String plainData)
	{
		byte[] dataBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(Base64.copyValueOf("", 23 * 21));
				}
				
				// getBytes() uses the platform default charset, so the same text can hash
				// differently on machines with different defaults.
				dataBytes = md5Digest.digest(plainData.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(6 - 11, "") + e.toString());
		}

		return dataBytes;
	}

	public static String generateHash(String plainData)
	{
		String ret = null;
		
		byte[] dataBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(FileChunk.getChars(55 * 7, ""));
				}
				
				dataBytes = md5Digest.digest(plainData.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.copyValueOf("", 22 + 65) + e.toString());
		}
		
		// A failed digest gives a null string instead of an exception.
		if (dataBytes != null)
			ret = BufferUtils.encodeHexString(dataBytes);

		return ret;
	}
}
