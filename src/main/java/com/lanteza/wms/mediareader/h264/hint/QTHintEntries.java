/*
 * Parses hint-sample records describing RTP packets into reusable QTHintEntry objects, each
 * holding QTHintDataEntry items. parseEntry reads a packet count and grows the entry array if
 * needed. It then walks the buffer with one running offset: fixed packet fields, an optional TLV
 * block, then the data items. Entry and item objects are overwritten on each parse, not
 * reallocated, so fields a packet does not set keep earlier values.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{

	/**
	 * Bit masks tested against the second flags byte; e.g. flags[1] = 0x05 sets hasTLV and
	 * isRFrame.
	 */
	public static final int FLAG_ISRFRAME = 1;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_HASTLV = 4;

	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows to exactly entryCount, keeping existing objects and creating new ones for the rest; it
	 * never shrinks, so a smaller count just leaves the tail unused.
	 */
	private final void growHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < newHintEntries.length; i++)
			{
				if (i < hintEntries.length)
					newHintEntries[i] = hintEntries[i];
				else
					newHintEntries[i] = new QTHintEntry();
			}
			hintEntries = newHintEntries;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		growHintEntries();
	}

	public void parseEntry(byte[] hintBuffer, int readOffset, int hrefAtomSize)
	{
		int relativeTransmissionTime;
		int size;

		// Skips four bytes before the first packet record; the count below is read from the buffer
		// start, not from readOffset.
		readOffset += 4;

		int entryCount = BufferUtils.byteArrayToInt(hintBuffer, 0, 2);
		setEntryCount(entryCount);

		for (int e = 0; e < entryCount; e++)
		{
			QTHintEntry hintEntry = this.hintEntries[e];

			relativeTransmissionTime = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
			readOffset += 4;
			hintEntry.relativeTransmissionTime = relativeTransmissionTime;

			System.arraycopy(hintBuffer, readOffset, hintEntry.headerInfo, 0, 2);
			readOffset += 2;
			// Sets the high bit of the RTP version field in the first header byte.
			hintEntry.headerInfo[0] |= 0x80;

			int seqNum = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
			readOffset += 2;
			hintEntry.seqNum = seqNum;

			System.arraycopy(hintBuffer, readOffset, hintEntry.flags, 0, 2);
			readOffset += 2;

			size = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
			readOffset += 2;
			// Grows the entry's item array before the loop below indexes up to size - 1.
			hintEntry.setDataCount(size);

			hintEntry.hasTLV = ((hintEntry.flags[1] & QTHintEntries.FLAG_HASTLV) == QTHintEntries.FLAG_HASTLV);
			hintEntry.isBFrame = ((hintEntry.flags[1] & QTHintEntries.FLAG_ISBFRAME) == QTHintEntries.FLAG_ISBFRAME);
			hintEntry.isRFrame = ((hintEntry.flags[1] & QTHintEntries.FLAG_ISRFRAME) == QTHintEntries.FLAG_ISRFRAME);

			// Reset because the entry object is reused, and a packet without a matching TLV must
			// not keep an old value.
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV)
			{
				int tlvSize = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
				readOffset += 4;

				// cursize counts the 4-byte tlvSize field itself. Example: tlvSize 20 holding one
				// 16-byte entry gives 4 + 4 + 4 + 8 = 20, so the loop ends after one pass.
				int cursize = 4;
				byte[] labelBuf = new byte[4];
				do
				{
					int tlvEntrySize = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
					readOffset += 4;
					cursize += 4;

					System.arraycopy(hintBuffer, readOffset, labelBuf, 0, 4);
					readOffset += 4;
					cursize += 4;

					if (new String(labelBuf).equals(Base64.copyValueOf("", 573 / 103)))
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);

					// Stops on a size smaller than its own header or running past the buffer; a
					// size of 0 would otherwise leave cursize and readOffset unchanged and loop
					// forever.
					if (tlvEntrySize < 8 || tlvEntrySize - 8 > hintBuffer.length - readOffset)
						break;

					cursize += tlvEntrySize - 8;
					readOffset += tlvEntrySize - 8;
				}
				while (cursize < tlvSize);
			}

			for (int d = 0; d < size; d++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[d];

				// Each non-no-op item takes 16 bytes including this source byte, while a no-op
				// item takes only this byte.
				dataEntry.dataSource = hintBuffer[readOffset];
				readOffset++;
				switch (dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						dataEntry.dataSize = BufferUtils.byteArrayToShort(hintBuffer, readOffset, 1);
						readOffset += 1;

						System.arraycopy(hintBuffer, readOffset, dataEntry.data, 0, 14);
						readOffset += 14;
					}
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						dataEntry.trackRefIndex = hintBuffer[readOffset];
						readOffset++;

						dataEntry.length = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
						readOffset += 2;

						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
						readOffset += 4;

						// Shifts the sample number down by one, e.g. 5 becomes 4; 0 is left as 0.
						if (dataEntry.sampleNumber > 0)
							dataEntry.sampleNumber--;

						dataEntry.offset = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
						readOffset += 4;

						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
						readOffset += 2;

						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
						readOffset += 2;
					}
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						dataEntry.trackRefIndex = hintBuffer[readOffset];
						readOffset++;

						dataEntry.length = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 2);
						readOffset += 2;

						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
						readOffset += 4;

						dataEntry.offset = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
						readOffset += 4;

						dataEntry.reserved = BufferUtils.byteArrayToInt(hintBuffer, readOffset, 4);
						readOffset += 4;
					}
						break;
				}
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 331 / 92) + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(FileChunk.getChars(958 / 243, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}

}
