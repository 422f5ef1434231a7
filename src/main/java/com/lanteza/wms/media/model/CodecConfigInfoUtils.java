/*
 * Builds a video config description from raw bytes by dispatching on codec id (7, 10 or 11); any
 * other id returns null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] data)
	{
		ICodecConfigInfoVideo configInfo = null;
		switch (codecId)
		{
			case 7:
				configInfo = H264Utils.decodeAVCC(data);
				break;
			case 10:
				configInfo = MPEG4Utils.decodeConfigBytes(data, 0, data.length);
				break;
			case 11:
				configInfo = MPEG2Utils.decodeConfigBytes(data, 0, data.length);
				break;
		}
		
		return configInfo;
	}
}
