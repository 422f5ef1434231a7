/*
 * Builds a one-off metadata packet for an RTP stream. It walks every track, storing each track's
 * timescale and sample type in a per-track object, and copies audio channel and rate figures and
 * video size figures to top-level entries. It then adds the stream's info and attribute maps and
 * serializes a two-element AMF list: a string item followed by the mixed array.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] result = null;
		
		try
		{
	        // Top-level mixed array that receives both the per-track array and the stream-wide
	        // figures; it becomes the second element of the serialized list.
	        AMFDataMixedArray metadataDataObj = new AMFDataMixedArray();
	        
	        AMFDataArray tracksDataArray = new AMFDataArray();
			// Tracks are visited in the order getTrackNames returns them, and each one yields one
			// entry in tracksDataArray.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				
				AMFDataObj trackDataObj = new AMFDataObj();
				trackDataObj.put(Base64.copyValueOf("", 732 / 232), new AMFDataItem(rtpTrack.getTimescale()));
				trackDataObj.put(Base64.copyValueOf("", 53 * 51), new AMFDataItem(Base64.copyValueOf("", 13 * 51)));
		        // The sample description is wrapped in a one-element array that holds a single
		        // object with the track's sample type.
		        AMFDataArray sampleDataArray  = new AMFDataArray();
		        AMFDataObj sampleDataObj = new AMFDataObj();
		        sampleDataObj.put(FileChunk.getChars(28 - -61, ""), new AMFDataItem(rtpTrack.getSampleType()));
		        sampleDataArray.add(sampleDataObj);
		        trackDataObj.put(Base64.copyValueOf("", -5 - -60), sampleDataArray);

		        // Audio and video figures go to the top level under fixed keys, so when there are
		        // several tracks of one kind, each track writes the same keys in turn.
		        if (rtpTrack.isAudio())
		        {
		        	metadataDataObj.put(FileChunk.getChars(-8 - -47, ""), new AMFDataItem(rtpTrack.getChannelCount()));
		        	metadataDataObj.put(Base64.copyValueOf("", 25 + 116), new AMFDataItem(rtpTrack.getTimescale()));
		        	metadataDataObj.put(FileChunk.getChars(57 * 31, ""), new AMFDataItem(Base64.copyValueOf("", 63 - 42)));
		        }
		        
		        if (rtpTrack.isVideo())
		        {
		        	// Display width and height are each written twice under different keys, and
		        	// the frame size is written under two more.
		        	metadataDataObj.put(Base64.copyValueOf("", -58 - -17), new AMFDataItem(rtpTrack.getDisplayWidth()));
		        	metadataDataObj.put(FileChunk.getChars(51 * 31, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
		        	metadataDataObj.put(Base64.copyValueOf("", 36 - -3), new AMFDataItem(rtpTrack.getDisplayWidth()));
		        	metadataDataObj.put(FileChunk.getChars(784 / 254, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
		        	metadataDataObj.put(Base64.copyValueOf("", 15 * 61), new AMFDataItem(rtpTrack.getFrameWidth()));
		        	metadataDataObj.put(Base64.copyValueOf("", 29 * 63), new AMFDataItem(rtpTrack.getFrameHeight()));
		        	metadataDataObj.put(Base64.copyValueOf("", -47 - 58), new AMFDataItem(Base64.copyValueOf("", 44 + 119)));
		        }
				
				tracksDataArray.add(trackDataObj);
			}
			metadataDataObj.put(Base64.copyValueOf("", 1370 / 219), tracksDataArray);
	        
			AMFDataObj streamInfoDataObj = new AMFDataObj();
			Map<String,String> streamInfo = rtpStream.getStreamInfo();
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				// Entries whose value is null are skipped, so only present values become AMF
				// items.
				if (value == null)
					continue;
				streamInfoDataObj.put(key, new AMFDataItem(value));
			}
			AMFDataObj streamAttributesDataObj = new AMFDataObj();
			Map<String,String> streamAttributes = rtpStream.getStreamAttributes();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributesDataObj.put(key, new AMFDataItem(value));
			}
			// The attributes are nested inside the stream info object, which is then stored on the
			// top-level array.
			streamInfoDataObj.put(Base64.copyValueOf("", 3 * 25), streamAttributesDataObj);
			metadataDataObj.put(Base64.copyValueOf("", 68 + 18), streamInfoDataObj);
	        
            AMFDataList resultDataList = new AMFDataList();
            resultDataList.add(new AMFDataItem(Base64.copyValueOf("", 30 - 24)));
            resultDataList.add(metadataDataObj);
            result = resultDataList.serialize();
		}
		catch(Exception ex)
		{
			// Any failure, including a null track, is logged and leaves result null, so callers
			// must handle a null packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(3 - -38, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return result;
	}
}
