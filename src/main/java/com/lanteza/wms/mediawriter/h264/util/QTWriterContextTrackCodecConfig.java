/*
 * Holds one track's codec setup: the raw H.264 and AAC configuration bytes, plus the video size
 * and audio parameters decoded from them. Setting H.264 config bytes decodes them with
 * H264Utils.decodeAVCC and copies width and height. Setting AAC config bytes decodes them and
 * copies channel count and sample rate. An MP3 frame header can supply the audio values instead.
 * Setting pre-formatted bytes makes isPreFormatted true and replaces itemCount with the number of
 * size-prefixed entries. The plain setters can override any decoded value, and whichever call runs
 * last wins.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;

	/**
	 * Pre-formatted payload; non-null means callers can use it as-is.
	 */
	private byte[] bytes = null;
	
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * -1 means no size is known yet; only a successful H.264 decode or the setters change it.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	/**
	 * Stays 0 and 2 until an AAC config, an MP3 header or a setter supplies real values.
	 */
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	
	/**
	 * Starts at 1, then follows whichever of addDataType or setBytes ran last.
	 */
	private int itemCount = 1;
	
	public void addDataType(String s)
	{
		dataTypes.add(s);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers cannot change the internal list.
		List<String> list = new ArrayList<String>();
		list.addAll(dataTypes);
		return list;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	// counts the size-prefixed entries in the buffer
	private final int countEntries(byte [] data) {
		// Example: 20 bytes whose first size field is 8 count one entry and move to offset 8. A
		// second size field of 12 counts again, but 12 >= 20-8, so the loop stops and returns 2. A
		// zero or oversized size is still counted once before the loop stops. Trailing bytes
		// shorter than 4 are ignored.
		int listcount = 0;
		int offset = 0;
		
		while(offset + 4 <= data.length) {
			long atomsize = BufferUtils.byteArrayToLong(data, offset, 4);
			listcount++;
			if (atomsize <= 0 || atomsize >= data.length - offset)
				break;
			offset += (int)atomsize;
		}
		return listcount;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		if (bytes != null)
		{
			itemCount = countEntries(bytes);
		}
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}


	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if(this.h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(this.h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		// If decoding returns null, width and height keep their previous values.
		if(h264CodecConfigInfo !=  null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(11 * 51, "") + h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if(this.aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(this.aacCodecConfig,0);
		else
			aacFrame = null;
		// A failed decode leaves the channel count and sample rate unchanged.
		if(aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.copyValueOf("", 41 - -3) + aacFrame.toString());
		}

	}
	
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try{
			MP3HeaderData mp3data = new MP3HeaderData();
			// A sync value of 0 means no header was found, and nothing is updated.
			int sync = MP3BufferedDecoder.syncHeader((byte)0, data, mp3data);
			if(sync != 0)
			{
				MP3BufferedDecoder.decodeHeader(sync, 0, mp3data);
				// mode 3 is single channel
				audioChannelCount = mp3data.h_mode==3 ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(mp3data);
				
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(477 / 87, "") + audioChannelCount + Base64.copyValueOf("", 53 * 47) + audioSampleRate);
			
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.getChars(22 + 118, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}
	public byte[]  getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

}
