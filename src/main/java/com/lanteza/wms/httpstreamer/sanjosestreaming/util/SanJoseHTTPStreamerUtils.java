/*
 * Encodes the first buffer of a media reader's metadata list as a Base64 string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils {
	
	/**
	 * Returns null when the list is empty or when an exception occurs, including a null list,
	 * since size() is called inside the try. It encodes the buffer's whole backing array
	 * regardless of position or limit, and array() throws for buffers without an accessible array.
	 */
	public static String extractMetaDataString(IMediaReader reader)
	{
		String metaData = null;
		List<ByteBuffer> metaList = reader.getMetadata();

		try
		{
			if (metaList.size()>0)
			{
				ByteBuffer meta = metaList.get(0); 
				metaData = Base64.encodeBytes(meta.array(), 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.copyValueOf("", 499 / 95) + e.toString());
		}
		
		return  metaData;
	}
}
