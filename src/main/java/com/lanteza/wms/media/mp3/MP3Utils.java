/*
 * Static helpers for MPEG audio built on the JavaZoom buffered decoder: mapping a layer to an
 * object type, finding the first real frame in a byte buffer, building a wave-format block from a
 * frame header, and reading the layer straight from the header bits. decodeFirstChunkMP3 and
 * mp3FrameToWaveFormatEX each create their own MP3HeaderData and call syncHeader before
 * decodeHeader, so nothing is shared between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{

	/**
	 * Upper bound on the frame size a header may imply in decodeFirstChunkMP3; headers giving
	 * larger frames are skipped.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Any layer other than 1, 2 or 3 falls back to the layer 3 object type.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		
		switch (layer)
		{
		case 1:
			objectType = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			objectType = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			objectType = OBJECTTYPE_MPEG1_LAYER3;
			break;
		}
		
		return objectType;
	}
	
	/**
	 *	Tries to determine the first frame offset in a chunk of MP3 data.  Returns the offset found or -1 if not found.
	 *
	 *	Algorithm - Every offset is tested for an MP3 header. Headers with a plausible framesize, bitrate and samples
	 *				per frame are grouped by their header bits. A frame counts as good when another frame of its group
	 *				starts where the next frame is expected.
	 *
	 *				The group with the most good frames is chosen and the offset of its first good frame (or of its
	 *				first frame if none was good) is returned.
	 */
	static public int decodeFirstChunkMP3(byte[] data, int offset, long length, int preferredFrameCount)
	{
		int firstFrameOffset = -1;
		
		byte[] headerBuffer = new byte[4];
		MP3HeaderData hd = new MP3HeaderData();
		
		// Maps a hex key of the masked header bits to the FrameInfo of every header that shares
		// those bits.
		Map map = new HashMap();
		
		// Per-group record: offset is the first header seen, offsetGood the first frame confirmed
		// by a following frame, count the number of confirmed frames. offsets and framesizes are
		// parallel lists in scan order.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public String info;
			public List offsets = new ArrayList();
			/**
			 * Each offset is stored as both key and value, so the later containsValue check asks
			 * whether a header of this group started at a given position.
			 */
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();;
			
			public FrameInfo(int off)
			{
				offset = off;
			}

			public void addFrame(int off, int framesize)
			{
				Integer i = new Integer(off);
				this.offsets.add(i);
				this.offsetMap.put(i,i);
				this.framesizes.add(new Integer(framesize));
			}
		}

		FrameInfo preferredFrameInfo = null;
		
		int testOffset = 0;
		
		// Every byte position is tried, up to length - 4. Positions are counted from offset, so
		// all stored offsets, and the returned one, are relative to offset.
		while (testOffset < length - 4)
		{
			System.arraycopy(data, testOffset+offset,headerBuffer,0,4);
			
			int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, hd);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, hd);
				int framesize = MP3BufferedDecoder.calculateFrameSize(hd);
				int sampleRate = MP3BufferedDecoder.samples_per_frame(hd);
				int bitrate = hd.bitrate_instant();
				if (framesize > 0 && framesize <= LARGEST_FRAMESIZE)
				{
					if (bitrate > 0 && sampleRate > 0)
					{
						
						// Clearing the bits in 0x7F3ff puts headers that differ only in those bits
						// into one group.
						String key = Integer.toHexString(header & ~0x7F3ff);
						
						FrameInfo offsetInfo = null;
						if (map.containsKey(key) == true)
						{
							offsetInfo = (FrameInfo)map.get(key);								
						}
						else
						{
							offsetInfo = new FrameInfo(testOffset);
							offsetInfo.info = Base64.copyValueOf("", 361 / 68)+framesize+Base64.copyValueOf("", 1374 / 253)+sampleRate+Base64.copyValueOf("", 61 - -42)+bitrate; 
							map.put(key, offsetInfo);
						}
						
						if (offsetInfo != null)
						{
							offsetInfo.addFrame(testOffset, framesize);
						}
					}
				}
			}
			
			testOffset++;
		}
		
		// Process the good frame offsets
		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			FrameInfo offsetInfo = (FrameInfo)map.get(key);
			// Frame i is confirmed when the group holds a header at its offset + framesize + 4.
			// For example, a frame at 100 with framesize 417 counts only if a header of the same
			// group was found at 521. The last frame has no successor to test.
			for(int i=0; i < offsetInfo.offsets.size()-1; i++)
			{
				int nextOffset = (Integer)offsetInfo.offsets.get(i);
				nextOffset += (Integer)offsetInfo.framesizes.get(i);
				Integer nextFrameIndex = new Integer(nextOffset+4);
				if (offsetInfo.offsetMap.containsValue(nextFrameIndex) == true)
				{
					offsetInfo.count += 1;
					if (offsetInfo.offsetGood == -1)
						offsetInfo.offsetGood = (Integer)offsetInfo.offsets.get(i);		// save offset when we had the first good offset for this group of framesizes
				}
			}
		}
		
		FrameInfo goodFrameInfo = preferredFrameInfo;
		
		if (goodFrameInfo == null)
		{
			// The strict > against a start of 0 means only a group with at least one confirmed
			// frame can win, so with no confirmed frames anywhere the result stays -1. On a tie,
			// the group met first in HashMap iteration order is kept.
			int maxGoodCount = 0;
			for(Iterator it = map.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				FrameInfo offsetInfo = (FrameInfo)map.get(key);
				if (offsetInfo.count > maxGoodCount)
				{
					goodFrameInfo = offsetInfo;
					maxGoodCount = offsetInfo.count;
				}
			}
		}

		if (goodFrameInfo != null)
		{
			firstFrameOffset = (goodFrameInfo.offsetGood == -1)?goodFrameInfo.offset:goodFrameInfo.offsetGood;
			
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.copyValueOf("", 70 + 125)+goodFrameInfo.info+Base64.copyValueOf("", 61 * 35)+preferredFrameCount+FileChunk.getChars(47 - 29, "")+firstFrameOffset+FileChunk.getChars(14 + 101, "")+goodFrameInfo.count+FileChunk.getChars(59 - 44, "")+preferredFrameInfo);
		}

		return firstFrameOffset;
	}
	
	/**
	 * Builds the 18-byte WAVEFORMATEX block for the first frame header found in frameData, or
	 * returns null if syncHeader finds no header.
	 */
	static public byte[] mp3FrameToWaveFormatEX(byte[] frameData)
	{
		byte[] waveFormatEX = null;
		
		MP3HeaderData hd = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, frameData, hd);
		if (header != 0)
		{
			waveFormatEX = new byte[18];
			
			MP3BufferedDecoder.decodeHeader(header, 0, hd);
			
	        int offset = 0;
	        
	        // Layers 1 and 2 get the MPEG format tag 0x50 and layer 3 gets the MP3 tag 0x55.
	        int formatTag = (hd.h_layer < 3)?0x50:0x55;
	        waveFormatEX[offset+0] = (byte)formatTag;
	        waveFormatEX[offset+1] = 0;
	        offset += 2;

			int sampleRate = MP3BufferedDecoder.frequency(hd);
			MP3BufferedDecoder.samples_per_frame(hd);

			int numChannels = 2;

			// Header mode 3 is single-channel and every other mode is reported as two channels.
			switch (hd.h_mode)
			{
			case 0:
				numChannels = 2;
				break;
			case 1:
				numChannels = 2;
				break;
			case 2:
				numChannels = 2;
				break;
			case 3:
				numChannels = 1;
				break;
			}

			BufferUtils.intToByteArray(numChannels, waveFormatEX, offset, 2, true);
			offset += 2;
			BufferUtils.intToByteArray(sampleRate, waveFormatEX, offset, 4, true);
			offset += 4;
			// The average byte rate is written as 0, followed by block align 1, 0 bits per sample
			// and a 0 extra-size field.
			BufferUtils.intToByteArray(0, waveFormatEX, offset, 4, true);
			offset += 4;
			waveFormatEX[offset+0] = 0x01;
			waveFormatEX[offset+1] = 0x00;
			offset += 2;
			waveFormatEX[offset+0] = 0x00;
			waveFormatEX[offset+1] = 0x00;
			offset += 2;
			BufferUtils.intToByteArray(0, waveFormatEX, offset, 2, true);
			offset += 2;
		}
		
		return waveFormatEX;
	}

	/**
	 * Reads the two layer bits (bits 1–2 of the second header byte) and maps code 1→3, 2→2, 3→1.
	 * For example, byte 0xFB has code 1 and gives layer 3, and code 0 gives 4. Returns -1 when
	 * fewer than 2 bytes are available.
	 */
	static public int getLayer(byte[] data, int offset,int size)
	{
		int layer = -1;
		if (size >= 2)  
			layer = 4 - ((data[offset+1] >> 1) & 0x03);
		return layer;
	}

}
