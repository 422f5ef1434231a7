/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and writes them into one byte array,
 * optionally between a 10-byte header and a 10-byte footer. All map access goes through one
 * monitor, which getLock also hands out. serialize sizes the output from getSize, then writes
 * header, frames and footer in that order. It threads a running offset through serializeHeader,
 * serializeTags and serializeFooter, so each frame must write exactly as many bytes as its getSize
 * reports.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * 1024 is 0x0400, written into the two version bytes of both the header and the footer.
	 */
	public static final int ID3HEADER_VERSION = 1024;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	/**
	 * Bit values for the single flags byte; serialize ORs in FOOTERPRESENT before writing the
	 * header, so the header and footer carry the same flags.
	 */
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = 128;
	public static final int ID3HEADERFLAGS_EXTENDED = 64;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 32;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 16;
	
	/**
	 * Keyed by getMapIdStr, so a frame whose key matches an existing one replaces it; iteration
	 * order, and with it the order frames are serialized in, follows the HashMap, not insertion.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();

	
	/**
	 * Exposed so a caller can hold the same monitor across several calls; Java monitors are
	 * reentrant, so the methods below still work while the caller holds it.
	 */
	public Object getLock()
	{
		return lock;
	}


	public ID3Frames()
	{
		
	}

	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return (frames.size() <= 0);
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}

	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			frameList.addAll(frames.values());
		}
				
		return frameList;
	}

	
	public List<String> getFrameMapIds()
	{
		List<String> frameIds = new ArrayList<String>();
		synchronized(lock)
		{
			frameIds.addAll(frames.keySet());
		}
		return frameIds;
	}

	
	public int getSize()
	{
		int len = 0;
		synchronized(lock)
		{
			for (IID3V2Frame frame : frames.values())
				len += frame.getSize();
		}
		return len;
	}

	
	public int serializeTags(byte[] outputBuffer, int bufferOffset)
	{
		int offset = 0;
		synchronized(lock)
		{
			try
			{
				for (IID3V2Frame obj : frames.values())
					offset += obj.serialize(outputBuffer, bufferOffset+offset);
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(-43 - -3, "") + e.toString()); 
			}
		}
		return offset;
	}

	
	public static int serializeHeader(byte[] outputBuffer, int bufferOffset, int headerFlags, int tagLength)
	{
		int offset = 0;
		try
		{
			// Three identifier bytes, two version bytes, one flags byte and four size bytes make
			// up the 10 bytes of ID3HEADER_SIZE; serializeFooter writes the same layout with a
			// different identifier.
			System.arraycopy(FileChunk.getChars(-32 + 126, "").getBytes(),0,outputBuffer,bufferOffset+offset,3); offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION,outputBuffer,bufferOffset+offset,2); offset += 2;
			outputBuffer[bufferOffset+offset++] = (byte)(headerFlags&0xff);
			ID3V2Utils.intToByteArraySafeSync(tagLength,outputBuffer,bufferOffset+offset,4); offset += 4;
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(18 - -40, "") + e.toString()); 
		}
		return offset;
	}

	public static int serializeFooter(byte[] outputBuffer, int bufferOffset, int headerFlags, int tagLength)
	{
		int offset = 0;
		try
		{
			System.arraycopy(Base64.copyValueOf("", -57 - 18).getBytes(),0,outputBuffer,bufferOffset+offset,3); offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION,outputBuffer,bufferOffset+offset,2); offset += 2;
			outputBuffer[bufferOffset+offset++] = (byte)(headerFlags&0xff);
			ID3V2Utils.intToByteArraySafeSync(tagLength,outputBuffer,bufferOffset+offset,4); offset += 4;
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(974 / 193, "") + e.toString()); 
		}
		return offset;
	}
	
	public byte[] serialize()
	{
		return serialize(false,false,0);
	}

	public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags)
	{
		byte outputBuffer[] = null;
		synchronized(lock)
		{
			try
			{
				if (includeFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				// tagsLength excludes the header and footer: frames totalling 100 bytes with both
				// included give a 120-byte buffer, and 100 goes into both size fields.
				int tagsLength = getSize();
				outputBuffer = new byte[tagsLength + (includeHeader?ID3HEADER_SIZE:0) + (includeFooter?ID3FOOTER_SIZE:0)];
	
				int bufferOffset = 0;
				if (includeHeader)
					bufferOffset += serializeHeader(outputBuffer,bufferOffset,headerFlags,tagsLength);
	
				bufferOffset += serializeTags(outputBuffer,bufferOffset);
	
				if (includeFooter)
					bufferOffset += serializeFooter(outputBuffer,bufferOffset,headerFlags,tagsLength);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(23 - 46, "") + e.toString());
				e.printStackTrace();
			}
		}
		return outputBuffer;
	}
	

}
