/*
 * Parses received bytes into chunked messages and dispatches each message once it is complete.
 * processNextRequest first joins any bytes held back on the client from the previous call with the
 * new buffer. It then walks the chunk headers, gathering each chunk's payload into a per-channel
 * AMFObj kept in the client's reqAMFObjs list until the message's declared size is reached.
 * Completed media messages go to the matching stream; control messages change the chunk size or
 * buffer time or handle pings; command and data messages become RequestFunction entries in the
 * caller's functionList. Bytes too short for a whole chunk, and functions still partial, are
 * stored back on the client, so calls for one client must follow arrival order.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Width of the window, in timecode units, on each side of the 24-bit wrap point that the
	 * rollover check in processNextRequest uses.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	/**
	 * Logs an error, closes the client's MINA session while ignoring any exception from close,
	 * then removes the client id from the virtual host; if either argument is null it only logs.
	 */
	private static void closeClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-6 - -41, ""));
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession!=null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{}
			}
			// Removal happens even if the session was null or its close threw.
			vhost.removeClient(client.getClientId());
		}
	}
	/**
	 * A run of bytes to parse: index is where parsing starts, and myDataLen is the end offset in
	 * myData. It is not always a length, because chunks built over the receive array keep
	 * startIndex before the data.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Parses len received bytes from startIndex in byteBuffer for client and appends finished
	 * functions to functionList; byteBuffer is released on every exit, so the caller must not use
	 * it afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int startIndex, int len, List functionList)
	{
		try{
		byte[] leftOverData = null;
		int leftOverMissing = 0;
		ContentChunk contentChunkList[] = null;
        
		// Fetch the bytes left over from the last call
		leftOverData = client.getLeftOverData();
		leftOverMissing = client.getLeftOverMissing();
		// Cleared up front, so only bytes held back by this call remain stored when it returns.
		client.clearLeftOverData();

		// Create a set of byte arrays to process that looks like one contiguous stream of bytes
		byteBuffer.position(0);
		// The backing array is used directly, so offsets into it start from startIndex and not
		// from the buffer position.
		byte[] myData = byteBuffer.array();
		int myDataLen = 0;

		// Without leftovers, the received bytes form a single chunk. With leftovers, if the received bytes
		// complete the pending message, the first chunk is the leftovers plus the missing bytes and a second
		// chunk holds the rest of the received bytes (if any); otherwise the leftovers and all received bytes
		// are joined into one chunk.
		IMediaStream stream = null;
		int prevSrc = -1;

		if (leftOverData!=null)
		{
			// leftOverMissing counts the payload bytes the held-back chunk still lacks. When it is
			// zero (the header itself was cut short) or larger than len, the leftovers and all the
			// new bytes are merged and reparsed from the held-back header.
			if (leftOverMissing>0 && leftOverMissing<=len)
			{
				// Example: 10 leftover bytes, 30 missing and len 100 give two chunks, a 40-byte
				// copy that completes the pending chunk and the other 70 bytes read in place; with
				// len 30 only the copy is needed.
				int chunkListSize = leftOverMissing<len?2:1;
				contentChunkList = new ContentChunk[chunkListSize];

				contentChunkList[0] = new ContentChunk();
				contentChunkList[0].myDataLen = leftOverMissing+leftOverData.length;
				contentChunkList[0].myData = new byte[contentChunkList[0].myDataLen];
				System.arraycopy(leftOverData, 0, contentChunkList[0].myData, 0, leftOverData.length);
				System.arraycopy(myData, startIndex, contentChunkList[0].myData, leftOverData.length, leftOverMissing);

				if (chunkListSize>1)
				{
					contentChunkList[1]  = new ContentChunk();
					// End offset, not length: with startIndex 0 and len 100, parsing runs from
					// index 30 up to 100.
					contentChunkList[1].myDataLen = startIndex+len;
					contentChunkList[1].myData = myData;
					contentChunkList[1].index = startIndex+leftOverMissing;
				}
			}
			else
			{
				contentChunkList = new ContentChunk[1];
				contentChunkList[0] = new ContentChunk();
				// Example: 20 leftover bytes and len 50 make a 70-byte copy, parsed from offset 0.
				contentChunkList[0].myDataLen = leftOverData.length+len;
				contentChunkList[0].myData = new byte[contentChunkList[0].myDataLen];
				System.arraycopy(leftOverData, 0, contentChunkList[0].myData, 0, leftOverData.length);
				System.arraycopy(myData, startIndex, contentChunkList[0].myData, leftOverData.length, len);
			}
		}
		else
		{
			contentChunkList = new ContentChunk[1];
			contentChunkList[0] = new ContentChunk();
			// No leftovers: the receive array is parsed in place from startIndex to
			// startIndex+len.
			contentChunkList[0].myDataLen = startIndex+len;
			contentChunkList[0].myData = myData;
			contentChunkList[0].index = startIndex;
		}

		// Functions left incomplete by earlier calls are taken over from the client and put back
		// into functionList; the loop at the end returns any that are still partial.
		Map partialFunctions = new HashMap();
		Map clientPartFuncs = client.getPartialFunctions();
		Iterator iter = clientPartFuncs.keySet().iterator();
		while (iter.hasNext())
		{
			Integer key = (Integer)iter.next();
			partialFunctions.put(key, clientPartFuncs.get(key));
			functionList.add(clientPartFuncs.get(key));
		}
		client.clearPartialFunctions();

		// One AMFObj per channel number, holding header fields and partial payload across chunks
		// and calls.
		List reqAMFObjs = client.getReqAMFObjs();
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance!=null)
			streams = appInstance.getStreams();

		// Local copy of the receive chunk size; a type 1 message changes it for the rest of this
		// call as well as on the client.
		int chunkSize = client.getReceiveChunkSize();
		int headerSize;
		int size;
		int remaining;
		int src;
		int type;
		int wmsNumber;
		int headerFix;

		// Channel of the previous chunk, so its AMFObj is looked up only when the channel changes.
		int wmsNumberLast = -1;
		AMFObj amfObj = null;
		int eventType = 0;

		int errCount = 0;

		for(int i=0 ; i<contentChunkList.length ; i++)
		{
			int index = contentChunkList[i].index;
			myData = contentChunkList[i].myData;
			myDataLen = contentChunkList[i].myDataLen;

			int indexMark = 0;
			int missing = 0;

			do
			{
				indexMark = index;
				headerSize = 1;
				headerFix = 0;

				// The top two bits of the first byte pick the header length. 12 bytes carry
				// timecode, size, type and src; 8 omit src; 4 carry only the timecode; 1 reuses
				// every field stored on the channel's AMFObj.
				switch(myData[index] & 0xC0)
				{
				case 0x00:
					headerSize = 12;
					break;
				case 0x40:
					headerSize = 8;
					break;
				case 0x80:
					headerSize = 4;
					break;
				case 0xC0:
					headerSize = 1;
					break;
				default:	// should never hit this
					String tFlashVer = client.getFlashVer();
					// Log possibly bad packet details
					if (tFlashVer==null)
						tFlashVer = FileChunk.getChars(29 * 61, "");
					String tDumpBytes="";
					remaining = 128;
					if (indexMark>=0)
					{
						if (remaining>(myDataLen-indexMark))
							remaining = myDataLen - indexMark;
						if (remaining>0)
							tDumpBytes = BufferUtils.encodeHexString(myData, indexMark, remaining);
					}
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 3 * 53)+ client.getClientId()+"" + tFlashVer + Base64.copyValueOf("", 282 / 75)+ (myData[index] & 0xC0) + Base64.copyValueOf("", 47 - 2)+ tDumpBytes);
					if(errCount == 0)
						errCount = 1;
					closeClient(vhost, client);
					break;
				}

				// request channel 00 id size is 2 bytes, ch 01 id size is 3 bytes
				wmsNumber = myData[index] & 0x3F;
				// Values 0 and 1 in the low six bits mean one or two more bytes hold the channel
				// number, offset by 64; example: 0x00 followed by 0x05 gives channel 69.
				if(wmsNumber <= 1)
				{
					headerFix = wmsNumber;
					index++;
					headerFix++;

					// Too few bytes for the extended channel number: rewind to the chunk start and
					// stop, so the bytes are held back as leftovers.
					if(index+headerFix > myDataLen)
					{
						index = indexMark;
						break;
					}

					wmsNumber = BufferUtils.byteArrayToInt(myData, index, headerFix, true);
					wmsNumber += 64;

					// Leaves index on the last channel byte; the increment after the header check
					// steps past it.
					index += headerFix -1;
				}


				if(wmsNumberLast != wmsNumber)
				{
					amfObj = null;

					if(wmsNumber < reqAMFObjs.size())
						amfObj = (AMFObj)reqAMFObjs.get(wmsNumber);

					if(amfObj == null)
					{
						amfObj = new AMFObj(wmsNumber, client.getObjectEncoding());
						// Pads the list with nulls so the new object can sit at index wmsNumber.
						while(reqAMFObjs.size() <= wmsNumber)
							reqAMFObjs.add(null);
						reqAMFObjs.set(wmsNumber, amfObj);
					}
					wmsNumberLast = wmsNumber;
				}

				// headerFix now counts the extra channel bytes plus the header length and is
				// checked against the end before any header field is read.
				headerFix += headerSize;
				if(index+headerFix > myDataLen)
				{
					index = indexMark;
					break;
				}

				long timecodeTemp = -1;
				index++;
				if(headerSize >= 4)
				{
					timecodeTemp = (long)BufferUtils.byteArrayToInt(myData, index, 3, false);
					// A 24-bit timecode of 0xFFFFFF flags that a 4-byte timecode follows the
					// header. The flag stays on the AMFObj for later 1-byte-header chunks until
					// the message completes.
					amfObj.setLongTimecode(timecodeTemp == 0xFFFFFF);

					index += 3;
				}
				if(headerSize >= 8)
				{
					size = BufferUtils.byteArrayToInt(myData, index, 3, false);
					index += 3;
					amfObj.setSize(size);
					type = 0xFF & myData[index];
					amfObj.setType(type);
					index++;
				}
				if(headerSize == 12)
				{
					src = BufferUtils.byteArrayToInt(myData, index, 4, true);	
					amfObj.setSrc(src);
					index += 4;
				}
				// The extended timecode is read for every chunk of a flagged message, continuation
				// chunks included.
				if(amfObj.isLongTimecode())
				{
					if(index+4 > myDataLen)
					{
						index = indexMark;
						break;
					}
					timecodeTemp = BufferUtils.byteArrayToLong(myData, index, 4, false);
					index += 4;
				}

				src = amfObj.getSrc();
				type = amfObj.getType();

				// A chunk's payload is the chunk size capped by what the message still needs;
				// example: size 300 with chunk size 128 arrives as 128, 128 and 44 bytes.
				int thisChunkSize = chunkSize;

				// A header with a timecode starts a new message, so any payload already gathered
				// for this channel is dropped.
				if(headerSize >= 4)
					amfObj.clearByteContainer();

				// Negative when the stored level exceeds the declared size.
				remaining = amfObj.getSize() - amfObj.getByteContainerLevel();
				if (remaining < 0)	// invalid
				{
					String tFlashVer = client.getFlashVer();
					// Log possibly bad packet details
					if (tFlashVer==null)
						tFlashVer = Base64.copyValueOf("", -39 - 46);
					String tDumpBytes="";
					remaining = 128;
					if (indexMark>=0)
					{
						if (remaining > (myDataLen-indexMark))
							remaining = myDataLen - indexMark;
						if (remaining>0)
							tDumpBytes = BufferUtils.encodeHexString(myData, indexMark, remaining);
					}
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-2 + 26, "") + client.getClientId()+"" + tFlashVer + Base64.copyValueOf("", 63 - 31)+ headerSize + ""+ amfObj.getByteContainerLevel() + "" + tDumpBytes);
					if(errCount == 0)
						errCount = 1;
					closeClient(vhost, client);
					// A zero length lets the step finish without reading payload once the client
					// has been closed.
					remaining = 0;
				}
				if (thisChunkSize > remaining)
					thisChunkSize = remaining;

				if ((index+thisChunkSize) > myDataLen)
				{
					// can't add full chunk, add missing and jump out
					missing = thisChunkSize-(myDataLen-index);
					index = indexMark;
					break;
				}

				// Assign correct timecode
				if(timecodeTemp == -1)	// same timecode as previous, may need to process
					timecodeTemp = amfObj.getTimecode();
				else  if(headerSize < 0x0C && !amfObj.isLongTimecode())
					amfObj.setTimecode(timecodeTemp);	// set current timecode and process
				if (amfObj.isByteContainerEmpty())	// first time thru, update abstimecode
				{
					long oldAbsTimecode = amfObj.getAbsTimecode();
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(timecodeTemp);
						String dumpInfo = Base64.copyValueOf("", 111 + 55);
					}
					else if (headerSize == 0x0C)
					{
						// handle the 24-bit timecode rolling over
						long oldAbsTimecodePrimary = amfObj.getAbsTimecode() & ~0xFFFFFFL;
						long oldAbsTimecodeSecondary = amfObj.getAbsTimecode() & 0xFFFFFFl;
						// Rollover is assumed when three things hold: the stored absolute timecode
						// is already past 24 bits, its low 24 bits are within 250 of the wrap, and
						// the new 24-bit value is within 250 below 0xFFFFFF. The value is then
						// placed just before that wrap.
						if(oldAbsTimecodePrimary > 0 && oldAbsTimecodeSecondary <= TIMEROLLOVERSLOP && timecodeTemp > (0xFFFFFF-TIMEROLLOVERSLOP) )
						{
							// Example: stored 0x1000064 (primary 0x1000000, secondary 100) and new
							// 0xFFFFA0 give 0xFFFFA0 + 0x1000000 - 0x1000000 = 0xFFFFA0.
							long newTimecode = (timecodeTemp + oldAbsTimecodePrimary) - (0x01000000);

							amfObj.setAbsTimecodeLong(newTimecode);
							String dumpInfo = Base64.copyValueOf("", 15 + 45);
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.copyValueOf("", 595 / 170) + oldAbsTimecodePrimary + FileChunk.getChars(7 + 123, "") + oldAbsTimecodeSecondary + FileChunk.getChars(21 * 55, "") + timecodeTemp + FileChunk.getChars(117 - 15, "") + newTimecode);
						}
						else
						{
							// Otherwise a 12-byte header's timecode is absolute; the first one on
							// a channel also seeds the timecode that 1-byte headers repeat.
							amfObj.setAbsTimecodeShort(timecodeTemp);
							if (oldAbsTimecode==0)
								amfObj.setTimecode(timecodeTemp);
							String dumpInfo = Base64.copyValueOf("", 104 + 18);
						}
					}
					else
					{
						// 4-, 8- and 1-byte headers carry a delta, which is passed to
						// incAbsTimecode; a 1-byte header that starts a new message repeats the
						// stored delta.
						amfObj.incAbsTimecode(timecodeTemp);
						String dumpInfo = FileChunk.getChars(288 / 81, "");
					}
				}

				List amfObjChunks = null;
				// Each parsed chunk takes the next value of a per-client counter, stored on the
				// AMFObj to mark its latest chunk.
				long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
				AMFObjChunk amfObjChunk = null;


				// The level added here is what isByteContainerFull and the remaining count are
				// measured against.
				amfObj.addChunk(myData, index, thisChunkSize);
				amfObj.incByteContainerLevel(thisChunkSize);
				amfObj.setChunkCounter(lastReqChunkCounter);


				boolean byteContainerFull = amfObj.isByteContainerFull();
				// packet complete
				if (byteContainerFull)
				{
					// The chunk list and first chunk are captured before the container is cleared;
					// control messages read their fields from the first chunk only.
					amfObjChunks = amfObj.getChunks();
					if (amfObjChunks.size()>0)
					{
						amfObjChunk = (AMFObjChunk) amfObjChunks.get(0);
					}
					// Clearing the container and resetting the long-timecode flag leave the
					// channel ready for the next message.
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				// Every 100 chunks, check whether the bytes pending in incomplete messages of other channels exceed getMaximumPendingReadBytes(); if so, close the client.
				if (lastReqChunkCounter%100==0)
				{
					long totalBytes = 0;
					long totalObjLevel = 0;
					long chunkCounterDeltaMax = 0;
					Iterator it = reqAMFObjs.iterator();
					while (it.hasNext())
					{
						AMFObj tmpObj = (AMFObj)it.next();
						if (tmpObj!=null)
						{
							long objLevel = tmpObj.getByteContainerLevel();
							if (objLevel>0)
							{
								totalBytes += objLevel;
								// Only channels that did not receive the current chunk and whose
								// numbers are above 63 count toward totalObjLevel.
								if (tmpObj.getChunkCounter() != lastReqChunkCounter)
								{
									if(tmpObj.getId() > 63)
									{
										long lastChunkCounterDelta = lastReqChunkCounter - tmpObj.getChunkCounter();
										if (lastChunkCounterDelta>chunkCounterDeltaMax)
											chunkCounterDeltaMax = lastChunkCounterDelta;
										totalObjLevel += objLevel;
									}
								}
							}
						}
					}

					long lastMaxPendingReadBytes = client.getMaximumPendingReadBytes();
					// A limit of zero or less turns the check off.
					if (lastMaxPendingReadBytes>0 && totalObjLevel>lastMaxPendingReadBytes)
					{
						String tFlashVer = client.getFlashVer();
						if (tFlashVer == null)
							tFlashVer = Base64.copyValueOf("", 326 / 68);
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 30 - 60)+ client.getClientId()+"" + tFlashVer + Base64.copyValueOf("", 8 - -10)+ type + Base64.copyValueOf("", 732 / 130)+ amfObj.getSize() + Base64.copyValueOf("", 39 - -18) + totalObjLevel + "" + lastMaxPendingReadBytes);
						closeClient(vhost, client);
					}
				}

				// This code is where we actually process packets upon completion
				if (byteContainerFull)
				{
					// audio (8), video (9), AMF0 data (18), AMF3 data (15)
					if ((type==8 ||
							type==9 ||
							type==18 ||
							type==15) &&
							src>0)
					{
						// The stream lookup is redone only when src differs from the last stream
						// found.
						if (src!=prevSrc)
							stream = streams.getStream(client, src);

						if (stream!=null)
						{
							IClient destClient = stream.getClient();
							// A stream owned by another client is ignored, and this message's data
							// is not delivered to it.
							if (destClient!=null && destClient.getClientId()!=client.getClientId())
							{
								stream = null;
							}
						}

						if (stream!=null)
						{
							// prevSrc is set only on success; a failed lookup resets it, so the
							// next message looks again.
							prevSrc = src;
							size = amfObj.getSize();

							if (type==8)
							{
								stream.setAudioSize(size);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.setHeaderSize(headerSize);
								stream.startAudioPacket();

								iter = amfObjChunks.iterator();
								while (iter.hasNext())
								{
									AMFObjChunk mediaChunk = (AMFObjChunk) iter.next();
									stream.addAudioData(mediaChunk.buffer, mediaChunk.offset, mediaChunk.len);
								}

							}
							else if (type==9)
							{
								stream.setVideoSize(size);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.setHeaderSize(headerSize);
								stream.startVideoPacket();

								iter = amfObjChunks.iterator();
								while (iter.hasNext())
								{
									AMFObjChunk mediaChunk = (AMFObjChunk) iter.next();
									stream.addVideoData(mediaChunk.buffer, mediaChunk.offset, mediaChunk.len);
								}
							}
							else if (type==18 || type==15)
							{
								stream.setDataType(type);
								stream.setDataSize(size);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.setHeaderSize(headerSize);
								stream.startDataPacket();

								iter = amfObjChunks.iterator();
								while (iter.hasNext())
								{
									AMFObjChunk mediaChunk = (AMFObjChunk) iter.next();
									stream.addDataData(mediaChunk.buffer, mediaChunk.offset, mediaChunk.len);
								}
							}
                            
							// Counts payload, plus header, plus one byte per further chunk;
							// example: 300 bytes, a 12-byte header and chunk size 128 give 300 +
							// 12 + 2 = 314.
							int incBytes = size + headerSize + (size/chunkSize);
							client.incrementMediaInBytes(incBytes);
							stream.incrementMediaInBytes(incBytes);
						}
						else
							prevSrc = -1;
					}

					if ((type!=8) &&
						(type!=9))
					{

						if (type==1)	// set chunk size, we expect single chunk in list
						{
							if (amfObjChunk != null)
							{
								// The new chunk size is read from the start of the payload; a
								// value of zero or less closes the client and keeps the old size.
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									chunkSize = newChunkSize;
								else
								{
									if(errCount == 0)
										errCount = 1;
									closeClient(vhost, client);
								}
							}
							// Stored on the client even when unchanged, so the next call starts
							// with it.
							client.setReceiveChunkSize(chunkSize);
						}
						else if (type==3)	// acknowledgement, value is read but not used
						{
							int ctrlReset = 0;
							if (amfObjChunk != null)
								ctrlReset = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type==4)	// user control event; event 3 sets the buffer time
						{
							eventType = 0;
							if (amfObjChunk != null)
								eventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
							if (eventType == 0x03)
							{
								int destStreamID = 0;
								int bufferMs = 0;
								if (amfObjChunk != null)
								{
									destStreamID = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
									bufferMs = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);
								}
								// Stream id 0 sets the client's own buffer time. Any other id
								// becomes a type 20 function aimed at that stream, handled with
								// the other queued commands.
								if (destStreamID == 0)
									client.setBufferTime(bufferMs);
								else
								{
									AMFDataList dataList = new AMFDataList();
									dataList.add(new AMFDataItem(FileChunk.getChars(43 + 48, "")));
									dataList.add(new AMFDataItem(0.0));
									dataList.add(new AMFDataItem());
									dataList.add(new AMFDataItem((double)bufferMs));

									// The serialized list becomes the whole payload, sent with the
									// control message's timecode and channel.
									byte[] buff = dataList.serialize();
									RequestFunction buffTimeSetFunc = new RequestFunction();
									buffTimeSetFunc.setSize(buff.length);
									buffTimeSetFunc.setSrc(destStreamID);
									buffTimeSetFunc.setType(20);
									buffTimeSetFunc.setTimecode(amfObj.getAbsTimecode());
									buffTimeSetFunc.setWmsNumber(wmsNumber);
									buffTimeSetFunc.addData(buff, 0, buff.length);
									functionList.add(buffTimeSetFunc);
								}
							}
							else if (eventType == 0x06)	// ping request
							{
								int who = 0;
								if (amfObjChunk != null)
								{
									who = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								}
								byte buff []={};
								ResponseFunction resp = new ResponseFunction(client);
								resp.addBytes(buff);
								client.getRespFunctions().add(resp);	// queue the response
							}
							else if(eventType ==0x07)
							{
								int responseNumber = 0;
								if (amfObjChunk != null)
									responseNumber = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// Reply to an earlier ping: the 4-byte value after the event type
								// goes to handlePingResult.
								client.handlePingResult(responseNumber, true);
							}
						}
						// AMF0 command, AMF3 command, AMF0 data, AMF3 data, AMF0 shared object, AMF3 shared object
						else if ((type==20) || 
								(type==17) ||
								(type==18) ||
								(type==15) ||
								(type==19) ||
								(type==16))
						{

							// Keyed by channel number, matching how partial functions are stored
							// on the client.
							Integer functionKey = new Integer(wmsNumber);
							RequestFunction requestFunc = (RequestFunction)partialFunctions.get(functionKey);
							// A complete message with size zero or less is logged with its payload
							// in hex and closes the client; it is not added to functionList below.
							if(amfObj.getSize() <= 0)
							{
								String tFlashVer = client.getFlashVer();
								// Log possibly bad packet details
								if(tFlashVer == null)
									tFlashVer = FileChunk.getChars(325 / 47, "");
								String tDumpBytes = "";
								remaining = 0;
								if (indexMark>=0 && amfObjChunk != null)
									tDumpBytes = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);

								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(17 * 17, "") + client.getClientId()+"" + tFlashVer + FileChunk.getChars(182 / 47, "") + type + Base64.copyValueOf("", -64 - 60)+ amfObj.getSize() + "" + tDumpBytes);
								if(errCount == 0)
									errCount = 1;
								closeClient(vhost, client);
							}

							boolean needNewRequest = requestFunc == null?true:false;
							if(needNewRequest == false)
								needNewRequest = true;
							if (needNewRequest)
							{
								// A new RequestFunction is built for each completed message,
								// copying its header values from the AMFObj.
								requestFunc = new RequestFunction();
								requestFunc.setSize(amfObj.getSize());
								requestFunc.setSrc(amfObj.getSrc());
								requestFunc.setType(type);
								requestFunc.setTimecode(amfObj.getAbsTimecode());
								requestFunc.setWmsNumber(wmsNumber);
								requestFunc.setHeaderSize(headerSize);
								partialFunctions.put(functionKey, requestFunc);
								if(amfObj.getSize() >0)
									functionList.add(requestFunc);
							}
							if (requestFunc!=null)
							{
								iter = amfObjChunks.iterator();
								while (iter.hasNext())
								{
									amfObjChunk = (AMFObjChunk) iter.next();
									requestFunc.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								}
								// byteContainerFull is true throughout this branch, so the
								// function leaves partialFunctions once its data is copied.
								if (byteContainerFull)
									partialFunctions.remove(functionKey);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(71 + 15, ""));
								if(errCount == 0)
									errCount = 1;
							}
						}
					}
				}

				// Moves past this chunk's payload; reaching myDataLen ends the do-while.
				index += thisChunkSize;

			} while (index < myDataLen);	// did we process all the bytes in the chunk
			// Only a rewind leaves index short of myDataLen. The bytes from the chunk start are
			// then stored with the missing count for the next call.
			if (index < myDataLen)	// did not process all, add bytes to save buffer
			{
				client.setLeftOverData(myData, index, myDataLen-index, missing);
			}
		}


		// Functions still partial move back to the client by channel number and are removed from
		// functionList, so the caller receives only finished ones.
		iter = functionList.iterator();
		while (iter.hasNext())
		{
			RequestFunction requestFunction = (RequestFunction)iter.next();
			if (requestFunction.isPartial())
			{
				Integer functionKey = new Integer(requestFunction.getWmsNumber());
				client.addPartialFunction(functionKey, requestFunction);
				iter.remove();
			}
		}
		}catch (Exception e){
			// Errors are logged and printed, not rethrown; the caller keeps whatever functionList
			// held when parsing stopped.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(235 / 41, "")+e.toString());
			e.printStackTrace();
		}finally{
			// Released on every path, including after an exception.
			byteBuffer.release();
		}
	}
}
