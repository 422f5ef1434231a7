/*
 * Result of parseUUIDCodecAtom: the media type and codec numbers plus decoded codec details, which
 * are null when the type is neither 8 nor 9 or the length field is zero.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 22), type, codec, codecInfo);
	}
	
}
