/*
 * Describes one data item of a hint packet, which is nothing, inline bytes, or a reference into a
 * sample or sample description, and writes inline and sample bytes into an outgoing packet. The
 * dataSource byte, matched against QTHintEntry's mode constants, decides which fields count, and
 * every method switches on it the same way. QTHintEntries.parseEntry fills the fields, and
 * QTHintEntry sizes packets with getPacketSize, then calls fillPacket on each item in order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	public byte dataSource = 0;

	public int dataSize = 0;
	/**
	 * Immediate payload; parsing always copies 14 bytes here, and dataSize tells how many are
	 * used.
	 */
	public byte[] data = new byte[14];

	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	/**
	 * Immediate counts dataSize, the two reference modes count length, and no-op or unknown
	 * sources count 0.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				return dataSize;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return length;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return length;
			}
		}

		return 0;
	}

	public int getDataSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return length;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return length;
			}
		}
		return 0;
	}

	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return offset;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return offset;
			}
		}

		return 0;
	}

	/**
	 * Returns how many bytes this item occupies, and the caller advances its write position by
	 * that amount. The parameter offset is the write position, while the field is reached as
	 * this.offset.
	 */
	public int fillPacket(byte[] outBuffer, byte[] mediaData, int offset, RandomAccessFile randomFile, QTMediaCursor mediaCursor) throws Exception
	{
		int packetSize = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				// dataSize comes from the file and may exceed the 14-byte buffer, so this check
				// throws before arraycopy would.
				if (this.dataSize < 0 || this.dataSize > data.length)
					throw new Exception("Invalid immediate data size: " + this.dataSize);

				System.arraycopy(data, 0, outBuffer, offset, this.dataSize);
				packetSize += this.dataSize;
			}
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					// trackRefIndex is a signed byte, so 0xFF reads as -1 and copies from
					// mediaData in memory; non-negative values read the sample from the file.
					if (trackRefIndex < 0)
					{
						System.arraycopy(mediaData, this.offset, outBuffer, offset, this.length);
					}
					else
					{
						// After this call the cursor's file location and size belong to this
						// sample, and this.offset is added to reach the bytes inside it.
						boolean sampleCursorOpen = mediaCursor.moveToSample(sampleNumber);

						long fileLoc = mediaCursor.getFileLoc();
						randomFile.seek(fileLoc + this.offset);

						int chunkSize = (int)mediaCursor.getSize();
						if (!sampleCursorOpen)
							throw new Exception(FileChunk.getChars(37 - 63, ""));

						if (this.length > chunkSize)
							throw new Exception(FileChunk.getChars(495 / 124, "") + this.length + "" + chunkSize);

						randomFile.read(outBuffer, offset, this.length);
					}
				}
				catch (Exception e)
				{
					// Errors are only printed, and length is still counted below, so later items
					// keep their positions.
					System.out.println(Base64.copyValueOf("", 55 * 35) + e.toString());
				}

				packetSize += this.length;
			}
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				throw new Exception(Base64.copyValueOf("", -11 - 10));
			}
		}

		return packetSize;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(1 - 42, "") + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(Base64.copyValueOf("", -24 - 6) + dataSize + "\n");
				sb.append(FileChunk.getChars(102 + 49, "") + DebugUtils.formatBytesShort(this.data) + "\n");
			}
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(FileChunk.getChars(103 - 32, "") + trackRefIndex + "\n");
				sb.append(Base64.copyValueOf("", 1202 / 190) + length + "\n");
				sb.append(FileChunk.getChars(59 + 4, "") + sampleNumber + "\n");
				sb.append(Base64.copyValueOf("", -42 - -45) + offset + "\n");
				sb.append(Base64.copyValueOf("", 57 * 33) + bytesPerCompressionBlock + "\n");
				sb.append(FileChunk.getChars(1040 / 206, "") + samplesPerCompressionBlock + "\n");
			}
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(FileChunk.getChars(16 + 14, "") + trackRefIndex + "\n");
				sb.append(FileChunk.getChars(33 - 45, "") + length + "\n");
				sb.append(FileChunk.getChars(970 / 236, "") + sampleDescriptionIndex + "\n");
				sb.append(FileChunk.getChars(-48 - -44, "") + offset + "\n");
				sb.append(Base64.copyValueOf("", 43 * 51) + reserved + "\n");
			}
				break;
		}
		return sb.toString();
	}

}
