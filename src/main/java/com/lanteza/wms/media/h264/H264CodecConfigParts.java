/*
 * Adds SDP renderings to the inherited SPS and PPS arrays, for describing an H.264 stream over
 * RTP.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

/**
 * The SPS and PPSs of an H.264 configuration (avcC), with their SDP forms (profile-level-id, sprop-parameter-sets).
 */
public class H264CodecConfigParts extends RTPPacketCodecConfigInfo
{
	public String getProfileLevelIdStr()
	{
		// Needs at least the NAL header byte plus three bytes. A shorter or missing SPS gives an
		// empty string.
		if (sps == null || sps.length < 4)
			return "";
		// Hex of the SPS bytes starting at index 1: profile_idc, the constraint flags and
		// level_idc.
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return "";
		// The SPS comes first and each PPS follows after a comma, all in unbroken Base64. Without
		// an SPS the result is an empty string.
		StringBuilder sb = new StringBuilder(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
			sb.append(",").append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		return sb.toString();
	}
}
