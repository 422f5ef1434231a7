/*
 * Rebuilds a repeater item from its serialized bytes: a 2-byte length, then a header block with
 * version, type, timecode, sequence and chunk id, then fields that depend on the type. For TS,
 * audio TS and metadata items, the bytes after the header block become the packet data of a
 * CupertinoTSHolder. A parse error gives null, while a too-short buffer or an oversized length
 * gives a holder with nothing set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * A repeater item of the HLS packetizer: a SanJoseRepeaterHolder that carries CupertinoTSHolders and
 * knows the audio-only start, end and TS types.
 */
public class CupertinoRepeaterHolder extends SanJoseRepeaterHolder
{
	/**
	 * New repeater types for audio-only streams: deserialize reads STARTAUDIO like START and
	 * TSAUDIO like TS.
	 */
	public static final int REPEATER_STARTAUDIO = 11;
	public static final int REPEATER_ENDAUDIO = 12;
	public static final int REPEATER_TSAUDIO = 13;

	/**
	 * Used by deserialize, which fills every field through setters.
	 */
	public CupertinoRepeaterHolder()
	{
		
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		super(sequence, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
	}
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		super(sequence, chunkId, timecode);
	}
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		super(sequence, chunkId, holder);
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		super(sequence);
	}

	public CupertinoTSHolder getHolder()
	{
		return (CupertinoTSHolder)super.getHolder();
	}

	/**
	 * offset and len bound the item inside headerBytes, and len covers the length field, the
	 * header block and any trailing packet data. Example: with len 120 and a length field of 30,
	 * the header block is bytes 2 to 31 and, for a TS type, the remaining 88 bytes are packet
	 * data.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] headerBytes, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes are not parsed at all, and the empty holder is returned.
			if (len >= 4)
			{
				int roffset = 0;
				
				int repeaterLen = BufferUtils.byteArrayToInt(headerBytes, offset + roffset, 2);
				roffset += 2;
				// The header block must fit in the bytes after the length field. If it does not,
				// the error is logged and the empty holder is returned rather than null.
				if (repeaterLen > len - roffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",101-63)+repeaterLen+""+len);
				}
				else
				{
					// The stream is bounded to the header block, so available() in the codec-info
					// cases counts only header bytes left.
					ByteArrayInputStream is = new ByteArrayInputStream(headerBytes,offset + roffset,repeaterLen);
					DataInputStream dis = new DataInputStream(is);					
					roffset += repeaterLen;
					
					int version = dis.readByte();
					
					// The fixed header is a version byte, a type byte, an 8-byte timecode, an
					// 8-byte sequence and a 4-byte chunk id: 22 bytes before the type-specific
					// fields.
					holder.setRepeaterType(dis.readByte());
					
					holder.setTimecode(dis.readLong());
					
					holder.setSequence(dis.readLong());
					
					holder.setChunkId(dis.readInt());

					switch (holder.getRepeaterType())
					{
						case REPEATER_SETCODECINFOVIDEO:
						{
							holder.setCodecInfoVideo(new MediaCodecInfoVideo());
							// A size larger than the remaining header bytes throws EOFException,
							// which the catch turns into a null result. A size of 0 leaves an
							// empty codec info object.
							int size = dis.readInt();
							if (size > dis.available())
								throw new EOFException();
							if (size > 0)
							{
								byte[] codecInfoVideoBytes = new byte[size];
								dis.read(codecInfoVideoBytes);
								holder.getCodecInfoVideo().deserialize(codecInfoVideoBytes, 0, size);
							}
							break;						
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							holder.setCodecInfoAudio(new MediaCodecInfoAudio());
							int size = dis.readInt();
							if (size > dis.available())
								throw new EOFException();
							if (size > 0)
							{
								byte[] codecInfoAudioBytes = new byte[size];
								dis.read(codecInfoAudioBytes);
								holder.getCodecInfoAudio().deserialize(codecInfoAudioBytes, 0, size);
							}
							
							break;	
						}
						case REPEATER_START:
						case REPEATER_STARTAUDIO:
						{
							// Start items carry stream mode, codec ids, encUrl as a modified UTF-8
							// string and a 2-byte count of repeater bytes. A count of 0 or less
							// leaves encRepeaterBytes unset.
							holder.setStreamMode(dis.readInt());
							
							holder.setVideoCodec(dis.readInt());
							
							holder.setAudioCodec(dis.readInt());
							
							holder.setEncUrl(dis.readUTF());
							
							short encLen =  dis.readShort();

							if (encLen > 0)
							{
								byte[] encRepeaterBytes = new byte[encLen];
								dis.read(encRepeaterBytes);
								holder.setEncRepeaterBytes(encRepeaterBytes);
							}
							
							break;
						}
						
						case REPEATER_TS:
						case REPEATER_TSAUDIO:
						case REPEATER_METADATA:
							
							// The packet header is a type byte, a 4-byte duration, a codec byte
							// and a key byte, where any nonzero key byte means key.
							byte packetType = dis.readByte();
							
							int duration = dis.readInt();

							byte codec = dis.readByte();

							boolean key = (dis.readByte() != 0);

							// the packet data follows the header block
							CupertinoTSHolder tsHolder = new CupertinoTSHolder(packetType, codec, headerBytes, offset + roffset, len - roffset, holder.getTimecode(), holder.getTimecode() * 90L);
							// timecode90 is the timecode times 90, so 2000 becomes 180000.
							// REPEATER_METADATA items are held the same way as TS ones.
							tsHolder.setKey(key);
							tsHolder.setDuration(duration);
							holder.setHolder(tsHolder);
							
							break;

						case REPEATER_MSG:
							// Message items carry one modified UTF-8 string.
							holder.setRepeaterMessage(dis.readUTF());
							break;

					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",-55-25)+e.toString());
			// Any exception, including EOFException from a short buffer, is logged and turns the
			// result into null.
			holder = null;
		}

		return holder;
	}
}
