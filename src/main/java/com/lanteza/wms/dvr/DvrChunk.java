/*
 * Holds one stored DVR chunk: its position and timing values, optional audio and video codec info,
 * encryption entries and the raw payload, and converts it to and from a flat binary record.
 * serialize writes a version byte, then dvrStart, duration, realStart, packetStart and
 * packetStart90, then four length-prefixed blocks (audio info, video info, encryption info,
 * payload), writing length 0 for any block that is absent. deserialize reads the same order back,
 * so the two methods must change together. bitrate is not in the record, so it survives deepCopy
 * but not a serialize/deserialize round trip. Read and write errors are logged and swallowed,
 * leaving a partly written stream or a partly filled object.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * This wrapper is used to represent a DVR chunk </p>
 * 
 * The chunk is wrapped with the timecode data used for DVR processing.
 */
public class DvrChunk
{

	private static final Class<DvrChunk> logClass = DvrChunk.class;

	private byte[] bytes 					= null;
	/**
	 * The four long positions use -1 to mean not yet set; a chunk with nothing set still
	 * serializes them as -1.
	 */
	private long dvrStart                   = -1L;
	private long realStart                  = -1L;
	private long packetStart                = -1L;
	private long packetStart90				= -1L;
	private int duration                    = 0;
	private int bitrate						= 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null; deserialize replaces it only when the stored
	 * encryption block has a length above 0.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{

	}

	/**
	 * Start of the chunk in the DVR store, such as its chunk number
	 */
	public long getDvrStart() {
		return dvrStart;
	}

	public void setDvrStart(long chunkNum) {
		this.dvrStart = chunkNum;
	}

	public long getRealStart() {
		return realStart;
	}

	public void setRealStart(long epochTime) {
		this.realStart = epochTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getPacketStart() {
		return packetStart;
	}

	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}
	
