/*
 * Encryption settings of a DVR stream that can report their type, their serialized size and their
 * bytes.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public Object clone() throws CloneNotSupportedException;
}
