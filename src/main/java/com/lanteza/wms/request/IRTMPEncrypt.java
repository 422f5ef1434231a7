/*
 * Cipher contract: a key is set from a slice of an array, then ranges of a buffer are encrypted.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] buffer, int offset, int len);
}