	public long getPacketStart90() {
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90) {
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfo) {
		this.mediaInfoVideo = mediaInfo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	/**
	 * The holder may be set to null; serialize then writes length 0, and equals and hashCode treat
	 * null explicitly.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder) {
		this.encryptionHolder = encryptionHolder;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}

	/**
	 * Write the object to the stream
	 */
	public void serialize(DataOutputStream stream, boolean encrypt) {
		// With no codec info, no encryption and no payload the record is 53 bytes: 1 version + 8 +
		// 4 + 8 + 8 + 8 for the fixed fields, plus four 4-byte zero lengths.
		try {
			// Version byte 1; deserialize reads this byte and ignores its value.
			stream.writeByte(1);
			stream.writeLong(dvrStart);
			stream.writeInt(duration);
			stream.writeLong(realStart);
			stream.writeLong(packetStart);
			stream.writeLong(packetStart90);

			byte[] buff = null;
			if (mediaInfoAudio != null) {
				buff = mediaInfoAudio.serialize();
			}

			if (buff != null) {
				stream.writeInt(buff.length);
				stream.write(buff);
			} else {
				stream.writeInt(0);
			}

			buff = null;
			if (mediaInfoVideo != null) {
				buff = mediaInfoVideo.serialize();
			}

			if (buff != null) {
				stream.writeInt(buff.length);
				stream.write(buff);
			} else {
				stream.writeInt(0);
			}

			buff = null;
			// Encryption info goes out only when the caller asks for it, and a holder that
			// serializes to an empty array is written as length 0 just like a missing one.
			if (encrypt && encryptionHolder != null) {
				buff = encryptionHolder.serialize();
			}

			if (buff != null && buff.length > 0) {
				stream.writeInt(buff.length);
				stream.write(buff);
			} else {
				stream.writeInt(0);
			}

			if (bytes != null) {
				stream.writeInt(bytes.length);
				stream.write(bytes);
			} else {
				stream.writeInt(0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61*63, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * On a write error the returned array holds only the bytes written before the failure.
	 */
	public byte[] serialize(boolean encrypt) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(stream), encrypt);
		return stream.toByteArray();
	}
	
	/**
	 * Read the object from the bytes array
	 */
	public void deserialize(byte[] buf) {
		deserialize(ByteBuffer.wrap(buf));
	}
	
	public void deserialize(ByteBuffer stream) {
		try {
			stream.get(); // version, not used for now

			dvrStart = stream.getLong();
			duration = stream.getInt();
			realStart = stream.getLong();
			packetStart = stream.getLong();
			packetStart90 = stream.getLong();

			byte[] buff = null;
			int len = 0;
			len = stream.getInt();
			// A length of 0 leaves the field as it was, so reusing one instance for several
			// deserialize calls can keep audio info from an earlier chunk; the same holds for the
			// three blocks below.
			if (len > 0) {
				buff = new byte[len];
				stream.get(buff, 0, len);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(buff, 0, buff.length);
			}

			len = stream.getInt();
			if (len > 0) {
				buff = new byte[len];
				stream.get(buff, 0, len);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(buff, 0, buff.length);
			}

			len = stream.getInt();
			if (len > 0) {
				buff = new byte[len];
				stream.get(buff, 0, len);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(buff);
			}

			len = stream.getInt();
			if (len > 0) {
				buff = new byte[len];
				stream.get(buff, 0, len);
				bytes = buff;
			}
		} catch (Exception e) {
			// The log line includes the buffer's capacity and position, showing how far the read
			// got before it failed.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(561/130, "") + stream.capacity() + "" + stream.position() + FileChunk.getChars(-1 - -62, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies every field, including bitrate, into this object, building new codec info objects,
	 * cloning each encryption entry and copying the payload array, so later changes to the source
	 * do not reach this copy. A null field in the source leaves this object's own field unchanged
	 * rather than clearing it.
	 */
	public void deepCopy(DvrChunk value) {
		if(value==null)
			return;
		
		this.dvrStart = value.dvrStart;
		this.realStart = value.realStart;
		this.packetStart = value.packetStart;
		this.packetStart90 = value.packetStart90;
		this.duration = value.duration;
		this.bitrate = value.bitrate;
		
		if(value.mediaInfoVideo!=null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(value.mediaInfoVideo);
		}
		if(value.mediaInfoAudio!=null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(value.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encryptionHolder = value.getEncryptionHolder();
		// A non-null source holder always gives a fresh holder here, even if its list is empty; an
		// entry whose clone throws is skipped and the rest are still copied.
		if(encryptionHolder!=null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryptionHolder.getEncrypts();
			if(!CollectionUtils.isEmpty(encrypts))
			{
				for(IDvrEncryptionInfo encrypt : encrypts)
				{
					try {
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) encrypt.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}	
		}
		
		if(value.bytes!=null)
		{
			this.bytes = new byte[value.bytes.length];
			System.arraycopy(value.bytes, 0, this.bytes, 0, this.bytes.length);
		}
		
	}

	/**
	 * Compares every field, including bitrate, and the payload by content, so two chunks with
	 * equal but separate byte arrays are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof DvrChunk))
			return false;
		DvrChunk value = (DvrChunk) other;

		return 
				(dvrStart == value.dvrStart) && (duration == value.duration) && (packetStart == value.packetStart) && (packetStart90 == value.packetStart90)
				&& (realStart == value.realStart) && (bitrate == value.bitrate) 
				&& (mediaInfoAudio == null ? value.mediaInfoAudio == null : mediaInfoAudio.equals(value.mediaInfoAudio))
				&& (mediaInfoVideo == null ? value.mediaInfoVideo == null : mediaInfoVideo.equals(value.mediaInfoVideo))
				&& (encryptionHolder == null ? value.encryptionHolder == null : encryptionHolder.equals(value.encryptionHolder))
				&& Arrays.equals(bytes, value.bytes);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is added into the int sum and the result cast back to int, keeping only the
		// low 32 bits; all fields used by equals take part, so equal chunks hash alike.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + realStart);
		result = prime * result + bitrate;
		result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}
	
	@Override
	public String toString() {
		// Passes the payload length rather than the bytes, so the text stays short for large
		// chunks.
		return String.format(FileChunk.getChars(653/138, ""), dvrStart, duration, packetStart, packetStart90, realStart, bitrate, (bytes == null ? 0 : bytes.length), mediaInfoAudio, mediaInfoVideo, encryptionHolder);
	}
}
