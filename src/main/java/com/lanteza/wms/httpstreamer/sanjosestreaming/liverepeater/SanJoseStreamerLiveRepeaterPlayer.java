/*
 * Acts as the live player on a repeater edge: it pulls San Jose packetizer items and writes them
 * to a client output stream as chunked packets. init records the packetizer and repeater names and
 * whether the repeater packetizer exists. The first buffer-level play then locks the repeater
 * streams, and close releases that lock. Each buffer-level play looks up the packetizer, fetches
 * the items after lastSequence, and passes them through sendHolders to packetOutput, which frames
 * each one against the per-stream header state kept in an AMFObj. The single-packet and
 * stream-level play overloads do no work.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer {
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> loggerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence the next fetch starts from. It is -1 before the first batch and again whenever the
	 * packetizer id changes; otherwise it is one past the last holder sent.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer where packetOutput stages headers; checkWorkBuffer only ever replaces it with
	 * a larger array.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from; -1 until one is seen, so the first batch is handled as
	 * a change of packetizer.
	 */
	private int packetizerId = -1;
	/**
	 * Keeps the missing-packetizer warning to one log line per outage; it is set back to true once
	 * a San Jose packetizer is found.
	 */
	private boolean warnEnabled = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterActive = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Ensures the stream lock is taken only on the first buffer-level play.
	 */
	private boolean firstPlay = true;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// Evaluated once at init, so whether play locks the repeater streams depends on whether
		// the repeater packetizer existed at that moment.
		repeaterActive = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	@Override
	public void close() {
		// Releases the lock taken in the first play before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows workBuffer to at least size bytes and keeps the existing array when it is already big
	 * enough; for example, a 4096-byte buffer is kept when size is 128.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean b = false;
		if (workBuffer == null)
			b = true;
		else if (workBuffer.length < size)
			b = true;
		
		if (b)
			workBuffer = new byte[size];
	}
	
	// play a single packet
	@Override
	public int play(IMediaStream stream, OutputStream outstream, AMFObj amfAudioMin, AMFObj amfVideoMin, AMFObj amfDataMin, long nIdleTime[])
	{
		// Nothing is sent per packet; all output goes through the buffer-level play below.
		return 0;
	}
	
	// play entire buffer
	@Override
	public int play(OutputStream outstream, AMFObj amfAudioMin, AMFObj amfVideoMin, AMFObj amfDataMin, long nIdleTime[])
	{
		if (firstPlay) {
			if (repeaterActive) {
				String internalStreamName = mediaStream.getName();
				// The lock is taken under the name mapped from the internal media caster name, not
				// under the raw stream name.
				String streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, internalStreamName);
				
				streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, FileChunk.getChars(-65 - -36, ""));
			}
			firstPlay = false;
		}
				
		int numOutPackets = 0;
		// The chunk size is read again on every call, and the work buffer is resized to match
		// because packetOutput stages headers in it.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
	
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			
			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, false);
			
			// A null result means no packetizer is available for this stream yet.
			if (livePacketizer == null) {
				if (warnEnabled) {
					// Only the first miss is logged; later calls stay silent until a San Jose
					// packetizer is found again.
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 1099 / 206) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.getChars(27 * 63, "") + packetizerName);
					warnEnabled = false;
				}
			}
			else {
				if (livePacketizer instanceof LiveStreamPacketizerSanJose) {
					warnEnabled = true;
					List<SanJoseRepeaterHolder> buffers = new ArrayList<SanJoseRepeaterHolder>();
					
					int id = livePacketizer.getLiveStreamPacketizerId();
					
					// A different id means the packetizer was replaced, so reading restarts from
					// -1 and a repeater message holder is queued ahead of the new items.
					if (packetizerId != id) {
						lastSequence = -1;
						
						String msg = null;
						// The message chosen depends on whether a packetizer had been seen before
						// (id above 0) or this is the first one (id still -1).
						if (packetizerId > 0)
							msg = Base64.copyValueOf("", 7 * 13);
						else
							msg = Base64.copyValueOf("", 20 - -42);
												
						SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.createRepeaterMessage(msg);
						buffers.add(holder);
					}
					packetizerId = id;
					
					((LiveStreamPacketizerSanJose)livePacketizer).getRepeaterItemsSanJose(buffers, lastSequence);
					
					// buffers may hold the queued message followed by the packetizer's items from
					// lastSequence on. An empty list leaves lastSequence unchanged, so the next
					// call asks again from the same point.
					int len = buffers.size();
					if (len > 0) {
						int numIterations = 0;
						numIterations = sendHolders(buffers, outstream, amfAudioMin, amfVideoMin, amfDataMin, nIdleTime);
						numOutPackets += numIterations;
						
						// The next fetch starts one past the last holder's sequence; for example,
						// if the last holder sent has sequence 41, the next call asks from 42.
						lastSequence = buffers.get(len - 1).getSequence() + 1;
					}
				}
			}
			
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller gets a normal return.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(85 + 36, "") + e.toString());
		}
		return numOutPackets;
	}

	@Override
	public boolean play(IMediaStream stream) {
		return true;
	}

	@Override
	public boolean play() {
		return true;
	}
	
	/**
	 * Serializes each holder in list order and writes it through packetOutput, using the header
	 * state in amfVideoMin and the shared work buffer. Holders that serialize to null are skipped,
	 * and an exception ends the rest of the batch.
	 */
	private final int sendHolders(List<SanJoseRepeaterHolder> buffers, OutputStream outstream, AMFObj amfAudioMin, AMFObj amfVideoMin, AMFObj amfDataMin, long nIdleTime[]) {
		int numOutPackets = 0;
		
		try {
			Iterator<SanJoseRepeaterHolder> i = buffers.iterator();
			while(i.hasNext()) {
				SanJoseRepeaterHolder video = i.next();
				
				SanJoseRepeaterHolderSerialized videoSerialized = video.serialize();
				if (videoSerialized == null)
					continue;
								
				packetOutput(outstream, videoSerialized.getHeader(), videoSerialized.getHoffset(), videoSerialized.getHlen(), videoSerialized.getData(), videoSerialized.getDoffset(), videoSerialized.getDlen(), videoSerialized.getTimecode(), videoSerialized.getType(), amfVideoMin, workBuffer, sendChunkSize);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 97 + 96) + e.toString());
		}
		
		return numOutPackets;
	}
	
	/**
	 * Writes one message as a chunk header followed by hlen bytes of hd and plen bytes of pd,
	 * split into pieces of at most outBufSize bytes, and returns the bytes written. The header is
	 * compressed against what amfData remembers from the previous message: each changed field
	 * enlarges it, giving 1, 4, 8 or 12 bytes. outBuf must hold at least 12 bytes because fields
	 * are staged at indices 0 to 11.
	 */
	public int packetOutput(OutputStream outstream, byte hd[], int hoffset, int hlen,
			byte pd[], int poffset, int plen, long timecode, int mpegtype, AMFObj amfData, byte outBuf[], int outBufSize) {
		int numBytesRead = 0;
		try {
			
			int streamId = amfData.getId();
			int src = 1;
			int len = hlen + plen;
			// A full header is forced for the first message on the stream or when the timecode
			// goes backwards, so the delta sent is never negative.
			boolean doFullPacket = amfData.isNew();
			IFasterByteArrayWriteReference fastOutputStream = null;	
			if (outstream instanceof IFasterByteArrayWriteReference)
				fastOutputStream = (IFasterByteArrayWriteReference) outstream;
			
			if (!doFullPacket)
				doFullPacket = (timecode < amfData.getAbsTimecode());
	
			long deltaTimecode;
			// A full header carries the absolute timecode, otherwise the delta; for example, a
			// previous timecode of 1000 and a current one of 1040 give 40.
			if (doFullPacket)
				deltaTimecode = timecode;
			else
				deltaTimecode = timecode - amfData.getAbsTimecode();
	
			//set the absolute timecode
			amfData.setAbsTimecodeLong(timecode);
			
			boolean headerLargerFormat = doFullPacket;
			amfData.setNew(false);
			int fmt = 1;
	
			// The size starts at the 1-byte basic header and grows with each field written below:
			// source +4, length and type +4, timecode +3.
			int headerSize = fmt;
	
			outBuf[0] = (byte) (0xff & streamId);
			// The source id goes into bytes 8 to 11, low byte first. Setting headerLargerFormat
			// forces the length and timecode fields as well, making a 12-byte header.
			if (doFullPacket || (amfData.getSrc() != src)) {
				outBuf[8] = (byte) (0xff & src);
				outBuf[9] = (byte) (0xff & (src >> 8));
				outBuf[10] = (byte) (0xff & (src >> 16));
				outBuf[11] = (byte) (0xff & (src >> 24));
				amfData.setSrc(src);
	
				headerSize += 4;
				headerLargerFormat = true;
			}
			// The length is 24-bit big-endian in bytes 4 to 6, with the type in byte 7. A changed
			// length alone yields 1+4+3 = 8 bytes, because the timecode then follows.
			if (headerLargerFormat || (amfData.getSize() != len)) {
				outBuf[4] = (byte) (0xff & (len >> 16));
				outBuf[5] = (byte) (0xff & (len >> 8));
				outBuf[6] = (byte) (0xff & len);
				outBuf[7] = (byte) mpegtype;
				amfData.setSize(len);
				amfData.setType(mpegtype);
	
				headerSize += 4;
				headerLargerFormat = true;
			}
	
			boolean isExtendedTimecode = false;
	
			// The timecode is written when a larger header is already being built, when the delta
			// changed, or after a full header. A change in timecode alone gives 1+3 = 4 bytes.
			if (headerLargerFormat || (amfData.getTimecode() != deltaTimecode) || amfData.isLastSentAbsTimecode()) {
				long mod = deltaTimecode;
				// Only the low 24 bits are sent, and the all-ones value becomes 0; for example, a
				// delta of 0x1000005 goes out as 5.
				mod = mod & 0x00FFFFFF;
				if (mod == 0x00FFFFFF)
					mod = 0;
	
				outBuf[1] = (byte) (0xff & (mod >> 16));
				outBuf[2] = (byte) (0xff & (mod >> 8));
				outBuf[3] = (byte) (0xff & mod);
				// After a full header the stored delta is 0, so the next message with a nonzero
				// delta writes its timecode again.
				amfData.setTimecode(doFullPacket ? 0 : deltaTimecode);
	
				headerSize += 3;
				headerLargerFormat = true;
			}
			amfData.setLastSentAbsTimecode(doFullPacket);
	
			// Stream ids from 64 up need a 2- or 3-byte basic header holding id minus 64, low byte
			// first: id 100 gives offset 36 in two bytes, id 400 gives offset 336 in three. The
			// top two bits of the first byte encode the header size: 11 for 1, 10 for 4, 01 for 8
			// and 00 for 12.
			if (streamId >= 64) {
				int streamIdOffset = streamId - 64;
				int streamIdSize = streamIdOffset > 255 ? 3 : 2;
				byte streamIdBuffer[] = new byte[streamIdSize];
				switch (headerSize) {
					case 1:
						streamIdBuffer[0] = (byte) (0xc0 + (streamIdSize - 2));
						break;
					case 4:
						streamIdBuffer[0] = (byte) (0x80 + (streamIdSize - 2));
						break;
					case 8:
						streamIdBuffer[0] = (byte) (0x40 + (streamIdSize - 2));
						break;
					case 12:
						streamIdBuffer[0] = (byte) (0x00 + (streamIdSize - 2));
						break;
				}
				streamIdBuffer[1] = (byte) (0xff & (streamIdOffset));
				if (streamIdSize == 3) {
					streamIdBuffer[2] = (byte) (0xff & (streamIdOffset >> 8));
				}
	
				if (fastOutputStream != null) {
					fastOutputStream.write(streamIdBuffer, 0, streamIdBuffer.length, true);
					byte hBuffer[] = new byte[headerSize - 1];
					System.arraycopy(outBuf, 1, hBuffer, 0, hBuffer.length);
					fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
				} else {
	
					outstream.write(streamIdBuffer, 0, streamIdBuffer.length);
					outstream.write(outBuf, 1, headerSize - 1);
				}
				// The basic header takes the place of outBuf[0], so the count is the id bytes plus
				// the rest of the header.
				numBytesRead += headerSize + streamIdSize - 1;
			} else {
	
				// For ids below 64 the size code is ORed into the top bits of outBuf[0]; a 12-byte
				// header leaves them as 00.
				switch (headerSize) {
					case 1:
						outBuf[0] |= 0xc0;
						break;
					case 4:
						outBuf[0] |= 0x80;
						break;
					case 8:
						outBuf[0] |= 0x40;
						break;
				}
	
				if (fastOutputStream != null) {
					byte hBuffer[] = new byte[headerSize];
					System.arraycopy(outBuf, 0, hBuffer, 0, hBuffer.length);
					fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
				} else {
					outstream.write(outBuf, 0, headerSize);
				}
				numBytesRead += headerSize;
			}
	
			if (isExtendedTimecode) {
				outBuf[0] = (byte) (0xff & (deltaTimecode >> 24));
				outBuf[1] = (byte) (0xff & (deltaTimecode >> 16));
				outBuf[2] = (byte) (0xff & (deltaTimecode >> 8));
				outBuf[3] = (byte) (0xff & (deltaTimecode));
				if (fastOutputStream != null) {
					byte hBuffer[] = new byte[4];
					System.arraycopy(outBuf, 0, hBuffer, 0, hBuffer.length);
					fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
				} else {
					outstream.write(outBuf, 0, 4);
				}
				numBytesRead = 4;
			}
	
			// A message with no header or payload bytes consists of the chunk header only.
			if (len <= 0)
				return numBytesRead;
	
			int dataLength = hlen + plen;
	
			int hb = 0;
			int pb = 0;
			int lenToSend;
			// Each pass sends up to outBufSize bytes, header bytes first and then payload bytes,
			// with a continuation header (1 byte, or 2 or 3 for ids from 64) before every piece
			// after the first. For example, hlen 10, plen 300 and outBufSize 128 send 10+118, then
			// 128, then 54 bytes.
			do {
				if ((hb + pb) > 0) {
					int chunkHeaderSize;
					if (streamId >= 64) {
						int streamIdOffset = streamId - 64;
						int streamIdSize = streamIdOffset > 255 ? 3 : 2;
						outBuf[0] = (byte) (0xc0 + (streamIdSize - 2));
						outBuf[1] = (byte) (0xff & (streamIdOffset));
						if (streamIdSize == 3) {
							outBuf[2] = (byte) (0xff & (streamIdOffset >> 8));
						}
	
						if (fastOutputStream != null) {
							byte hBuffer[] = new byte[streamIdSize];
							System.arraycopy(outBuf, 0, hBuffer, 0, hBuffer.length);
							fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
						} else {
							outstream.write(outBuf, 0, streamIdSize);
						}
						chunkHeaderSize = streamIdSize;
					}
					else {
						chunkHeaderSize = 1;
						outBuf[0] = (byte) (0xc0 | (0xff & streamId));
						if (fastOutputStream != null) {
							byte hBuffer[] = new byte[chunkHeaderSize];
							System.arraycopy(outBuf, 0, hBuffer, 0, hBuffer.length);
							fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
						} else {
							outstream.write(outBuf, 0, chunkHeaderSize);
						}
					}
	
					numBytesRead += chunkHeaderSize;
	
					if (isExtendedTimecode) {
						outBuf[0] = (byte) (0xff & (deltaTimecode >> 24));
						outBuf[1] = (byte) (0xff & (deltaTimecode >> 16));
						outBuf[2] = (byte) (0xff & (deltaTimecode >> 8));
						outBuf[3] = (byte) (0xff & (deltaTimecode));
	
						if (fastOutputStream != null) {
							byte hBuffer[] = new byte[4];
							System.arraycopy(outBuf, 0, hBuffer, 0, hBuffer.length);
							fastOutputStream.write(hBuffer, 0, hBuffer.length, true);
						} else {
							outstream.write(outBuf, 0, 4);
						}
						numBytesRead = 4;
					}
				}
	
				lenToSend = outBufSize;
				if (lenToSend > (dataLength - (hb + pb)))
					lenToSend = dataLength - (hb + pb);
	
				if (lenToSend > 0) {
					// A piece can span the end of hd and the start of pd, so whatever remains of
					// lenToSend after the header bytes goes to the payload.
					if (hb < hlen) {
						int cnt = lenToSend;
						if (cnt > (hlen - hb))
							cnt = hlen - hb;
	
						if (fastOutputStream != null) {
							fastOutputStream.write(hd, hoffset + hb, cnt, true);
						} else {
							outstream.write(hd, hoffset + hb, cnt);
						}
						hb += cnt;
						numBytesRead += cnt;
						lenToSend -= cnt;
					}
	
					if (lenToSend > 0) {
						if (pb < plen) {
							int cnt = lenToSend;
							if (cnt > (plen - pb))
								cnt = plen - pb;
	
							if (fastOutputStream != null) {
								fastOutputStream.write(pd, poffset + pb, cnt, true);
							} else {
								outstream.write(pd, poffset + pb, cnt);
							}
							pb += cnt;
							numBytesRead += cnt;
							lenToSend -= cnt;
						}
					}
				}
			} while ((hb + pb) < dataLength);
	
		} catch (Exception e) {
			// Failures are logged and the method returns the bytes written up to that point.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", -3 - 28) + e.toString());
			e.printStackTrace();
		}
		
		return numBytesRead;
	}

}
