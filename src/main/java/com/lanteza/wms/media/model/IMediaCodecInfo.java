/*
 * Codec configuration bytes that can be serialized to and deserialized from a byte array at an
 * offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] data, int offset);
	public int deserialize(byte[] data, int offset, int size);
}
