/*
 * Reads the payload of an MP4 elementary-stream descriptor box into an ESDSData. parseEsdsData
 * skips the version and flags, then reads the ES descriptor, the decoder config descriptor and, if
 * present, the decoder-specific descriptor. Each descriptor header comes from readDescriptor,
 * which reads a one-byte tag and then a length from readVarLength. All three methods share one
 * 4-byte scratch buffer that the caller passes in. Read errors are printed, and whatever was
 * parsed so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	static public final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	static public final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	static public final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

	/**
	 * Each byte adds its low 7 bits, and a set high bit means another byte follows, up to four
	 * bytes (28 bits). Example: bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
	 */
	static int readVarLength(IRandomAccessReader r,byte[] rsbuff)
	{
		int val = 0;
		try
		{
			for (int i = 4; i != 0; i--)
			{
				int c;

				r.read(rsbuff, 0, 1);
				c = BufferUtils.byteArrayToInt(rsbuff,0,1);

				val <<= 7;
				val |= (c & 0x7f);
				if ((c & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 343 / 57) + e.toString());
		}

		return val;
	}
	
    static MP4Descriptor readDescriptor(IRandomAccessReader r,byte[] rsbuff)
    {
    	// Stays null if a read fails, so the caller's descriptor.tag access throws and lands in
    	// its catch.
    	MP4Descriptor descriptor = null;
		try
		{
			r.read(rsbuff, 0, 1);
	        int tag = BufferUtils.byteArrayToInt(rsbuff,0,1);
	        int len = readVarLength(r,rsbuff);
	        descriptor = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(708 / 194, "") + e.toString());
		}
        return descriptor;
    }
    	
	static ESDSData parseEsdsData(IRandomAccessReader r)
	{
		ESDSData esds = new ESDSData();

		// Four bytes is the largest single read, for the bit-rate fields.
		byte rsbuff[] = new byte[4];		
		try
		{
			
			r.seek(r.getFilePointer()+4); // skip version and flags
			MP4Descriptor descriptor = readDescriptor(r,rsbuff);
			if (descriptor.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				r.seek(r.getFilePointer()+3); // skip ES ID and stream priority
			}
			else
			{
				r.seek(r.getFilePointer()+2); // skip ES ID
			}
			
			descriptor = readDescriptor(r,rsbuff);
			if (descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				// done parsing ES descriptor, parsing decoder config descriptor
				r.read(rsbuff, 0, 1);
				esds.objecType = BufferUtils.byteArrayToInt(rsbuff,0,1);
				r.read(rsbuff, 0, 1);
				esds.streamType = BufferUtils.byteArrayToInt(rsbuff,0,1);

				r.read(rsbuff, 0, 3);
				esds.bufferSize = BufferUtils.byteArrayToInt(rsbuff,0,3);
				
				r.read(rsbuff, 0, 4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(rsbuff);
				
				r.read(rsbuff, 0, 4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(rsbuff);
				
				descriptor = readDescriptor(r,rsbuff);
				// specData stays null when this descriptor is absent or empty.
				if (descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR && descriptor.len > 0)
				{
					// found decoder specific descriptor
					esds.specData = new byte[descriptor.len];
					r.read(esds.specData, 0, descriptor.len);
				}			
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", -8 - 58) + e.toString());
		}
		
		return esds;
	}

}
