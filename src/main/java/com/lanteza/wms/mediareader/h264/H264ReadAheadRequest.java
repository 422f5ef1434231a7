/*
 * Callers add packets in read order and set the reader, trigger and data handler, then hand the
 * request on. run reads every packet into one buffer, slot after slot in list order, holding the
 * reader's monitor so other code locking the same reader cannot move it between seek and read.
 * started lets only the first caller of run do the work, and complete with notifyAll wakes any
 * waiters. packetMap finds a packet by type and sample.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of samples read from the file in one go, on the VHost's IO scheduler or, when nothing
 * has run it yet, by the first caller that waits for it. Data track samples are turned into AMF.
 */
public class H264ReadAheadRequest implements Runnable
{
	List<H264ReadAheadPacket> packets = new ArrayList<H264ReadAheadPacket>();
	Map<String, H264ReadAheadPacket> packetMap = new HashMap<String, H264ReadAheadPacket>();
	IRandomAccessReader fileStream = null;
	QTAtomtrak dataTrack = null;
	IQTDataDataToAMF dataDataToAMFHandler = null;
	H264StreamPosition cursorPosition = null;
	int readAheadTrigger = 0;
	long totalSize = 0;
	boolean started = false;
	boolean complete = false;

	private static final String key(int type, long sample)
	{
		// "9:120" is video sample 120. A pair added twice keeps the later packet in the map, but
		// both stay in the list.
		return type + ":" + sample;
	}

	public void clear()
	{
		// Leaves the reader, trigger, data track and handler as they were.
		synchronized(this)
		{
			packets.clear();
			packetMap.clear();
			cursorPosition = null;
			totalSize = 0;
			started = false;
			complete = false;
		}
	}

	public void addPacket(int type, long sample, long fileLoc, long size, long sampleDesc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, fileLoc, size, sampleDesc);
		// A packet is after the trigger when the bytes before it already reach readAheadTrigger:
		// trigger 1000 with sizes 600, 500 and 300 marks only the third. Packets must all be added
		// before run, since totalSize sets the buffer size.
		packet.isAfterTrigger = totalSize >= readAheadTrigger;
		totalSize += size;
		packets.add(packet);
		packetMap.put(key(type, sample), packet);
	}

	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		return packetMap.get(key(type, sample));
	}

	public void run()
	{
		synchronized(this)
		{
			// A second caller returns at once; waitForComplete then waits for the first caller's
			// read to finish.
			if (started)
				return;
			started = true;
		}
		try
		{
			byte[] buffer = new byte[(int)totalSize];
			int offset = 0;
			synchronized(fileStream)
			{
				for(H264ReadAheadPacket packet : packets)
				{
					fileStream.seek(packet.fileLoc);
					int read = 0;
					// Reads until the slot is full. A short or failed read stops early and leaves
					// the rest of the slot as zeros.
					while (read < packet.size)
					{
						int len = fileStream.read(buffer, offset + read, (int)packet.size - read);
						if (len <= 0)
							break;
						read += len;
					}
					packet.buffer = buffer;
					packet.boffset = offset;
					// offset moves by the planned size even after a short read, so each packet
					// keeps its own slot.
					offset += (int)packet.size;

					// Type 18 is data. When the handler returns AMF bytes, the packet points at
					// that new array and size instead; offset has already moved by the raw size,
					// so the next slot is unaffected.
					if (packet.type == 18 && dataDataToAMFHandler != null)
					{
						byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack, buffer, packet.boffset, (int)packet.size);
						if (amfData != null)
						{
							packet.buffer = amfData;
							packet.boffset = 0;
							packet.size = amfData.length;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends the batch, and packets not yet reached keep a null buffer.
			// complete is still set below, so waiters wake up.
			WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error("H264ReadAheadRequest.run: " + e.toString());
		}
		synchronized(this)
		{
			complete = true;
			notifyAll();
		}
	}

	public void waitForComplete()
	{
		// If nobody has started the read, it runs in the calling thread; if another thread is
		// reading, this waits for its notifyAll.
		run();
		synchronized(this)
		{
			while (!complete)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					// An interrupt ends the wait early, even if the read has not finished.
					break;
				}
			}
		}
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public void setReadAheadTrigger(int readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

	public H264StreamPosition getCursorPosition()
	{
		// Kept for the caller; clear resets it to null.
		return cursorPosition;
	}

	public void setCursorPosition(H264StreamPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
}
