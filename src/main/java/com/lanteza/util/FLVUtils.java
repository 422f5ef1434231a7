/*
 * Reads, writes and inspects FLV data: the 13-byte file prefix, 11-byte tags each followed by a
 * 4-byte previous-tag-size trailer, and the first bytes of audio and video tag bodies, which carry
 * the codec and frame-type bits. Readers fill either AMFPacket objects or a small int[] indexed by
 * the FLV_CHUNKHEADER_ constants. Writers produce the same layout through writeChunk, which
 * writeHeader and every writePackets variant reuse. Per-stream lists of buffers and timecode
 * deltas are merged into timecode order by interleavePackets or by the list-consuming
 * writePackets, with a long[] indexed by the FLV_TCINDEX_ constants carrying running bases between
 * calls. Other helpers patch a duration in place, find a file's last timecode and rewrite
 * cue-point times inside AMF data.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static members, and no method keeps state between calls; every stream, file and
 * buffer is owned and positioned by the caller.
 */
public final class FLVUtils
{

	/**
	 * Indices into the int[] filled by readChunkHeader and readPrevChunkHeader: tag type, body
	 * size, timecode, and the first and second body bytes.
	 */
	public final static int	FLV_CHUNKHEADER_ITYPE		= 0;
	public final static int	FLV_CHUNKHEADER_ISIZE		= 1;
	public final static int	FLV_CHUNKHEADER_ITIMECODE	= 2;
	public final static int	FLV_CHUNKHEADER_FIRSTBYTE	= 3;
	public final static int	FLV_CHUNKHEADER_SECONDBYTE	= 4;
	/**
	 * HEADERSIZE is the byte count of one tag header, and BUFFERSIZE is that header plus the two
	 * body bytes the readers peek at. VALUESIZE is the length the int[] header array needs.
	 */
	public final static int	FLV_CHUNKHEADER_HEADERSIZE	= 11;
	public final static int	FLV_CHUNKHEADER_BUFFERSIZE	= 13;
	public final static int	FLV_CHUNKHEADER_VALUESIZE	= 5;

	/**
	 * Frame-type values as returned by getFrameType, which keeps only two bits, so results range
	 * from 0 to 3.
	 */
	public final static int	FLV_UFRAME					= 0;
	public final static int	FLV_KFRAME					= 1;
	public final static int	FLV_DFRAME					= 3;
	public final static int	FLV_PFRAME					= 2;

	/**
	 * Only codec 0 gets its own label; every other value keeps the default string set on the first
	 * line.
	 */
	public static String streamCodecToString(int codec)
	{
		String ret = FileChunk.getChars(63 * 41, "");
		switch (codec)
		{
		case 0:
			ret = Base64.copyValueOf("", 57 * 45);
			break;
		}
		return ret;
	}

