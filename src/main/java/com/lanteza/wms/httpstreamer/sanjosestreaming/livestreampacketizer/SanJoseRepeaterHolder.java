/*
 * Describes one message in a repeater stream and converts it to and from a binary form. START
 * carries stream mode, codec ids and the encryption URL and bytes; END and RESET carry only the
 * common fields. TS and METADATA wrap a SanJoseTSHolder packet, the codec-info types carry
 * serialized MediaCodecInfo objects, and MSG carries text. serialize writes a length-prefixed
 * header that deserialize reads back field by field. For TS and METADATA, the packet bytes are
 * returned beside the header rather than inside it, so a receiver expects them right after the
 * header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Each type travels as one signed byte in the serialized header, so any type number must fit
	 * in -128..127; REPEATER_MSG at 100 fits.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
		
	}

	/**
	 * Sets type START; holder, message and codec info stay null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;		
	}
	
	/**
	 * holder must be non-null: its timecode is read here, and serialize later reads its type,
	 * duration, codec, key flag and block slice.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
		
	}

	/**
	 * Leaves chunkId and timecode at 0, so serialize writes only the 24 common header bytes for
	 * it.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;		
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	/**
	 * Returns a fixed label for each known type and a default label for any other value, for
	 * logging.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeString = FileChunk.getChars(3,"");
		switch(repeaterType)
		{
			case SanJoseRepeaterHolder.REPEATER_START:
				repeaterTypeString = Base64.copyValueOf("",11*15);
				break;
			case SanJoseRepeaterHolder.REPEATER_END:
				repeaterTypeString = Base64.copyValueOf("",-7-36);
				break;
			case SanJoseRepeaterHolder.REPEATER_TS:
				repeaterTypeString = Base64.copyValueOf("",-14-12);
				break;
			case SanJoseRepeaterHolder.REPEATER_RESET:
				repeaterTypeString = Base64.copyValueOf("",282/63);
				break;
			case SanJoseRepeaterHolder.REPEATER_MSG:
				repeaterTypeString = Base64.copyValueOf("",560/130);
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				repeaterTypeString = Base64.copyValueOf("",67-44);
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
				repeaterTypeString = Base64.copyValueOf("",1626/241);
				break;
			case SanJoseRepeaterHolder.REPEATER_METADATA:
				repeaterTypeString = FileChunk.getChars(57*55,"");
				break;
		}
		
		return repeaterTypeString;
	}
	
	/**
	 * Reads one message from headerBytes starting at offset over len bytes: a 2-byte length n,
	 * then n header bytes, then, for TS and METADATA, packet data filling the rest of len. Returns
	 * null if any read fails, such as a short header or a codec-info size past the header's end.
	 * Returns a holder of type 0 when len is under 4 or n exceeds len - 2, and callers must tell
	 * that apart from a real message.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] headerBytes, int offset, int len)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int roffset = 0;
				
				// The length excludes its own two bytes; e.g. an END header of 24 bytes carries
				// 22, and the check passes when len is at least 24.
				int repeaterLen = BufferUtils.byteArrayToInt(headerBytes, offset + roffset, 2);
				roffset += 2;
				if (repeaterLen > len - roffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("",101-63)+repeaterLen+""+len);
				}
				else
				{
					// The stream is bounded to the header, so a read past it throws EOFException
					// instead of running into the packet data.
					ByteArrayInputStream is = new ByteArrayInputStream(headerBytes,offset + roffset,repeaterLen);
					DataInputStream dis = new DataInputStream(is);					
					// roffset now points to the first byte after the header, which is where TS and
					// METADATA payload starts.
					roffset += repeaterLen;
					
					// Read only to step past the version byte; its value is not checked.
					int version = dis.readByte();
					
					holder.repeaterType = dis.readByte();
					
					
					holder.timecode = dis.readLong();
					
					holder.sequence = dis.readLong();
					
					holder.chunkId = dis.readInt();


					// END, RESET and unknown types have no case here and keep only the common
					// fields.
					switch (holder.repeaterType)
					{
						case REPEATER_SETCODECINFOVIDEO:
						{
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int size = dis.readInt();
							// A size larger than the header bytes left is rejected before
							// allocating, which ends in the catch and a null result.
							if (size > dis.available())
								throw new EOFException();
							if (size > 0)
							{
								byte[] codecInfoVideoBytes = new byte[size];
								dis.read(codecInfoVideoBytes);
								holder.codecInfoVideo.deserialize(codecInfoVideoBytes, 0, size);
							}
							break;						
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int size = dis.readInt();
							if (size > dis.available())
								throw new EOFException();
							if (size > 0)
							{
								byte[] codecInfoAudioBytes = new byte[size];
								dis.read(codecInfoAudioBytes);
								holder.codecInfoAudio.deserialize(codecInfoAudioBytes, 0, size);
							}
							
							break;	
						}
						case REPEATER_START:
						{
							holder.streamMode = dis.readInt();
							
							holder.videoCodec = dis.readInt();
							
							holder.audioCodec = dis.readInt();
							
							holder.encUrl = dis.readUTF();
							
							// Only a positive length allocates, so a length of 0 leaves
							// encRepeaterBytes null rather than an empty array.
							short encLen =  dis.readShort();

							if (encLen > 0)
							{
								holder.encRepeaterBytes = new byte[encLen];
								dis.read(holder.encRepeaterBytes);
							}
							
							break;
						}
						
						case REPEATER_TS:
						case REPEATER_METADATA:
							
							// Fixed 7-byte tail for TS and METADATA: type byte, 4-byte duration,
							// codec byte and key-flag byte, in the order serialize writes them.
							byte packetType = dis.readByte();
							
							int duration = dis.readInt();

							byte codec = dis.readByte();

							boolean key = (dis.readByte() != 0);

							// the packet data follows the header block
							holder.holder = new SanJoseTSHolder(packetType, codec, headerBytes, offset + roffset, len - roffset, holder.timecode);
							holder.holder.setKey(key);
							holder.holder.setDuration(duration);
							
							break;

						case REPEATER_MSG:
							holder.repeaterMessage = dis.readUTF();
							break;

					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("",-55-25)+e.toString());
			// Any read failure discards the partly filled holder.
			holder = null;
		}

		return holder;
	}

	/**
	 * sequence, chunkId and timecode stay 0 for such a message.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}
	
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	/**
	 * Builds the header in memory: 24 common bytes (2 length, 1 version, 1 type, 8 timecode, 8
	 * sequence, 4 chunkId), then the type's own fields, then patches the length. serialized.type
	 * becomes 9 for START, END, TS, METADATA and both codec-info types, while MSG, RESET and
	 * unknown types keep their own number. If writing throws, the error is logged and the result
	 * carries type and timecode but no header.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serialized = new SanJoseRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);

			// Placeholder, overwritten at the end once the total size is known.
			dos.writeShort(0);		// data len
			dos.writeByte(1); 		// version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch (repeaterType)
			{
				case REPEATER_START:
				{
					serialized.type = 9;
					
					dos.writeInt(streamMode);

					dos.writeInt(videoCodec);

					dos.writeInt(audioCodec);
					
					dos.writeUTF(encUrl);

					// A null array is written as length 0, just like an empty one, and both
					// deserialize as null.
					if (encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
						
					break;
				}
				case REPEATER_END:
					serialized.type = 9;

					break;
					
				case REPEATER_TS:
				case REPEATER_METADATA:
				
					serialized.type = 9;

					// With this 7-byte tail a TS header is 31 bytes with length field 29; the
					// payload slice goes back separately in data, doffset and dlen.
					dos.writeByte(this.holder.getType());

					dos.writeInt(this.holder.getDuration());

					dos.writeByte(this.holder.getCodec());

					dos.writeByte(this.holder.isKey() ? 1 : 0);

					serialized.data = this.holder.getBlock();
					serialized.doffset = this.holder.getOffset();
					serialized.dlen = this.holder.getLen();
					
					break;

				case REPEATER_MSG:

					dos.writeUTF(repeaterMessage);

					break;
				
				case REPEATER_SETCODECINFOVIDEO:
					serialized.type = 9;
					// A null codec info writes size 0, which deserialize turns into an empty
					// MediaCodecInfoVideo object rather than null.
					if (codecInfoVideo != null)
					{
						int size = codecInfoVideo.getSerializeSize();
						dos.writeInt(size);
						byte[] bytes = new byte[size];
						codecInfoVideo.serialize(bytes, 0);
						dos.write(bytes);
					}
					else
						dos.writeInt(0);
				
					break;
					
				case REPEATER_SETCODECINFOAUDIO:
					serialized.type = 9;
					if (codecInfoAudio != null)
					{
						int size = codecInfoAudio.getSerializeSize();
						dos.writeInt(size);
						byte[] bytes = new byte[size];
						codecInfoAudio.serialize(bytes, 0);
						dos.write(bytes);
					}
					else
						dos.writeInt(0);

					break;
					
			}

			byte[] bytes = os.toByteArray();
			int size = bytes.length;			
			// Writing size - 2 makes the prefix exclude itself, as deserialize expects; the value
			// goes into 2 bytes, so the header must stay small enough for two bytes to hold its
			// length.
			BufferUtils.intToByteArray(size - 2, bytes, 0, 2);
			serialized.header = bytes;
			serialized.hoffset = 0;
			serialized.hlen = size;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("",-30-12)+e.toString());
		}
		return serialized;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
