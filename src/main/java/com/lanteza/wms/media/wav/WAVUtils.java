/*
 * Reads a WAV file's header into WAVHeaderInfo, then reads raw sample bytes from where the header
 * reading left the file pointer. readWAVHeader must run first: on success it leaves the
 * RandomAccessFile just past the 8-byte header of the chunk the loop searches for, and readSamples
 * reads from the current position using the recorded blockAlign. Both methods catch every
 * exception, log it at debug level and return what they have: a header with default fields, or
 * null samples.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{

	/**
	 * Reads the 4-byte RIFF id, size and type, then branches on the first subchunk id; the size
	 * and id are read only to advance the file pointer.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile file)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		
		try
		{
			byte[] data = new byte[8];
			file.readFully(data, 0, 4);
			String riff = BufferUtils.byteArrayToString(data, 0, 4);
			
			file.readFully(data, 0, 4);
			long size = BufferUtils.byteArrayToLong(data, 0, 4, true);
	
			file.readFully(data, 0, 4);
			wavHeaderInfo.riffType = BufferUtils.byteArrayToString(data, 0, 4);
			
			// Saved so the second branch can seek past that subchunk's 8-byte header.
			long filePos = file.getFilePointer();
			file.readFully(data, 0, 4);
			String subId = BufferUtils.byteArrayToString(data, 0, 4);

			if(subId.equals(FileChunk.getChars(342/49,"")))
			{
				file.readFully(data, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(data, 0, 4, true);
	
				// Seeking to fmtChunkPos + subChunkSize later skips any format bytes beyond the 16
				// read here.
				long fmtChunkPos = file.getFilePointer();
	
				// compression code - 20-21
				file.readFully(data, 0, 2);
				wavHeaderInfo.compressionCode = BufferUtils.byteArrayToInt(data, 0, 2, true);
				
				// channel count 22-23
				file.readFully(data, 0, 2);
				wavHeaderInfo.channelCount = BufferUtils.byteArrayToInt(data, 0, 2, true);
	
				// sample rate 24 - 27
				file.readFully(data, 0, 4);
				wavHeaderInfo.sampleRate = BufferUtils.byteArrayToLong(data, 0, 4, true);
	
				// byte rate 28 - 31
				file.readFully(data, 0, 4);
				wavHeaderInfo.byteRate = BufferUtils.byteArrayToLong(data, 0, 4, true);
	
				// block align 32 - 33
				file.readFully(data, 0, 2);
				wavHeaderInfo.blockAlign = BufferUtils.byteArrayToInt(data, 0, 2, true);
	
				// bits per sample 34 - 35
				file.readFully(data, 0, 2);
				wavHeaderInfo.bitsPerSample = BufferUtils.byteArrayToInt(data, 0, 2, true);
				
				// position past this chunk, any chunks before the data chunk and the data chunk header
				file.seek(fmtChunkPos + subChunkSize);
				file.readFully(data, 0, 8); // 8 is the subid (4) and size (4)
				while(!BufferUtils.byteArrayToString(data, 0, 4).equals(FileChunk.getChars(75+28,"")))
				{
					// Chunk sizes are rounded up to an even number: a size of 25 gives (25 + 1) &
					// ~1 = 26. If no chunk matches, readFully reaches end of file, throws, and the
					// catch returns the fields read so far.
					file.seek(file.getFilePointer() + (BufferUtils.byteArrayToLong(data, 4, 4, true) + 1 & ~1L));
					file.readFully(data, 0, 8);
				}
			}
			else if(subId.equals(FileChunk.getChars(75+28,"")))
			{
				file.seek(filePos + 8); // 8 is the subid (4) and size (4)
			}
			else
			{
				// The file pointer is left just after the 4-byte id.
				System.out.println(Base64.copyValueOf("", 94+117) + subId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 21*27) + e.toString());
		}
		return wavHeaderInfo;
	}

	/**
	 * Reads blockAlign × sampleFrames bytes, clamped to what remains: 4 × 1024 asks for 4096
	 * bytes, but with 1000 bytes left it reads 1000. It returns null when nothing remains or the
	 * product is not positive.
	 */
	public static byte[] readSamples(RandomAccessFile file, WAVHeaderInfo wavHeaderInfo, int sampleFrames)
	{
		byte[] data = null;
		try
		{
			int size = wavHeaderInfo.blockAlign * sampleFrames;
			if(file.getFilePointer() + size > file.length())
			{
				size = (int)(file.length() - file.getFilePointer());
			}
			if(size > 0)
			{
				data = new byte[size];
				file.readFully(data);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 300/45) + e.toString());
		}
		return data;
	}
}
