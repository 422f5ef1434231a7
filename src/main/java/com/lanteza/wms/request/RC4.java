/*
 * Wraps a JDK ARCFOUR cipher keyed from a slice of a byte array. Each encrypt call continues the
 * same keystream, so the order of calls across buffers matters.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// the RC4 stream cipher of the JDK; encrypt and decrypt are the same, in place
public class RC4 implements IRTMPEncrypt
{
	private Cipher cipher = null;

	public void setKey(byte[] key, int offset, int len)
	{
		try
		{
			// Errors are only logged. If setKey never succeeded, encrypt then fails as well, and
			// that failure is also just logged.
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, len, "ARCFOUR"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RC4.class).error("RC4.setKey: " + e.toString());
		}
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		try
		{
			// Writes the result over the input range and advances the keystream by len bytes.
			cipher.update(buffer, offset, len, buffer, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RC4.class).error("RC4.encrypt: " + e.toString());
		}
	}
}
