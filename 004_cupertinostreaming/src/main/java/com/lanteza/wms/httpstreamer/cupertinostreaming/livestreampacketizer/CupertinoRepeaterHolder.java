package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_STARTAUDIO = 11;
	public static final int REPEATER_ENDAUDIO = 12;
	public static final int REPEATER_TSAUDIO = 13;
	public static final int REPEATER_MSG = 100;

	
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public CupertinoRepeaterHolder()
	{
		
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;		
	}
	
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
		
	}

	public CupertinoRepeaterHolder(long sequence)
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

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(CupertinoTSHolder holder)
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

	public static CupertinoRepeaterHolder deserialize(byte[] headerBytes, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int roffset = 0;
				
				int repeaterLen = BufferUtils.byteArrayToInt(headerBytes, offset + roffset, 2);
				roffset += 2;
				if (repeaterLen > len - roffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",101-63)+repeaterLen+""+len);
				}
				else
				{
					ByteArrayInputStream is = new ByteArrayInputStream(headerBytes,offset + roffset,repeaterLen);
					DataInputStream dis = new DataInputStream(is);					
					roffset += repeaterLen;
					
					int version = dis.readByte();
					
					holder.repeaterType = dis.readByte();
					
					
					holder.timecode = dis.readLong();
					
					holder.sequence = dis.readLong();
					
					holder.chunkId = dis.readInt();


					switch (holder.repeaterType)
					{
						case REPEATER_SETCODECINFOVIDEO:
						{
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int size = dis.readInt();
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
						case REPEATER_STARTAUDIO:
						{
							holder.streamMode = dis.readInt();
							
							holder.videoCodec = dis.readInt();
							
							holder.audioCodec = dis.readInt();
							
							holder.encUrl = dis.readUTF();
							
							short encLen =  dis.readShort();

							if (encLen > 0)
							{
								holder.encRepeaterBytes = new byte[encLen];
								dis.read(holder.encRepeaterBytes);
							}
							
							break;
						}
						
						case REPEATER_TS:
						case REPEATER_TSAUDIO:
						case REPEATER_METADATA:
							
							byte packetType = dis.readByte();
							
							int duration = dis.readInt();

							byte codec = dis.readByte();

							boolean key = (dis.readByte() != 0);

							// the packet data follows the header block
							holder.holder = new CupertinoTSHolder(packetType, codec, headerBytes, offset + roffset, len - roffset, holder.timecode, holder.timecode * 90L);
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
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",-55-25)+e.toString());
			holder = null;
		}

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