	/**
	 * Maps a name to a numeric audio codec id by case-insensitive comparison against fixed names.
	 * The tests run in order, so the first match wins, and several names map to 10. An unmatched
	 * name gives -1, and a null argument throws NullPointerException from equalsIgnoreCase.
	 */
	public static int audioCodecStringToId(String codecStr)
	{
		int codecId = -1;
		if (codecStr.equalsIgnoreCase(FileChunk.getChars(756 / 213, "")) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", 41 * 35)) || codecStr.equalsIgnoreCase(FileChunk.getChars(12 + 56, ""))) 
		{
			codecId = 10;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 583 / 86)))
		{
			codecId = 2;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 174 / 31)))
		{
			codecId = 9;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(747 / 192, "")))
		{
			codecId = 11;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(782 / 144, "")))
		{
			codecId = 0;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 86 - 69)))
		{
			codecId = 1;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 525 / 174)))
		{
			codecId = 3;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(1218 / 198, "")))
		{
			codecId = 4;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", -6 - -12)))
		{
			codecId = 5;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", -10 - -62)))
		{
			codecId = 6;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 1195 / 215)))
		{
			codecId = 7;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 63 * 29)))
		{
			codecId = 8;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(23 * 19, "")))
		{
			codecId = 15;
		}

		return codecId;
	}

	/**
	 * Reverse lookup for ids 0 to 11 and 15. Any other id, including the -1 from
	 * audioCodecStringToId, returns the default label.
	 */
	public static String audioCodecToString(int codec)
	{
		String ret = Base64.copyValueOf("", -31 - -32);
		switch (codec)
		{
		case 0:
			ret = FileChunk.getChars(2 - -54, "");
			break;
		case 1:
			ret = FileChunk.getChars(29 * 21, "");
			break;
		case 2:
			ret = FileChunk.getChars(169 / 48, "");
			break;
		case 3:
			ret = Base64.copyValueOf("", 38 + 50);
			break;
		case 4:
			ret = Base64.copyValueOf("", 37 * 17);
			break;
		case 5:
			ret = Base64.copyValueOf("", 28 + 71);
			break;
		case 6:
			ret = Base64.copyValueOf("", 21 * 35);
			break;
		case 7:
			ret = Base64.copyValueOf("", 39 * 3);
			break;
		case 8:
			ret = FileChunk.getChars(-5 + 111, "");
			break;
		case 9:
			ret = FileChunk.getChars(1019 / 159, "");
			break;
		case 10:
			ret = FileChunk.getChars(21 * 9, "");
			break;
		case 11:
			ret = Base64.copyValueOf("", -37 - 61);
			break;
		case 15:
			ret = Base64.copyValueOf("", 9 + 112);
			break;
		}
		return ret;
	}

	/**
	 * Covers the same id set as audioCodecToString but returns the labels used in metadata;
	 * unknown ids keep the default.
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		String ret = Base64.copyValueOf("", 51 * 7);
		switch (codec)
		{
		case 0:
			ret = FileChunk.getChars(97 + 103, "");
			break;
		case 1:
			ret = FileChunk.getChars(20 - -48, "");
			break;
		case 2:
			ret = FileChunk.getChars(111 + 12, "");
			break;
		case 3:
			ret = FileChunk.getChars(-58 - -9, "");
			break;
		case 4:
			ret = Base64.copyValueOf("", 1308 / 218);
			break;
		case 5:
			ret = Base64.copyValueOf("", 459 / 113);
			break;
		case 6:
			ret = Base64.copyValueOf("", 9 - 4);
			break;
		case 7:
			ret = FileChunk.getChars(97 + 45, "");
			break;
		case 8:
			ret = Base64.copyValueOf("", 19 * 29);
			break;
		case 9:
			ret = FileChunk.getChars(18 - 9, "");
			break;
		case 10:
			ret = FileChunk.getChars(37 * 15, "");
			break;
		case 11:
			ret = Base64.copyValueOf("", 402 / 98);
			break;
		case 15:
			ret = FileChunk.getChars(83 + 34, "");
			break;
		}
		return ret;
	}

	/**
	 * Video counterpart of audioCodecStringToId. Id 7 accepts three names, 10 and 11 four each,
	 * and 9 two. Comparisons ignore case, the first match wins, and no match yields -1.
	 */
	public static int videoCodecStringToId(String codecStr)
	{
		int codecId = -1;
		if (codecStr.equalsIgnoreCase(FileChunk.getChars(3 * 23, "")) || codecStr.equalsIgnoreCase(FileChunk.getChars(2 - -16, "")) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", -66 - -45))) 
		{
			codecId = 7;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 33 - 47)))
		{
			codecId = 2;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 109 - 90)))
		{
			codecId = 3;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 15 + 71)))
		{
			codecId = 4;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 896 / 222)))
		{
			codecId = 5;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(47 - -27, "")))
		{
			codecId = 6;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 3 * 15)))
		{
			codecId = 8;
		}
		else if (codecStr.equalsIgnoreCase(Base64.copyValueOf("", 29 - 51)) || codecStr.equalsIgnoreCase(FileChunk.getChars(86 + 1, "")) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", 931 / 144)) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", 11 * 29)))
		{
			codecId = 10;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(-28 - 20, "")) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", 37 * 47)) || codecStr.equalsIgnoreCase(Base64.copyValueOf("", 581 / 99)) || codecStr.equalsIgnoreCase(FileChunk.getChars(802 / 180, "")))
		{
			codecId = 11;
		}
		else if (codecStr.equalsIgnoreCase(FileChunk.getChars(695 / 114, "")) || codecStr.equalsIgnoreCase(FileChunk.getChars(620 / 141, "")))
		{
			codecId = 9;
		}
		return codecId;
	}

	/**
	 * Labels video ids 2 to 11; ids 0, 1 and anything else return the default.
	 */
	public static String videoCodecToString(int codec)
	{
		String ret = FileChunk.getChars(-19 - 40, "");
		switch (codec)
		{
		case 2:
			ret = FileChunk.getChars(11 - 4, "");
			break;
		case 3:
			ret = Base64.copyValueOf("", 61 - 28);
			break;
		case 4:
			ret = FileChunk.getChars(-4 - -58, "");
			break;
		case 5:
			ret = Base64.copyValueOf("", 430 / 124);
			break;
		case 6:
			ret = Base64.copyValueOf("", 41 * 23);
			break;
		case 7:
			ret = FileChunk.getChars(13 * 59, "");
			break;
		case 8:
			ret = FileChunk.getChars(1336 / 212, "");
			break;
		case 9:
			ret = FileChunk.getChars(105 + 42, "");
			break;
		case 10:
			ret = Base64.copyValueOf("", 19 - 12);
			break;
		case 11:
			ret = FileChunk.getChars(-64 - -57, "");
			break;
		}
		return ret;
	}

	/**
	 * Returns metadata labels for the same video ids 2 to 11, with a default for all others.
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		String ret = FileChunk.getChars(40 + 43, "");
		switch (codec)
		{
		case 2:
			ret = Base64.copyValueOf("", -46 - -8);
			break;
		case 3:
			ret = FileChunk.getChars(-57 - -47, "");
			break;
		case 4:
			ret = Base64.copyValueOf("", 9 + 60);
			break;
		case 5:
			ret = FileChunk.getChars(15 * 11, "");
			break;
		case 6:
			ret = FileChunk.getChars(-41 - 23, "");
			break;
		case 7:
			ret = Base64.copyValueOf("", 1210 / 236);
			break;
		case 8:
			ret = Base64.copyValueOf("", 7 * 51);
			break;
		case 9:
			ret = FileChunk.getChars(1644 / 244, "");
			break;
		case 10:
			ret = FileChunk.getChars(749 / 134, "");
			break;
		case 11:
			ret = FileChunk.getChars(42 - 38, "");
			break;
		}
		return ret;
	}

	public static String frameTypeToString(int frameType)
	{
		String ret = "";
		switch (frameType)
		{
		case FLV_KFRAME:
			ret = "";
			break;
		case FLV_PFRAME:
			ret = "";
			break;
		case FLV_DFRAME:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * The frame type sits in bits 4 and 5 of a video tag's first body byte, and the 0x03 mask
	 * drops the higher bits. For example, 0x17 gives 1 (FLV_KFRAME) and 0x27 gives 2.
	 */
	public static int getFrameType(int[] chunkHeader)
	{
		return (chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The audio codec id is the whole high nibble of the first byte, so 0xAF gives 10.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * The video codec id is the low nibble, so 0x17 gives 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}
    
	/**
	 * The byte overload sign-extends before shifting, but the mask still yields the same two bits.
	 * Byte 0x97 (-105) shifts to -7, and -7 & 3 is 1, as it is for the int 0x97.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * Reads one tag from a stream positioned at a tag start, for example right after readHeader.
	 * It takes a 1-byte type, a 3-byte size, a 3-byte timecode, 4 skipped bytes, the body, and
	 * then the 4-byte trailer. readNBytes blocks until the count is met or the stream ends, so any
	 * short count means end of input, and the method then returns null.
	 */
	public static AMFPacket readChunk(InputStream fis)
	{
		byte[] buffer = new byte[4];

		if (fis == null)
			return null;

		int itag = 0;
		int isize = 0;
		long itimecode = 0;
		AMFPacket ret = null;

		try
		{
			int readBytes = 0;

			// tag type
			readBytes = fis.readNBytes(buffer, 0, 1);
			if (readBytes < 1)
				return null;
			itag = (0xFF & buffer[0]);

			// chunk size
			readBytes = fis.readNBytes(buffer, 0, 3);
			if (readBytes < 3)
				return null;
			// The value, at most 0xFFFFFF, directly sizes the body array allocated below, so a
			// single tag can allocate close to 16 MiB.
			isize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// timecode
			readBytes = fis.readNBytes(buffer, 0, 3);
			if (readBytes < 3)
				return null;
			itimecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// skip extended timecode and stream id
			readBytes = fis.readNBytes(buffer, 0, 4);
			if (readBytes < 4)
				return null;

			ret = new AMFPacket(itag, 0, isize);
			ret.setTimecode(itimecode);

			byte[] data = new byte[isize];
			readBytes = fis.readNBytes(data, 0, isize);
			// If the stream ends mid-body, the whole tag is dropped and null is returned rather
			// than a truncated packet.
			if (readBytes < isize)
				return null;
			ret.addData(data, 0, isize);

			// skip trailing previous tag size
			readBytes = fis.readNBytes(buffer, 0, 4);
			if (readBytes < 4)
				return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 1006 / 149) + e.toString());
		}

		return ret;
	}

	/**
	 * In this DataInput variant, readFully throws EOFException on a short read. The catch turns
	 * that, or any other failure, into a null return without logging, so a null result does not
	 * separate end of input from a read error.
	 */
	public static AMFPacket readChunk(DataInput fis)
	{
		byte[] buffer = new byte[4];

		if (fis == null)
			return null;

		int itag;
		int isize;
		long itimecode;
		AMFPacket ret = null;

		try
		{
			// tag type
			fis.readFully(buffer, 0, 1);
			itag = (0xFF & buffer[0]);

			// chunk size
			fis.readFully(buffer, 0, 3);
			isize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// timecode
			fis.readFully(buffer, 0, 3);
			itimecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// skip extended timecode and stream id
			fis.readFully(buffer, 0, 4);

			ret = new AMFPacket(itag, 0, isize);
			ret.setTimecode(itimecode);

			byte[] data = new byte[isize];
			fis.readFully(data);
			ret.addData(data, 0, isize);

			// skip trailing previous tag size
			fis.readFully(buffer, 0, 4);
		}
		catch (Exception e)
		{
			ret = null;
		}

		return ret;
	}

	public static void readPrevChunkHeader(RandomAccessFile fas, byte[] buffer, int[] chunkHeader)
	{
		// 127 marks an unknown tag type
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;

		if (fas == null)
			return;

		try
		{
			// The pointer must sit right after a tag's 4-byte trailer. That trailer holds header
			// plus body size (writeChunk writes size + 11), so seeking back 4 plus that value
			// lands on the tag start. Example: with the pointer at 1000 and a trailer of 111, the
			// tag starts at 885; reading 13 bytes leaves the pointer at 898.
			long filePointer = fas.getFilePointer();

			// Read last tag size
			fas.seek(filePointer - 4);

			fas.readFully(buffer, 0, 4);

			long isize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);

			// A trailer of 0, such as the one after the file prefix, or a negative value leaves
			// only the 127 marker set. The pointer is then back where it started, since reading
			// the 4 bytes returned it there.
			if (isize > 0)
			{
				fas.seek(filePointer - (4 + isize));

				fas.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				// tag type
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = (buffer[0] & 0xFF);

				// chunk size
				chunkHeader[FLV_CHUNKHEADER_ISIZE] = (buffer[1] & 0xFF);
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buffer[2] & 0xFF);
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buffer[3] & 0xFF);

				// timecode
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = (buffer[7] & 0xFF);
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[4] & 0xFF);
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[5] & 0xFF);
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[6] & 0xFF);

				// first data byte
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (buffer[11] & 0xFF);

				// second data byte
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (buffer[12] & 0xFF);

				// clean up file pointer
				fas.seek(fas.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", -27 - 42) + e.toString());
		}
	}

	/**
	 * Reads the header of the tag starting at the current pointer and peeks at its first two body
	 * bytes, then leaves the pointer at start + 11 so the body can be read next. At least 13 bytes
	 * must remain from the pointer; a shorter remainder makes readFully throw, and ITYPE is reset
	 * to 127.
	 */
	public static void readChunkHeader(RandomAccessFile fas, byte[] buffer, int[] chunkHeader)
	{
		// 127 marks an unknown tag type
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;

		if (fas == null)
			return;

		try
		{
			long filePointer = fas.getFilePointer();

			fas.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			// tag type
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = (buffer[0] & 0xFF);

			// chunk size
			chunkHeader[FLV_CHUNKHEADER_ISIZE] = (buffer[1] & 0xFF);
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buffer[2] & 0xFF);
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buffer[3] & 0xFF);

			// timecode
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = (buffer[7] & 0xFF);
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[4] & 0xFF);
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[5] & 0xFF);
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buffer[6] & 0xFF);

			// first data byte
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (buffer[11]);

			// second data byte
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (buffer[12]);

			// clean up file pointer
			fas.seek(filePointer + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}

	/**
	 * Skips the 13-byte file prefix: signature and version, flags, the 4-byte header-size field
	 * and the first trailer. None of these bytes is checked, and the header-size field is not
	 * used, so a 9-byte header is assumed.
	 */
	public static boolean readHeader(InputStream fis)
	{
		byte[] buffer = new byte[4];

		if (fis == null)
			return false;

		boolean ret = true;

		try
		{
			int readBytes = 0;

			// signature and version
			readBytes = fis.readNBytes(buffer, 0, 4);

			// flags
			if (readBytes == 4)
				readBytes = fis.readNBytes(buffer, 0, 1);

			// header size
			if (readBytes == 1)
				readBytes = fis.readNBytes(buffer, 0, 4);

			// first previous tag size
			if (readBytes == 4)
				readBytes = fis.readNBytes(buffer, 0, 4);

			// The final count reaches 4 only if every read was complete. A short readNBytes means
			// the stream has ended, so any later read returns 0 and the result is false.
			if (readBytes < 4)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 72 + 54) + e.toString());
		}

		return ret;
	}

	/**
	 * Performs the same 13-byte skip on a DataInput; a short read throws EOFException, which is
	 * logged and turns the result into false.
	 */
	public static boolean readHeader(DataInput fis)
	{
		byte[] buffer = new byte[4];

		if (fis == null)
			return false;

		boolean ret = true;

		try
		{
			// signature and version
			fis.readFully(buffer, 0, 4);

			// flags
			fis.readFully(buffer, 0, 1);

			// header size
			fis.readFully(buffer, 0, 4);

			// first previous tag size
			fis.readFully(buffer, 0, 4);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(41 - 58, "") + e.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Writes the 13-byte file prefix with no metadata tag: signature and version 1, flags 0x05,
	 * header size 9 and a zero first trailer. A null stream is logged and nothing is written. A
	 * write failure is logged and can leave a partial prefix.
	 */
	public static void writeShortHeader(OutputStream fos)
	{
		byte[] buffer = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(897 / 190, ""));
			return;
		}

		try
		{
			// now write flv header
			buffer[0] = (byte) 0x46; // the letter "F"
			buffer[1] = (byte) 0x4c; // the letter "L"
			buffer[2] = (byte) 0x56; // the letter "V"
			buffer[3] = 0x01; // format

			fos.write(buffer);

			// flags: audio and video
			buffer[0] = 0x05;
			fos.write(buffer, 0, 1);

			// header size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;
			fos.write(buffer);

			// first previous tag size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;
			fos.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(92 + 64, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of the OutputStream version, producing the same 13 bytes.
	 */
	public static void writeShortHeader(DataOutput fos)
	{
		byte[] buffer = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 77 - 54));
			return;
		}

		try
		{
			// now write flv header
			buffer[0] = (byte) 0x46; // the letter "F"
			buffer[1] = (byte) 0x4c; // the letter "L"
			buffer[2] = (byte) 0x56; // the letter "V"
			buffer[3] = 0x01; // format

			fos.write(buffer);

			// flags: audio and video
			buffer[0] = 0x05;
			fos.write(buffer, 0, 1);

			// header size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;
			fos.write(buffer);

			// first previous tag size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;
			fos.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 29 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes -1 for both codec ids and a null frame rate, which writeHeader treats as absent, so
	 * the tag holds only duration, recording date and caller metadata.
	 */
	public static void writeHeader(OutputStream fos, double duration, Map metaData)
	{
		writeHeader(fos, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes the 13-byte prefix and then one data tag (type 18) at timecode 0 holding an AMF list:
	 * a fixed string item followed by a mixed array of properties. Codec ids below 0 and a null
	 * frame rate are left out. The tag size is the serialized length, so writeChunk's trailer is
	 * that length plus 11.
	 */
	public static void writeHeader(OutputStream fos, double duration, int audiocodecid, int videocodecid, String framerate, Map metaData)
	{
		byte[] buffer = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-66 - 33, ""));
			return;
		}

		try
		{
			// now write flv header
			buffer[0] = (byte) 0x46; // the letter "F"
			buffer[1] = (byte) 0x4c; // the letter "L"
			buffer[2] = (byte) 0x56; // the letter "V"
			buffer[3] = 0x01; // format

			fos.write(buffer);

			// flags: audio and video
			buffer[0] = 0x05;
			fos.write(buffer, 0, 1);

			// header size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;
			fos.write(buffer);

			// first previous tag size
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;
			fos.write(buffer);

			// metadata tag
			int itag = 18;
			long itimecode = 0;

			// The current time is formatted with the zone and locale taken from SystemUtils, so
			// the stored date string depends on those host settings.
			Date recordingDate = new Date();
			FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(15 * 59, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String recordingDateStr = dateFormat.format(recordingDate);

			AMFDataList metaDataArray = new AMFDataList();

			AMFDataMixedArray metaObj = new AMFDataMixedArray();
			metaObj.put(FileChunk.getChars(58 + 6, ""), new AMFDataItem(duration));
			metaObj.put(Base64.copyValueOf("", 1053 / 207), new AMFDataItem(recordingDateStr));
			if (videocodecid >= 0)
				metaObj.put(FileChunk.getChars(63 * 5, ""), new AMFDataItem(videocodecid));
			if (audiocodecid >= 0)
				metaObj.put(FileChunk.getChars(-38 - 39, ""), new AMFDataItem(audiocodecid));
			if (framerate != null)
				metaObj.put(Base64.copyValueOf("", 87 + 40), new AMFDataItem(framerate));

			// Each caller value is wrapped in a one-element array for AMFUtils.convertParams, and
			// a value whose conversion returns null is skipped. Keys are cast to String, so a map
			// with other key types throws ClassCastException; the outer catch logs it after the
			// prefix has already been written.
			if (metaData != null)
			{
				Object[] metaObjAr = new Object[1];
				for (String key : (Set<String>) metaData.keySet())
				{
					metaObjAr[0] = metaData.get(key);
					AMFData[] amfDataAr = AMFUtils.convertParams(metaObjAr);
					if (amfDataAr != null)
					{
						metaObj.put(key, amfDataAr[0]);
					}

				}
			}

			metaDataArray.add(new AMFDataItem(FileChunk.getChars(965 / 233, "")));
			metaDataArray.add(metaObj);

			byte[] data = metaDataArray.serialize();
			int isize = data.length;

			// ByteBuffer.wrap gives an array offset of 0, which writeChunk relies on because it
			// writes from array() at arrayOffset().
			writeChunk(fos, ByteBuffer.wrap(data), isize, itimecode, (byte) itag);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 782 / 217) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one tag: type byte, 3-byte size, 4-byte timecode, 3 zero stream-id bytes, isize body
	 * bytes, and a trailer of isize + 11. The body comes from the backing array starting at
	 * arrayOffset, ignoring position, so the buffer must be array-backed and its data must begin
	 * at index 0. A null stream returns silently, and a null buffer gives a header and trailer
	 * with no body.
	 */
	public static void writeChunk(OutputStream fos, ByteBuffer dataBuffer, int isize, long itimecode, byte itype)
	{
		byte[] buffer = new byte[4];

		if (fos == null)
			return;

		try
		{
			// tag type
			buffer[0] = itype;
			fos.write(buffer, 0, 1);

			// chunk size
			buffer[0] = (byte) (0xFF & ((isize) >> 16));
			buffer[1] = (byte) (0xFF & ((isize) >> 8));
			buffer[2] = (byte) (0xFF & ((isize)));
			fos.write(buffer, 0, 3);

			// timecode
			buffer[0] = (byte) (0xFFL & ((itimecode) >> 16));
			buffer[1] = (byte) (0xFFL & ((itimecode) >> 8));
			buffer[2] = (byte) (0xFFL & ((itimecode)));
			buffer[3] = (byte) (0xFFL & ((itimecode) >> 24));
			fos.write(buffer, 0, 4);

			// stream id
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			fos.write(buffer, 0, 3);

			// write data
			if (dataBuffer != null)
			{
				byte[] data = dataBuffer.array();
				int dataarrayoffset = dataBuffer.arrayOffset();
				if (data != null)
					fos.write(data, dataarrayoffset, isize);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 651 / 113) + isize);
				}

			}

			// tag size: 11 byte header plus data size
			int lastTagSize = isize + 11;
			buffer[0] = (byte) (0xFF & ((lastTagSize) >> 24));
			buffer[1] = (byte) (0xFF & ((lastTagSize) >> 16));
			buffer[2] = (byte) (0xFF & ((lastTagSize) >> 8));
			buffer[3] = (byte) (0xFF & ((lastTagSize)));

			fos.write(buffer);
		}
		catch (Exception e)
		{
			// Every argument is logged to trace the failing tag, and the stream can hold a partial
			// tag afterwards.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 20 - 3) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(105 - 91, "") + itype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(33 * 31, "") + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 29 + 4) + itimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(109 + 42, "") + isize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 17 + 11) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(79 + 69, "") + fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 68 + 15) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of the OutputStream writeChunk, with the same layout, the same buffer
	 * requirements and the same logging.
	 */
	public static void writeChunk(DataOutput fos, ByteBuffer dataBuffer, int isize, long itimecode, byte itype)
	{
		byte[] buffer = new byte[4];

		if (fos == null)
			return;

		try
		{
			// tag type
			buffer[0] = itype;
			fos.write(buffer, 0, 1);

			// chunk size
			buffer[0] = (byte) (0xFF & ((isize) >> 16));
			buffer[1] = (byte) (0xFF & ((isize) >> 8));
			buffer[2] = (byte) (0xFF & ((isize)));
			fos.write(buffer, 0, 3);

			// timecode
			buffer[0] = (byte) (0xFFL & ((itimecode) >> 16));
			buffer[1] = (byte) (0xFFL & ((itimecode) >> 8));
			buffer[2] = (byte) (0xFFL & ((itimecode)));
			buffer[3] = (byte) (0xFFL & ((itimecode) >> 24));
			fos.write(buffer, 0, 4);

			// stream id
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			fos.write(buffer, 0, 3);

			// write data
			if (dataBuffer != null)
			{

				byte[] data = dataBuffer.array();
				int dataarrayoffset = dataBuffer.arrayOffset();
				if (data != null)
					fos.write(data, dataarrayoffset, isize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(116 - 114, "") + isize);

			}

			// tag size: 11 byte header plus data size
			int lastTagSize = isize + 11;
			buffer[0] = (byte) (0xFF & ((lastTagSize) >> 24));
			buffer[1] = (byte) (0xFF & ((lastTagSize) >> 16));
			buffer[2] = (byte) (0xFF & ((lastTagSize) >> 8));
			buffer[3] = (byte) (0xFF & ((lastTagSize)));

			fos.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", -2 + 14) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(534 / 102, "") + itype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(59 * 15, "") + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(112 - 41, "") + itimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 7 * 39) + isize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 23 * 45) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(63 * 3, "") + fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(20 + 70, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Slots of the long[] shared by interleavePackets and the list forms of writePackets. Each
	 * slot holds the last absolute timecode reached for audio, video or data; it is read at the
	 * start of a call and written back at the end.
	 */
	public static final int	FLV_TCINDEXAUDIO	= 0;
	public static final int	FLV_TCINDEXVIDEO	= 1;
	public static final int	FLV_TCINDEXDATA		= 2;

	/**
	 * Passes null data types, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioByteBuffers, List videoByteBuffers, List dataByteBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes,
			long tcOffset[])
	{
		return interleavePackets(audioByteBuffers, videoByteBuffers, dataByteBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, tcOffset);
	}

	/**
	 * Merges three streams into one list ordered by absolute timecode, without changing the input
	 * lists. Each timecode entry is a delta added to its stream's running base, which starts at
	 * tcOffset and then becomes that absolute time. The final bases are stored back, so a later
	 * call continues from them. On equal times data goes first, then video, then audio. Packets
	 * keep the delta as timecode and the sum as absolute timecode.
	 */
	public static List<AMFPacket> interleavePackets(List audioByteBuffers, List videoByteBuffers, List dataByteBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, List dataTypes, long tcOffset[])
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		try
		{
			long baseAudioTC = tcOffset[FLV_TCINDEXAUDIO];
			long baseVideoTC = tcOffset[FLV_TCINDEXVIDEO];
			long baseDataTC = tcOffset[FLV_TCINDEXDATA];

			int doneAudio = 0;
			int doneVideo = 0;
			int doneData = 0;

			// A finished stream stays at Long.MAX_VALUE, so it loses every comparison while any
			// other stream has entries. The loop ends once all three counters reach their list
			// sizes, and each buffer list must be at least as long as its timecode list.
			while (audioTimecodes.size() != doneAudio || videoTimecodes.size() != doneVideo || dataTimecodes.size() != doneData)
			{
				long audioTC = Long.MAX_VALUE;
				long audioNextTC = Long.MAX_VALUE;

				long videoTC = Long.MAX_VALUE;
				long videoNextTC = Long.MAX_VALUE;

				long dataTC = Long.MAX_VALUE;
				long dataNextTC = Long.MAX_VALUE;

				if (audioTimecodes.size() > doneAudio)
				{
					audioTC = (Long) audioTimecodes.get(doneAudio);
					audioNextTC = audioTC + baseAudioTC;
				}

				if (videoTimecodes.size() > doneVideo)
				{
					videoTC = (Long) videoTimecodes.get(doneVideo);
					videoNextTC = videoTC + baseVideoTC;
				}

				if (dataTimecodes.size() > doneData)
				{
					dataTC = (Long) dataTimecodes.get(doneData);
					dataNextTC = dataTC + baseDataTC;
				}

				AMFPacket packet = null;
				// Worked case: audio and video bases of 1000, audio deltas [0, 23], video deltas
				// [0, 40], and no data. The resulting order is video 1000 (the tie goes to video),
				// audio 1000, audio 1023, video 1040.
				if (dataNextTC <= videoNextTC && dataNextTC <= audioNextTC)
				{
					ByteBuffer dataBuffer = (ByteBuffer) dataByteBuffers.get(doneData);
					// When given, dataTypes must hold an Integer for each data entry, and its
					// byteValue becomes the tag type.
					byte itype = (dataTypes == null) ? (byte) 18 : ((Integer) dataTypes.get(doneData)).byteValue();
					packet = new AMFPacket();
					packet.setType(itype);
					packet.setTimecode(dataTC);
					packet.setAbsTimecode(dataNextTC);
					packet.setDataBuffer(dataBuffer);
					doneData++;
					baseDataTC = dataNextTC;
				}
				else if (videoNextTC <= audioNextTC && videoNextTC <= dataNextTC)
				{
					ByteBuffer dataBuffer = (ByteBuffer) videoByteBuffers.get(doneVideo);
					packet = new AMFPacket();
					packet.setType(9);
					packet.setTimecode(videoTC);
					packet.setAbsTimecode(videoNextTC);
					packet.setDataBuffer(dataBuffer);
					doneVideo++;
					baseVideoTC = videoNextTC;
				}
				else
				{
					ByteBuffer dataBuffer = (ByteBuffer) audioByteBuffers.get(doneAudio);
					packet = new AMFPacket();
					packet.setType(8);
					packet.setTimecode(audioTC);
					packet.setAbsTimecode(audioNextTC);
					packet.setDataBuffer(dataBuffer);
					doneAudio++;
					baseAudioTC = audioNextTC;
				}

				if (packet != null)
				{
					packetList.add(packet);
				}

			}

			// These are written only after the loop completes. If an exception stops the merge,
			// tcOffset keeps its input values and the packets built so far are returned.
			tcOffset[FLV_TCINDEXAUDIO] = baseAudioTC;
			tcOffset[FLV_TCINDEXVIDEO] = baseVideoTC;
			tcOffset[FLV_TCINDEXDATA] = baseDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(1072 / 253, "") + audioTimecodes.size() + Base64.copyValueOf("", 6 + 55) + videoTimecodes.size() + FileChunk.getChars(546 / 109, "") + dataTimecodes.size() + FileChunk.getChars(124 + 15, "") + e.toString());
			e.printStackTrace();
		}

		return packetList;
	}

	/**
	 * Writes prebuilt packets, such as those from interleavePackets, using each packet's absolute
	 * timecode minus tcOffset as the tag timecode and the buffer limit as the body length. A
	 * negative result is logged and written as 0. An exception stops at that packet, and the tags
	 * before it are already written.
	 */
	public static void writePackets(OutputStream fos, List packetList, long tcOffset)
	{
		try
		{
			for (AMFPacket packet : (List<AMFPacket>) packetList)
			{

				ByteBuffer dataBuffer = packet.getDataBuffer();

				long audioTC = packet.getAbsTimecode() - tcOffset;
				if (audioTC < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.copyValueOf("", 803 / 189) + packet.getAbsTimecode() + "" + tcOffset);
					audioTC = 0;
				}

				FLVUtils.writeChunk(fos, dataBuffer, dataBuffer.limit(), audioTC, (byte) packet.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 45 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes null data types, so data tags are written as type 18.
	 */
	public static void writePackets(OutputStream fos, List audioByteBuffers, List videoByteBuffers, List dataByteBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, long[] tcOffset)
	{
		writePackets(fos, audioByteBuffers, videoByteBuffers, dataByteBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, tcOffset);
	}

	/**
	 * Passes no timecode adjuster, so data buffers are written unchanged.
	 */
	public static void writePackets(OutputStream fos, List audioByteBuffers, List videoByteBuffers, List dataByteBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, List dataTypes, long[] tcOffset)
	{
		writePackets(fos, audioByteBuffers, videoByteBuffers, dataByteBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, tcOffset, null);
	}

	/**
	 * Merges and writes in one pass, removing each written entry from the front of its lists, so
	 * the lists must be mutable and are empty on normal return. It uses the same ordering and tie
	 * rule as interleavePackets, but writes the absolute timecode (delta plus base). When tca is
	 * given, each data buffer is passed to it with its type and absolute timecode, and a non-null
	 * return replaces the buffer before writing.
	 */
	public static void writePackets(OutputStream fos, List audioByteBuffers, List videoByteBuffers, List dataByteBuffers, List audioTimecodes, List videoTimecodes,
			List dataTimecodes, List dataTypes, long[] tcOffset, IFLVWriterAdjustTimecode tca)
	{
		try
		{
			long baseAudioTC = tcOffset[FLV_TCINDEXAUDIO];
			long baseVideoTC = tcOffset[FLV_TCINDEXVIDEO];
			long baseDataTC = tcOffset[FLV_TCINDEXDATA];

			while (true)
			{
				// The loop ends only when all three timecode lists are empty. A buffer list
				// shorter than its timecode list throws, which ends the loop through the catch.
				if (audioTimecodes.size() == 0 && videoTimecodes.size() == 0 && dataTimecodes.size() == 0)
					break;

				long audioTC = Long.MAX_VALUE;
				long videoTC = Long.MAX_VALUE;
				long dataTC = Long.MAX_VALUE;

				if (audioTimecodes.size() > 0)
				{
					audioTC = (Long) audioTimecodes.get(0);
					audioTC += baseAudioTC;
				}
				if (videoTimecodes.size() > 0)
				{
					videoTC = (Long) videoTimecodes.get(0);
					videoTC += baseVideoTC;
				}
				if (dataTimecodes.size() > 0)
				{
					dataTC = (Long) dataTimecodes.get(0);
					dataTC += baseDataTC;
				}

				if (dataTC <= videoTC && dataTC <= audioTC)
				{
					ByteBuffer dataBuffer = (ByteBuffer) dataByteBuffers.get(0);
					byte itype = (dataTypes == null) ? (byte) 18 : ((Integer) dataTypes.get(0)).byteValue();
					if (tca != null)
					{
						ByteBuffer newBuffer = tca.adjustDataTimecode(dataBuffer, itype, dataTC);
						if (newBuffer != null)
							dataBuffer = newBuffer;
					}
					FLVUtils.writeChunk(fos, dataBuffer, dataBuffer.limit(), dataTC, itype);
					baseDataTC = dataTC;

					if (dataTypes != null)
						dataTypes.remove(0);
					dataByteBuffers.remove(0);
					dataTimecodes.remove(0);
				}
				else if (videoTC <= audioTC && videoTC <= dataTC)
				{
					ByteBuffer dataBuffer = (ByteBuffer) videoByteBuffers.get(0);
					FLVUtils.writeChunk(fos, dataBuffer, dataBuffer.limit(), videoTC, (byte) 9);
					baseVideoTC = videoTC;
					videoByteBuffers.remove(0);
					videoTimecodes.remove(0);
				}
				else
				{
					ByteBuffer dataBuffer = (ByteBuffer) audioByteBuffers.get(0);
					FLVUtils.writeChunk(fos, dataBuffer, dataBuffer.limit(), audioTC, (byte) 8);
					baseAudioTC = audioTC;
					audioByteBuffers.remove(0);
					audioTimecodes.remove(0);
				}

			}

			// As in interleavePackets, the bases are saved only on normal completion, while the
			// lists have already lost every entry written before a failure.
			tcOffset[FLV_TCINDEXAUDIO] = baseAudioTC;
			tcOffset[FLV_TCINDEXVIDEO] = baseVideoTC;
			tcOffset[FLV_TCINDEXDATA] = baseDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 92 + 40) + audioTimecodes.size() + Base64.copyValueOf("", -31 - -7) + videoTimecodes.size() + Base64.copyValueOf("", -37 - 10) + dataTimecodes.size() + FileChunk.getChars(-59 - -28, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Rebases the first entry of each stream to the earliest first timecode and returns that
	 * earliest value. Only index 0 changes, which fits the merge methods above, where each later
	 * entry is added to the previous absolute time. Example: a first audio of 5000, a first video
	 * of 5020 and no data give a minimum of 5000, so audio starts at 0, video at 20, and 5000 is
	 * returned. With all lists empty, nothing changes and Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
	{
		long tcOffset = 0;
		// set base timecode
		long firstAudio = (audioTimecodes.size() > 0) ? (Long) audioTimecodes.get(0) : Long.MAX_VALUE;
		long firstVideo = (videoTimecodes.size() > 0) ? (Long) videoTimecodes.get(0) : Long.MAX_VALUE;
		long firstData = (dataTimecodes.size() > 0) ? (Long) dataTimecodes.get(0) : Long.MAX_VALUE;
		long minTC = Math.min(firstAudio, Math.min(firstVideo, firstData));

		if (audioTimecodes.size() > 0)
		{
			long audioTC = (Long) audioTimecodes.get(0);
			audioTC -= minTC;
			audioTimecodes.set(0, new Long(audioTC));
		}

		if (videoTimecodes.size() > 0)
		{
			long videoTC = (Long) videoTimecodes.get(0);
			videoTC -= minTC;
			videoTimecodes.set(0, new Long(videoTC));
		}

		if (dataTimecodes.size() > 0)
		{
			long dataTC = (Long) dataTimecodes.get(0);
			dataTC -= minTC;
			dataTimecodes.set(0, new Long(dataTC));
		}

		return minTC;
	}

	/**
	 * Overwrites the duration value of an existing file in place. It first tries a fixed position:
	 * if the 8 bytes at offset 44 equal a fixed string, the double is written at 53. Otherwise it
	 * reads the first tag after the 13-byte prefix; if that tag is type 18 or 15, it searches the
	 * body for a fixed 10-byte pattern and writes the double right after it. Nothing is written if
	 * neither check matches.
	 */
	public static void writeDuration(File outputFile, double duration)
	{
		RandomAccessFile fas = null;
		try
		{
			fas = new WowzaRandomAccessFile(outputFile.toString(), Base64.copyValueOf("", 49 * 39));

			boolean fixed = false;

			if (!fixed)
			{
				byte[] b = new byte[8];
				fas.seek(44L);
				fas.read(b);
				// The bytes are decoded with the platform default charset before the comparison,
				// and fas.read can fill fewer than 8 of them near the end of a short file.
				String str = "";
				try
				{
					str = new String(b);
				}
				catch (Exception e)
				{
				}

				if (!fixed && str != null && str.equals(FileChunk.getChars(-63 - -8, "")))
				{
					fixed = true;
					fas.seek(53L);
					// writeDouble writes 8 big-endian IEEE bytes, the encoding AMF uses for
					// numbers.
					fas.writeDouble(duration);
				}
			}

			// Check if meta data
			if (!fixed)
			{
				// Offset 13 is the first tag: 9 header bytes plus the 4-byte first trailer, as
				// written by writeHeader.
				fas.seek(13L);
				int[] chunkHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				FLVUtils.readChunkHeader(fas, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);

				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte data[] = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					fas.read(data, 0, data.length);
					// The bound data.length - 10 keeps i + 9 inside the array. A match at i puts
					// the value at body offset i + 10, and the seek turns that into a file offset
					// because the pointer is at the body's end after the read. Example: with the
					// body at 24 (13 + 11) and a match at i = 20, the double goes at 54.
					for (int i = 0; i < data.length - 10; i++)
					{
						if ((data[i + 0] == 8 && data[i + 1] == 100) && (data[i + 2] == 117 && data[i + 3] == 114) && (data[i + 4] == 97 && data[i + 5] == 116)
								&& (data[i + 6] == 105 && data[i + 7] == 111) && (data[i + 8] == 110 && data[i + 9] == 0))
						{
							fas.seek(fas.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 10);
							fas.writeDouble(duration);
							fixed = true;
							break;
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(75 - 57, "") + e.toString());
			e.printStackTrace();
		}

		// Closing runs in its own try, so the file is released even when the patch step failed.
		try
		{
			if (fas != null)
				fas.close();
			fas = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(819 / 119, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Returns a timecode for a file, trying two sources in turn. First it reads the first tag; if
	 * that is a data tag whose second AMF item is a mixed array holding a certain key, it
	 * multiplies the stored number by 1000 and rounds, so 12.3456 gives 12346. Otherwise it reads
	 * the header of the last tag through the file's final trailer. A failure in either step is
	 * logged, and the result stays 0 if neither step succeeds.
	 */
	public static long getLastTC(File flvFile)
	{
		long timecode = 0;
		boolean found = false;

		if (!found)
		{
			BufferedInputStream fis = null;
			try
			{
				fis = new BufferedInputStream(new FileInputStream(flvFile));

				// read header
				FLVUtils.readHeader(fis);

				// read first tag
				AMFPacket packet = FLVUtils.readChunk(fis);
				// readChunk returns null on short input, and getType on null throws here; the
				// catch logs it and the second method takes over.
				if (packet.getType() == 18)
				{
					AMFDataList list = new AMFDataList(packet.getData());
					// Type 8 here is the AMF type of the item, checked before the cast to
					// AMFDataMixedArray.
					if (list.size() > 1 && list.get(1).getType() == 8)
					{
						AMFDataMixedArray dataArray = (AMFDataMixedArray) list.get(1);
						if (dataArray.containsKey(Base64.copyValueOf("", 24 - -1)) == true)
						{
							timecode = Math.round(dataArray.getDouble(Base64.copyValueOf("", 1209 / 174)) * 1000.0);
							found = true;
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 5 * 23) + e.toString());
			}

			try
			{
				if (fis != null)
					fis.close();

				fis = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 1304 / 205) + e.toString());
			}
		}

		if (!found)
		{
			RandomAccessFile fas = null;
			try
			{
				fas = new WowzaRandomAccessFile(flvFile.toString(), "");

				// check that the FLV is larger than file header plus an
				// first tag size
				long flen = fas.length();
				// A length above 17 leaves room past the 13-byte prefix and the first trailer. The
				// last 4 bytes hold the final tag's header-plus-body size, so a length of 5000
				// with a trailer of 111 puts the last tag at 4885.
				if (flen > 17)
				{
					fas.seek(flen - 4);
					// readInt is big-endian and signed; a zero or negative value leaves the
					// timecode at 0.
					int lastTag = fas.readInt();
					if (lastTag > 0)
					{
						fas.seek(flen - (4 + lastTag));
						int[] chunkHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						FLVUtils.readChunkHeader(fas, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);

						// Masking returns the full 32-bit value, including the extended byte, as a
						// non-negative long.
						timecode = (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(35 * 11, "") + e.toString());
			}

			try
			{
				if (fas != null)
					fas.close();

				fas = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 51 * 31) + e.toString());
			}
		}

		return timecode;
	}

	/**
	 * A video tag counts as a key frame when its frame-type bits equal FLV_KFRAME. For codec 7 the
	 * second byte must also be 1, so codec-7 tags with a second byte of 0, which
	 * isVideoCodecConfig reports, are excluded. Tags shorter than 2 bytes or of another type
	 * return false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean ret = false;

		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			ret = getFrameType(firstByte) == FLV_KFRAME;
			if (ret)
			{
				int secondByte = packet.getSecondByte();
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					ret = false;
			}
		}

		return ret;
	}

	/**
	 * Returns true for video tags of codec 7, 10 or 11 whose second byte is 0; the frame type is
	 * not checked.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean ret = false;

		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int videocodecid = getVideoCodec(firstByte);
			if (videocodecid == 7 || videocodecid == 10 || videocodecid == 11)
			{
				if (secondByte == 0)
					ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns true only for audio tags of codec 10 whose second byte is 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean ret = false;

		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			if (getAudioCodec(firstByte) == 10 && secondByte == 0)
				ret = true;
		}

		return ret;
	}

	/**
	 * Applies only to audio tags of codec 2 with at least 5 bytes: the layer is read from the data
	 * after the first flag byte, passing offset 1 and the remaining length. Every other case
	 * returns -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int ret = -1;

		if (packet.getType() == 8)
		{
			if (packet.getSize() >= 2 && getAudioCodec(packet.getFirstByte()) == 2)
			{
				if (packet.getSize() >= 5)
				{
					byte[] headerBytes = packet.getData();
					ret = MP3Utils.getLayer(headerBytes, 1, packet.getSize() - 1);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns -1 for a non-audio or empty packet, which keeps "no audio" apart from codec 0.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int ret = -1;
		if (packet.getType() == 8 && packet.getSize() >= 1)
			ret = FLVUtils.getAudioCodec(packet.getFirstByte());

		return ret;
	}

	/**
	 * Returns -1 when the packet is not a non-empty video tag, otherwise the low nibble of its
	 * first byte.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int ret = -1;
		if (packet.getType() == 9 && packet.getSize() >= 1)
			ret = FLVUtils.getVideoCodec(packet.getFirstByte());

		return ret;
	}

	/**
	 * For video codecs 7, 10 and 11 with at least 5 bytes, returns the 3-byte value at data
	 * offsets 2 to 4 as decoded by BufferUtils.byteArrayToInt; any other packet gives 0. b[0] is
	 * widened to int with its sign, and the low-nibble mask still yields the codec id.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int ret = 0;
		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] b = packet.getData();
			int videoCodec = getVideoCodec(b[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
			{
				ret = BufferUtils.byteArrayToInt(b, 2, 3);
			}
		}
		return ret;
	}

	/**
	 * Applies the same key-frame rule to a raw tag body. It reads absolute indices 0 and 1,
	 * ignoring position, and does not check the tag type, so the caller must pass a video body.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer packet)
	{
		boolean ret = false;

		if (packet.limit() >= 2)
		{
			int firstByte = packet.get(0) & 0xff;
			ret = getFrameType(firstByte) == FLV_KFRAME;
			if (ret)
			{
				int secondByte = packet.get(1) & 0xff;
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					ret = false;
			}
		}

		return ret;
	}

	/**
	 * Array form of the same rule: it needs at least 2 bytes and, like the ByteBuffer form, does
	 * not check the type.
	 */
	public static boolean isVideoKeyFrame(byte[] packet)
	{
		boolean ret = false;

		if (packet.length >= 2)
		{
			int firstByte = packet[0] & 0xff;
			ret = getFrameType(firstByte) == FLV_KFRAME;
			if (ret)
			{
				int secondByte = packet[1] & 0xff;
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					ret = false;
			}
		}

		return ret;
	}

	/**
	 * Header-array form: it requires an ITYPE of 9 but checks no size, relying on the bytes peeked
	 * by readChunkHeader or readPrevChunkHeader. The second byte is masked because readChunkHeader
	 * stores it signed.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean ret = false;

		if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			ret = getFrameType(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
			if (ret)
			{
				int secondByte = chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
				if (getVideoCodec(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					ret = false;
			}
		}

		return ret;
	}

	/**
	 * Rewrites the cue-point time inside a packet's AMF body and returns a new packet with the
	 * same type, source and both timecodes. Null means the packet was empty, had no buffer, or the
	 * buffer-level method found nothing to change. Exceptions, including a null packet, are logged
	 * and also give null.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket updatedPacket = null;

		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer returnBuffer = FLVUtils.updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), timecode);
					if (returnBuffer != null)
					{
						// The array is sized by the limit and filled from the position, which is 0
						// for the buffer that ByteBuffer.wrap returns below, so b holds the whole
						// body; the position is reset afterwards.
						byte[] b = new byte[returnBuffer.limit()];
						int pos = returnBuffer.position();
						returnBuffer.get(b);
						returnBuffer.position(pos);
						updatedPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), b.length);
						updatedPacket.setTimecode(amfPacket.getTimecode());
						updatedPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						updatedPacket.addData(b, 0, b.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(790 / 168, "") + e.toString());
		}
		return updatedPacket;
	}

	/**
	 * Parses the buffer as an AMF list and acts only when the first item is a string matching a
	 * fixed name, ignoring case, and the second item is an object (type 3) or a mixed array (type
	 * 8). If that second item holds a certain key, a time entry is set to timecode / 1000, so 2500
	 * becomes 2.5. The list is then serialized as AMF3 for info type 15 and AMF0 otherwise; in
	 * every other case null is returned.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int infoType, long timecode)
	{
		ByteBuffer returnBuffer = null;

		try
		{
			if (dataBuffer != null && dataBuffer.limit() > 0)
			{
				AMFDataList dataList = new AMFDataList(dataBuffer);

				if (dataList != null && dataList.size() >= 2 && (dataList.get(0).getType() == 2))
				{
					if (dataList.getString(0).equalsIgnoreCase(FileChunk.getChars(13 * 21, "")))
					{

						int itype = dataList.get(1).getType();
						if (itype == 3 || itype == 8)
						{
							boolean found = false;

							switch (itype)
							{
							case 3:
								AMFDataObj obj = (AMFDataObj) dataList.get(1);
								if (obj.containsKey(Base64.copyValueOf("", 5 + 74)))
								{
									obj.put(Base64.copyValueOf("", 43 + 49), new AMFDataItem((double) timecode / 1000.0));
									found = true;
								}
								break;
							case 8:
								AMFDataMixedArray mixedArray = (AMFDataMixedArray) dataList.get(1);
								if (mixedArray.containsKey(FileChunk.getChars(19 * 17, "")))
								{
									mixedArray.put(Base64.copyValueOf("", 52 - -58), new AMFDataItem((double) timecode / 1000.0));
									found = true;
								}
								break;
							}

							if (found)
							{
								// AMF3 serialization for type 15 packets
								boolean amf3OnCuePoint = infoType == 15;
								byte[] b = dataList.serialize(amf3OnCuePoint ? 3 : 0);

								if (b != null)
								{
									returnBuffer = ByteBuffer.wrap(b);
								}
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.copyValueOf("", 31 - -12) + e.toString());
		}

		return returnBuffer;
	}

	/**
	 * Checks whether a data tag (type 18 or 15) carries a metadata name. A leading zero byte is
	 * skipped before parsing. If the first string exactly equals a fixed prefix string, the name
	 * is taken from the second item instead of the first. The name must be a string, is compared
	 * ignoring case, and must be followed by at least one more item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean isOnMetaData = false;
		int packetType = packet.getType();
		if (packetType == 18 || packetType == 15)
		{
			byte[] dataArray = packet.getData();
			if (dataArray != null && dataArray.length > 0)
			{
				int start = 0;
				if (dataArray[0] == 0)
					start++;

				AMFDataList dataList = new AMFDataList(dataArray, start, dataArray.length - start);
				if (dataList.size() > 1)
				{
					if (dataList.get(0).getType() == 2)
					{
						String amfStr = dataList.getString(0);
						int index = 0;
						if (amfStr.equals(FileChunk.getChars(1237 / 236, "")))
							index++;

						// With index 1 the list needs at least three items, and with index 0 at
						// least two, which the size check above already ensures.
						if (dataList.size() > index + 1)
						{
							if (dataList.get(index).getType() == 2)
							{
								if (dataList.getString(index).equalsIgnoreCase(Base64.copyValueOf("", 1102 / 200)))
									isOnMetaData = true;
							}
						}
					}
				}
			}
		}
		return isOnMetaData;
	}
}
