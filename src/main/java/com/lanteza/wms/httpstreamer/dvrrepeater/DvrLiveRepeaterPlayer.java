/*
 * Sends DVR repeater items from a stream's DVR manager to one client as chunked packets on an
 * output stream. init caches the stream, the packetizer and repeater names and the app instance.
 * Each play(out, …) call takes the repeater stream lock on its first run, fetches the items after
 * the last sequence sent, serializes them with the repeater shared secret and passes each to
 * packetOutput. packetOutput writes the chunk headers and the payload, and the header state kept
 * in objChunkMedia between calls decides how much of each header is repeated. close releases the
 * lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer {
	private static final Class<DvrLiveRepeaterPlayer> CLASS = DvrLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence to ask the manager for next; -1 after a packetizer change, otherwise one past the
	 * last item sent.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer in which packetOutput assembles chunk headers; sized to at least the client's
	 * send chunk size.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from; a different id means the history is fetched again from
	 * the start.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerPresent = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	// warn message if we don't get anything from the store
	private boolean warnMissing = true;
	/**
	 * Works like warnMissing: the missing-secret error is logged once, then again only after data
	 * has flowed.
	 */
	private boolean encryptionErrorPending = true;

	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);
		this.stream = stream;
		this.liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.stream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		// check if the packetizer is actually present
		this.packetizerPresent = this.appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);

	}

	/**
	 * Unlocks the repeater streams and closes the player
	 * 
	 */
	public void close() {
		// The lock taken on the first play is released before the base player closes.
		this.streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}

	/**
	 * The buffer only grows; a smaller chunk size keeps reusing the larger buffer.
	 */
	protected void checkWorkBuffer(int size) {
		boolean createBuf = false;
		if (this.workBuffer == null) {
			createBuf = true;
		}
		else if (this.workBuffer.length < size) {
			createBuf = true;
		}
		if (createBuf)
			this.workBuffer = new byte[size];
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj packet, AMFObj objChunkMedia, AMFObj thisMedia, long seekPts[]) {
		return 0;
	}

	public int play(OutputStream out, AMFObj packet, AMFObj objChunkMedia, AMFObj thisMedia, long seekPts[]) {
		int bytesOut = 0;

		// The lock is attempted only once per player, and only when init found the packetizer
		// present.
		if (this.firstPlay) {
			if (this.packetizerPresent) {
				String streamName = this.stream.getName();
				String sourceStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String mediaCasterType = FileChunk.getChars(1419 / 227, "");
				this.streamLock.lockRepeaterStreams(sourceStreamName, this.appInstance, this.liveStreamPacketizer, this.liveStreamRepeater, mediaCasterType);
			}
			this.firstPlay = false;
		}

		// The chunk size is read again on every call, so a change on the client applies to the
		// next batch.
		this.sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		this.checkWorkBuffer(this.sendChunkSize);

		try {
			String streamName = this.stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = this.stream.getStreams().getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, true);
			// With no packetizer nothing is written and 0 is returned; the warning is logged once
			// until data arrives.
			if (liveStreamPacketizer == null) {
				if (this.warnMissing) {
					String contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(261 / 56, ""), FileChunk.getChars(5 * 39, ""), contextStr, this.liveStreamPacketizer));
					this.warnMissing = false; // only warn once
				}
				return 0;
			}
			// Only DVR stream managers are served; any other packetizer type writes nothing.
			if (liveStreamPacketizer instanceof DvrStreamManagerBase) {
				IDvrStreamManager manager = (IDvrStreamManager) liveStreamPacketizer;
				IDvrStreamStore defaultDvrStore = manager.getDefaultStreamingStore();
				if (defaultDvrStore == null || !defaultDvrStore.canPlay()) {
					if (this.warnMissing) {
						String contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(CLASS).warn(
								String.format(Base64.copyValueOf("", 61 * 39), Base64.copyValueOf("", 62 - 51), contextStr, defaultDvrStore));
						this.warnMissing = false; // only warn once
					}
					return 0;
				}

				String sharedSecret = manager.getEncryptionRepeaterSharedSecret();
				// An encrypted store without a shared secret sends nothing; the error is logged
				// once.
				if (StringUtils.isEmpty(sharedSecret) && defaultDvrStore.hasEncryption()) {
					if (this.encryptionErrorPending) {
						String contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(CLASS).error(
								String.format(Base64.copyValueOf("", 46 - 8), FileChunk.getChars(49 * 3, ""), contextStr, Base64.copyValueOf("", 711 / 190)));
						this.encryptionErrorPending = false; // only warn once
					}
					return bytesOut;
				}
				// reset our flags now that we have data
				this.warnMissing = true;
				this.encryptionErrorPending = true;

				List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
				int lastPlyaerID = liveStreamPacketizer.getLiveStreamPacketizerId();
				// On a new packetizer id, including the first call when the stored id is -1, a
				// message holder goes first, with its text chosen by whether an earlier packetizer
				// (id > 0) was seen, then the manager's initial items. Otherwise only items from
				// lastSequence on are fetched.
				if (this.lastPacketizerId != lastPlyaerID) {
					this.lastSequence = -1;
					String dataMsg;
					if (this.lastPacketizerId > 0) {
						dataMsg = Base64.copyValueOf("", 736 / 134);
					}
					else {
						dataMsg = Base64.copyValueOf("", 485 / 89);
					}
					repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(dataMsg));
					manager.getInitialRepeaterItems(repeaterItems);
				}
				else {
					manager.getRepeaterItemsDvr(repeaterItems, this.lastSequence);
				}
				this.lastPacketizerId = lastPlyaerID;
				int count = repeaterItems.size();
				if (count > 0) {
					bytesOut += this.sendHolders(repeaterItems, sharedSecret, out, packet, objChunkMedia, thisMedia, seekPts);
					// For example, if the last item sent has sequence 41, the next call asks for
					// items from 42.
					this.lastSequence = repeaterItems.get(count - 1).getSequence() + 1;
				}

			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(85 - 17, "") + e.toString());
			e.printStackTrace();
		}
		return bytesOut;
	}

	public boolean play(IMediaStream stream) {
		return true;
	}

	public boolean play() {
		return true;
	}

	/**
	 * Serializes each holder with the shared secret, skips any that give null, and writes the rest
	 * through packetOutput using the shared work buffer and chunk size. An exception stops the
	 * remaining holders and is logged.
	 */
	private final int sendHolders(List<DvrRepeaterHolder> repeaterItems, String sharedSecret, OutputStream out, AMFObj packet, AMFObj objChunkMedia, AMFObj thisMedia, long seekPts[]) {
		int bytesOut = 0;
		try {
			for (DvrRepeaterHolder holder : repeaterItems) {

				DvrRepeaterHolderSerialized holderSerialized = holder.serialize(sharedSecret);
				if (holderSerialized == null) {
					continue;
				}

				this.packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(),
						holderSerialized.getType(), objChunkMedia, this.workBuffer, this.sendChunkSize);

			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", -24 - 52) + e.toString());
		}
		return bytesOut;
	}

	/**
	 * Writes one message, the headerLen bytes of header followed by the dataLen bytes of data, as
	 * a chunk header and then payload pieces of at most chunkSize bytes, each piece after the
	 * first with its own one-byte-format header. b must hold at least 12 bytes, because header
	 * fields are placed at fixed offsets up to index 11.
	 */
	public int packetOutput(OutputStream out, byte header[], int headerOfs, int headerLen, byte data[], int dataOfs, int dataLen, long timecode, int type, AMFObj objChunkMedia, byte b[], int chunkSize) {
		int bytesOutSubtotal = 0;
		try {
			/* Setup and write the packet headers */
			long timecodeUnsigned = timecode;
			int id = objChunkMedia.getId(); // packet header
			int src = 1;
			int size = headerLen + dataLen;
			int packetHeaderLen;
			int byteIndex = 1;
			IFasterByteArrayWriteReference sas = null;

			// When out implements IFasterByteArrayWriteReference, every write goes through it with
			// copied slices instead of out.write.
			if (out instanceof IFasterByteArrayWriteReference)
				sas = (IFasterByteArrayWriteReference) out;

			// The full timecode is sent when the chunk stream is new or time went backwards, and a
			// delta otherwise. For example, previous 1000 and now 1040 gives 40, while now 900
			// gives an absolute 900.
			boolean absoluteTimecode = objChunkMedia.isNew();
			if (absoluteTimecode == false)
				absoluteTimecode = timecodeUnsigned < objChunkMedia.getAbsTimecode();
			long relativeTimecode = absoluteTimecode ? timecodeUnsigned : timecodeUnsigned - objChunkMedia.getAbsTimecode();
			objChunkMedia.setAbsTimecodeLong(timecodeUnsigned);

			boolean sendTimecode = absoluteTimecode;
			
			objChunkMedia.setNew(false);

			/* Type 0 has full header: timecode at 1-3, size at 4-6, type at 7, source at 8-11 */
			packetHeaderLen = 1;
			b[0] = (byte) (id & 0xff);

			// A source change or an absolute timecode writes the 4 source bytes little-endian, and
			// setting sendTimecode forces the size/type and timecode blocks too, giving a 12-byte
			// header.
			if (sendTimecode || objChunkMedia.getSrc() != src) {
				b[8] = (byte) ((src) & 0xff);
				b[9] = (byte) ((src >> 8) & 0xff);
				b[10] = (byte) ((src >> 16) & 0xff);
				b[11] = (byte) ((src >> 24) & 0xff);
				objChunkMedia.setSrc(src);
				packetHeaderLen += 4;
				sendTimecode = true;
			}

			// When only the message length or type changed, for example from 200 to 311 bytes,
			// size and type are added and the header becomes 8 bytes.
			if (sendTimecode || objChunkMedia.getSize() != size) {
				b[4] = (byte) ((size >> 16) & 0xff);
				b[5] = (byte) ((size >> 8) & 0xff);
				b[6] = (byte) ((size) & 0xff);
				b[7] = (byte) type;
				objChunkMedia.setSize(size);
				objChunkMedia.setType(type);
				packetHeaderLen += 4;
				sendTimecode = true;
			}
			
			boolean isAbsolute = false;
			// The timecode is included if anything above was sent, if the delta differs, or if the
			// last header was absolute; otherwise the header stays at 1 byte. Headers are
			// therefore 1, 4, 8 or 12 bytes, with fields contiguous from b[1].
			if (sendTimecode || objChunkMedia.getTimecode() != relativeTimecode || objChunkMedia.isLastSentAbsTimecode()) {
				// The value is kept to 24 bits and an all-ones result is written as 0; a delta of
				// 40 becomes 00 00 28.
				long ct = relativeTimecode & 0xffffffL;
				if (ct == 0xffffffL)
					ct = 0;
				b[1] = (byte) ((ct >> 16) & 0xff);
				b[2] = (byte) ((ct >> 8) & 0xff);
				b[3] = (byte) ((ct) & 0xff);
				// After an absolute timecode the stored delta is 0, and lastSentAbsTimecode makes
				// the next header carry a timecode anyway.
				objChunkMedia.setTimecode(absoluteTimecode == true ? 0 : relativeTimecode);
				packetHeaderLen += 3;
				sendTimecode = true;
			}
			objChunkMedia.setLastSentAbsTimecode(absoluteTimecode);
			int headerByteScale=0xff & id;
			// Ids of 64 and up use 2 or 3 bytes: the format bits plus 0 or 1, then id - 64 low
			// byte first. For example, id 100 gives [fmt, 36], and id 400 gives 336, so [fmt+1,
			// 0x50, 0x01].
			if (id >= 64) {
				headerByteScale = id - 64;
				byteIndex = (headerByteScale > 255) ? 3 : 2;
				byte amfbuff[] = new byte[byteIndex];
				// Format bits follow the header length: 1 gives 0xc0, 4 gives 0x80, 8 gives 0x40
				// and 12 gives 0x00.
				switch (packetHeaderLen) {
					case 1:
						amfbuff[0] = (byte) (0xc0 + (byteIndex - 2));
						break;
					case 4:
						amfbuff[0] = (byte) (0x80 + (byteIndex - 2)); // 0x80
						break;
					case 8:
						amfbuff[0] = (byte) (0x40 + (byteIndex - 2)); // 0x40
						break;
					case 12:
						amfbuff[0] = (byte) (0x00 + (byteIndex - 2)); // 0x00
						break;
				}
				amfbuff[1] = (byte) (0xFF & (headerByteScale));

				if (byteIndex == 3)
					amfbuff[2] = (byte) (0xFF & (headerByteScale >> 8));

				if (sas != null) {
					sas.write(amfbuff, 0, byteIndex, true);
					byte amfb1[] = new byte[packetHeaderLen - 1];
					for(int i=0;i<amfb1.length;i++)
						amfb1[i]=b[i+1];
					sas.write(amfb1, 0, amfb1.length, true);
				} else {
					out.write(amfbuff, 0, byteIndex);
					out.write(b, 1, packetHeaderLen - 1);
				}
				// Counts the id bytes plus the header without b[0], which the id bytes replace.
				bytesOutSubtotal = bytesOutSubtotal + packetHeaderLen + byteIndex - 1;

			}else {
				// Below 64 the id shares b[0] with the format bits; length 12 needs no case
				// because its bits are 0.
				switch (packetHeaderLen) {
					case 1: // 0xc0
						b[0] = (byte) (b[0] | 0xc0);
						break;
					case 4: // 0x80
						b[0] = (byte) (b[0] | 0x80);
						break;
					case 8: // 0x40
						b[0] = (byte) (b[0] | 0x40);
						break;
				}
				if(sas!=null) {
					byte b2[]=new byte[packetHeaderLen];
					for(int i=0;i<b2.length;i++)
						b2[i]=b[i];
					sas.write(b2, 0,b2.length,true);
					
				}else
					out.write(b, 0, packetHeaderLen);

				bytesOutSubtotal = bytesOutSubtotal + packetHeaderLen;
			}

			if (isAbsolute) {
				b[0] = (byte) (0xff & (relativeTimecode >> 24));
				b[1] = (byte) (0xff & (relativeTimecode >> 16));
				b[2] = (byte) (0xff & (relativeTimecode >> 8));
				b[3] = (byte) (0xff & (relativeTimecode));
				if (sas != null) {
					byte b2[] = new byte[4];
					for (int i = 0; i < b2.length; i++)
						b2[i] = b[i];
					sas.write(b2, 0, b2.length, true);

				} else
					out.write(b, 0, 4);

				bytesOutSubtotal = 4;

			}

			/* Write the packet payloads with chunk headers */
			if (size > 0) {
				int amfLen = headerLen + dataLen;
				int sentHeader = 0;
				int sentData = 0;

				// Example: headerLen 11, dataLen 300 and chunkSize 128 send 11 header plus 117
				// data bytes, then 128, then 55.
				do {
					// Every piece after the first gets a 0xc0 header that carries only the id, in
					// the same id form as the first header.
					if ((sentHeader + sentData) > 0) {
						if (id >= 64) {
							int headerCode = id - 64;
							int bufLen = (headerCode > 255) ? 3 : 2;
							b[0] = (byte) (0xc0 + (bufLen - 2));
							b[1] = (byte) (0xff & (headerCode));
							if (bufLen == 3)
								b[2] = (byte) (0xff & (headerCode >> 8));

							if (sas != null) {
								byte[] b2 = new byte[bufLen];
								for (int i = 0; i < b2.length; i++)
									b2[i] = b[i];
								sas.write(b2, 0, b2.length, true);
							} else
								out.write(b, 0, bufLen);

							bytesOutSubtotal += bufLen;

						} else {
							b[0] = (byte) ((0xff & (id)) | 0xc0);

							if (sas != null) {
								byte[] b2 = new byte[1];
								for (int i = 0; i < b2.length; i++)
									b2[i] = b[i];
								sas.write(b2, 0, b2.length, true);
							} else
								out.write(b, 0, 1);

							bytesOutSubtotal++;
						}

						if (isAbsolute) {
							b[0] = (byte) (0xff & (relativeTimecode >> 24));
							b[1] = (byte) (0xff & (relativeTimecode >> 16));
							b[2] = (byte) (0xff & (relativeTimecode >> 8));
							b[3] = (byte) (0xff & (relativeTimecode));
							if (sas != null) {
								byte b2[] = new byte[4];
								for (int i = 0; i < b2.length; i++)
									b2[i] = b[i];
								sas.write(b2, 0, b2.length, true);
							} else
								out.write(b, 0, 4);
						
							bytesOutSubtotal = 4;
						}
					}

					int bufferLen = chunkSize;

					if (bufferLen > (amfLen - (sentHeader + sentData)))
						bufferLen = (amfLen - (sentHeader + sentData));

					// Header bytes are drained before data bytes, so the message keeps its order
					// across piece boundaries.
					if (bufferLen > 0 && sentHeader < headerLen) {
						int headerBufferLen = bufferLen;

						if (headerBufferLen > (headerLen - sentHeader))
							headerBufferLen = (headerLen - sentHeader);

						if (sas != null) {
							sas.write(header, headerOfs + sentHeader, headerBufferLen, true);
						} else {
							out.write(header, headerOfs + sentHeader, headerBufferLen);
						}

						sentHeader += headerBufferLen;

						bufferLen -= headerBufferLen;

						bytesOutSubtotal += headerBufferLen;
					}

					if (bufferLen > 0 && sentData < dataLen) {
						int dataBufferLen = bufferLen;
						if (dataBufferLen > (dataLen - sentData))
							dataBufferLen = (dataLen - sentData);

						if (sas != null) {
							sas.write(data, dataOfs + sentData, dataBufferLen, true);
						} else {
							out.write(data, dataOfs + sentData, dataBufferLen);
						}

						sentData += dataBufferLen;

						bytesOutSubtotal += dataBufferLen;
						bufferLen = bufferLen - dataBufferLen;
					}

				} while (((sentHeader + sentData) < amfLen));

			}
		}
		catch (Exception e) {
			// Errors are logged and the count written so far is returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 194 / 51) + e.toString());
			e.printStackTrace();
		}

		return bytesOutSubtotal;
	}

	/**
	 * Joins the application name, instance name and stream name with no separator; a fixed text
	 * stands in when there is no app instance, and the stream name is added only when a stream is
	 * set.
	 */
	public String getContextStr() {
		String contextStr;
		if (this.appInstance != null) {
			contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "";
		}
		else {
			contextStr = Base64.copyValueOf("", 33 - 50);
		}
		if (this.stream != null) {
			contextStr += this.stream.getName();
		}
		return contextStr;
	}
}
