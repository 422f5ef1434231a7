/*
 * Reads a bootstrap info box from a byte array using a single running offset. It reads the header
 * fields and strings, then one segment run table with its fragment pairs, then one fragment run
 * table with its entries, copying each value into an AbstData with nested AsrtData and AfrtData.
 * Strings are null-terminated and read by readNullTerminatedString, after which the offset moves
 * past the string and its zero byte.
 */
package com.lanteza.wms.parsers.abst;

import com.lanteza.util.BufferUtils;

public class AbstParser
{
	/**
	 * Method is responsible for parsing out all of the abst data
	 * 
	 * @param data the abst data to be parsed
	 * @return AbstData
	 */
	public AbstData parseAbstBytes(byte[] data)
	{
		// Running byte offset; each read advances it by that field's width, so changing one
		// field's width shifts every later read.
		int pos = 0;
		AbstData abstData = new AbstData();
		
		abstData.bytes = data; //keep raw bytes
		
		pos+=8; //Skip the actual type and size bytes

		abstData.version = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.flags = BufferUtils.byteArrayToInt(data,pos,3);
		pos+=3;
		abstData.bootstrapVersion = BufferUtils.byteArrayToInt(data,pos,4);
		pos+=4;
		abstData.profile = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.timescale = BufferUtils.byteArrayToInt(data,pos,4);
		pos+=4;
		abstData.mediaTime = BufferUtils.byteArrayToLong(data,pos,8);
		pos+=8;
		abstData.timeCodeOffset = BufferUtils.byteArrayToLong(data,pos,8);
		pos+=8;
		// The fixed fields end at offset 37 (8 skipped, then 1+3+4+1+4+8+8 bytes), so an id "ab"
		// spans offsets 37 to 39 with its terminator, and the next read starts at 40.
		abstData.movieId = readNullTerminatedString(data,pos);
		pos+=abstData.movieId.length()+1;
		
		abstData.serverEntryCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.serverBaseURL = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.qualityEntryCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.qualitySegmentURLModifier = readNullTerminatedString(data,pos);
		pos+=abstData.qualitySegmentURLModifier.length()+1;
		abstData.drmData = readNullTerminatedString(data,pos);
		pos+=abstData.drmData.length()+1;
		abstData.metadata = readNullTerminatedString(data,pos);
		pos+=abstData.metadata.length()+1;
		abstData.segmentRunTableCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;

		abstData.asrt = new AsrtData();
		pos+=8; // skip the size and type of the table
		abstData.asrt.version = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.asrt.flags = BufferUtils.byteArrayToInt(data,pos,3);
		pos+=3;
		abstData.asrt.qualityEntryCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.asrt.qualitySegmentURLModifier = readNullTerminatedString(data,pos);
		pos+=abstData.asrt.qualitySegmentURLModifier.length()+1;
		
		// Read in the ASRT fragment pairs
        int fpLength = BufferUtils.byteArrayToInt(data,pos,4);
		pos+=4;
		// Each pair takes 8 bytes, so a count of 3 consumes 24 bytes.
		AsrtFragmentPair[] fragmentPairs = new AsrtFragmentPair[fpLength];
		for(int i=0;i<fpLength;i++) {
			fragmentPairs[i] = new AsrtFragmentPair();
			fragmentPairs[i].fp1 = BufferUtils.byteArrayToInt(data,pos,4);
			pos+=4;
			fragmentPairs[i].fp2 = BufferUtils.byteArrayToInt(data,pos,4);
			pos+=4;
		}
		abstData.asrt.fragmentPair = fragmentPairs;
		abstData.asrt.fragmentRunTableCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;

		abstData.afrt = new AfrtData();
		pos+=8; // skip the size and type of the table
		abstData.afrt.version = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.afrt.flags = BufferUtils.byteArrayToInt(data,pos,3);
		pos+=3;
		abstData.afrt.timescale = BufferUtils.byteArrayToInt(data,pos,4);
		pos+=4;
		abstData.afrt.qualityEntryCount = BufferUtils.byteArrayToInt(data,pos,1);
		pos++;
		abstData.afrt.qualitySegmentURLModifier = readNullTerminatedString(data,pos);
		pos+=abstData.afrt.qualitySegmentURLModifier.length()+1;

        // Read in the AFRT fragment entries
        int feLength = BufferUtils.byteArrayToInt(data,pos,4);
		pos+=4;
		// Each entry takes 16 bytes: 4 for the id, 8 for the accrued duration and 4 for the
		// duration; a count of 2 consumes 32 bytes.
		AfrtFragmentEntry[] aentries = new AfrtFragmentEntry[feLength];
		for(int i=0;i<feLength;i++) {
			aentries[i] = new AfrtFragmentEntry();
			aentries[i].fragmentId = BufferUtils.byteArrayToInt(data,pos,4);
			pos+=4;
			aentries[i].accruedDuration = BufferUtils.byteArrayToLong(data,pos,8);
			pos+=8;
			aentries[i].duration = BufferUtils.byteArrayToInt(data,pos,4);
			pos+=4;
		}
		abstData.afrt.fragmentEntries = aentries;

		return abstData;
	}
	
	/**
	 * Counts bytes from pos up to the first zero. A zero at pos gives an empty string, and a
	 * missing terminator runs off the array and throws ArrayIndexOutOfBoundsException.
	 */
	private final String readNullTerminatedString(byte[] data,int pos) {
		String result = "";
		int counter = 0;
		int start = pos;
		while(data[pos++]!=0) counter++;
		if(counter > 0) {
			// The terminator is excluded here, so callers add 1 for it when advancing.
			result = BufferUtils.byteArrayToString(data,start,counter);
		}
		return result;
	}
}
