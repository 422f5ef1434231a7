/*
 * Represents one RTP packet described by a hint sample and writes it into a byte buffer. The
 * 12-byte RTP header combines the stored header bytes and sequence number with a timestamp and
 * SSRC supplied per call. The payload comes from the packet's data items in order. getPacketSize
 * gives the total so callers can size outBuffer before fillPacket, which itself returns nothing.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{

	/**
	 * Values of each data item's source byte, as read by QTHintEntries.parseEntry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries = null;
	/**
	 * Number of items in use; dataEntries may be longer because it never shrinks.
	 */
	public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;

	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;

	public byte[] flags = new byte[2];

	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newDataEntries.length; i++)
			{
				if (i < dataEntries.length)
					newDataEntries[i] = dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newDataEntries;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		growDataEntries();
	}

	public int getPacketSize()
	{
		int iSize = 12; // RTP header
		for (int i = 0; i < dataCount; i++)
			iSize += dataEntries[i].getPacketSize();
		return iSize;
	}

	/**
	 * Returns the first positive reference offset among the items, so an item whose offset is 0 is
	 * skipped and 0 means none was found.
	 */
	public int getPacketOffset()
	{
		int entryOffset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if (offset > 0)
			{
				entryOffset = offset;
				break;
			}
		}
		return entryOffset;
	}

	/**
	 * outBuffer needs getPacketSize() bytes from offset. The sequence number, timestamp and SSRC
	 * are written big-endian.
	 */
	public void fillPacket(byte[] outBuffer, byte[] mediaData, int offset, long timeStamp, int ssrc, RandomAccessFile randomFile, QTMediaCursor mediaCursor)
	{
		int packetStartOffs = offset;

		System.arraycopy(headerInfo, 0, outBuffer, packetStartOffs, headerInfo.length);
		packetStartOffs += headerInfo.length;

		outBuffer[packetStartOffs + 0] = (byte)((this.seqNum >> 8) & 0xFF);
		outBuffer[packetStartOffs + 1] = (byte)(this.seqNum & 0xFF);
		packetStartOffs += 2;

		// Only the low 32 bits of the long timestamp go into the header.
		outBuffer[packetStartOffs + 0] = (byte)((timeStamp >> 24) & 0xFF);
		outBuffer[packetStartOffs + 1] = (byte)((timeStamp >> 16) & 0xFF);
		outBuffer[packetStartOffs + 2] = (byte)((timeStamp >> 8) & 0xFF);
		outBuffer[packetStartOffs + 3] = (byte)(timeStamp & 0xFF);
		packetStartOffs += 4;

		outBuffer[packetStartOffs + 0] = (byte)((ssrc >> 24) & 0xFF);
		outBuffer[packetStartOffs + 1] = (byte)((ssrc >> 16) & 0xFF);
		outBuffer[packetStartOffs + 2] = (byte)((ssrc >> 8) & 0xFF);
		outBuffer[packetStartOffs + 3] = (byte)(ssrc & 0xFF);
		packetStartOffs += 4;

		// Items are appended back to back after the 12 header bytes; a failing item is printed and
		// adds nothing, so the next item writes at the same position.
		for (int i = 0; i < dataCount; i++)
		{
			int packetSize = 0;
			try
			{
				packetSize = dataEntries[i].fillPacket(outBuffer, mediaData, packetStartOffs, randomFile, mediaCursor);
				packetStartOffs += packetSize;
			}
			catch (Exception e)
			{
				System.out.println(Base64.copyValueOf("", 271 / 43) + e.toString());
			}
		}
	}

	/**
	 * Dumps the header fields and flags, then each in-use item with its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(102 - 43, "") + relativeTransmissionTime + "\n");
		sb.append(FileChunk.getChars(1123 / 176, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(FileChunk.getChars(-32 - -57, "") + seqNum + "\n");
		sb.append(FileChunk.getChars(641 / 190, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(FileChunk.getChars(57 * 5, "") + hasTLV + "\n");
		sb.append(FileChunk.getChars(102 + 81, "") + isBFrame + "\n");
		sb.append(Base64.copyValueOf("", 745 / 218) + isRFrame + "\n");
		sb.append(FileChunk.getChars(31 * 61, "") + timecodeOffset + "\n");

		sb.append(Base64.copyValueOf("", 32 + 8) + dataCount + "\n");
		for (int i = 0; i < dataCount; i++)
		{
			sb.append(FileChunk.getChars(1375 / 221, "") + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}

}
