/*
 * Serializes one Smooth Streaming movie fragment into a byte array the caller supplies, box by
 * box. Callers size the array with getFragmentSize, then call the writers in box order, passing
 * each returned position into the next call. One SmoothStreamingFragmentWriterContext is shared
 * across the calls and remembers where each open box starts, so its stop method can fill in the
 * 8-byte size and type header. writeStopMOOF must come after writeAtomTRUN, since it patches the
 * trun's data offset, and the media must begin right after the mdat header for that offset to
 * hold.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the boxes of a fragmented MP4 movie fragment: moof (mfhd, traf (tfhd, trun, sdtp, sample
 * encryption, tfxd, tfrf)) and the mdat header. Each write method takes the buffer and position and returns
 * the position after what it wrote; getFragmentSize gives the buffer size these need.
 */
public class SmoothStreamingFragmentWriter
{
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString("6D1D9B0542D544E680E2141DAFF757B2");
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString("D4807EF2CA3946958E5426CB9E46A79F");
	public static final byte[] PLAYREADY_SAMPLE_GUID_BYTES = BufferUtils.decodeHexString("A2394F525A9B4F14A2446C427C648DF4");

	public static final int TRUN_FLAGS_AUDIO = 0x000301;	// data offset, sample duration, sample size
	public static final int TRUN_FLAGS_VIDEO = 0x000F01;	// + sample flags, composition time offset

	/**
	 * In the trun sample-flags layout, the key value sets sample_depends_on to 2. The non-key
	 * value sets it to 1 and also sets the non-sync bit, matching the 0x20 and 0x10 that sdtp
	 * writes.
	 */
	public static final int SAMPLE_FLAGS_KEY = 0x02000000;
	public static final int SAMPLE_FLAGS_NONKEY = 0x01010000;

	/**
	 * Reserves an 8-byte box header; stopAtom fills it in.
	 */
	protected static int startAtom(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		// Only advances past 8 bytes and writes nothing yet. The returned position is the box's
		// content start, which callers keep and hand to stopAtom.
		return offset + 8;
	}

	/**
	 * Writes the header of the box whose content begins at startPos: its size up to offset and its type.
	 */
	protected static int stopAtom(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, String type, int startPos)
	{
		// The size covers the header plus the content: content from startPos 108 to offset 120
		// gives headerPos 100 and size 20. A type shorter than 4 bytes leaves the rest of the type
		// field untouched.
		int headerPos = startPos - 8;
		BufferUtils.intToByteArray(offset - headerPos, buf, headerPos, 4);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(typeBytes, 0, buf, headerPos + 4, Math.min(4, typeBytes.length));
		return offset;
	}

	private static int writeFullBoxHeader(byte[] buf, int pos, int version, int flags)
	{
		// A version byte followed by 24-bit flags, 4 bytes in all, which every full box size below
		// counts.
		buf[pos++] = (byte)version;
		BufferUtils.intToByteArray(flags, buf, pos, 3);
		return pos + 3;
	}

	private static boolean isVideo(SmoothStreamingFragmentWriterMedia media)
	{
		// Only the first packet is checked, and type 9 marks the whole media as video. Null or
		// empty packets count as audio.
		return media.packets != null && !media.packets.isEmpty() && media.packets.get(0).getType() == 9;
	}

	private static int packetCount(SmoothStreamingFragmentWriterMedia media)
	{
		return media.packets == null ? 0 : media.packets.size();
	}

	private static int getTrunSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + 4 sample count + 4 data offset = 20. Each video sample adds
		// 16 bytes (duration, size, flags, composition offset) and each audio sample adds 8, so 3
		// video packets give 68.
		return 20 + packetCount(media) * (isVideo(media) ? 16 : 8);
	}

	private static int getReadAheadSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 8 header + 16 GUID + 4 version/flags + 1 count byte = 29, plus 16 per entry for a 64-bit
		// time and a 64-bit duration.
		return 29 + (media.readAheadStartTimes == null ? 0 : media.readAheadStartTimes.length * 16);
	}

	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;
		if (media.packets != null)
		{
			for (SmoothStreamingMediaPacket packet : media.packets)
				size += packet.getSize();
		}
		return size;
	}

	/**
	 * The bytes of the moof box and the mdat header, plus the media itself if includeMedia is set.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean includeMedia)
	{
		// Each constant matches what the writers emit. mfhd and tfhd are 8 header + 4
		// version/flags + 4 value; sdtp is 12 plus one byte per sample; the PlayReady box is 8 +
		// 16 GUID + 4 + 4 count = 32 plus its sample data; tfxd is 8 + 16 + 4 + 8 + 8 = 44. The
		// read-ahead box is counted only when its array is non-null, the same test writeAtomUUID
		// uses.
		int size = 8;						// moof
		size += 16;							// mfhd
		size += 8;							// traf
		size += 16;							// tfhd
		size += getTrunSize(media);			// trun
		size += 12 + packetCount(media);	// sdtp
		if (media.playReadySampleData != null)
			size += 32 + media.playReadySampleData.getSize();
		size += 44;							// tfxd
		if (media.readAheadStartTimes != null)
			size += getReadAheadSize(media);
		size += 8;							// mdat header
		if (includeMedia)
			size += getMediaSize(media);
		return size;
	}

	public static int writeStartMOOF(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		// moofStart is the content start, and the box header sits 8 bytes before it; writeStopMOOF
		// relies on that.
		ctx.moofStart = startAtom(buf, offset, ctx);
		return ctx.moofStart;
	}

	/**
	 * Closes the moof box and sets the trun's data offset: the media follows the 8-byte mdat header.
	 */
	public static int writeStopMOOF(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(buf, offset, ctx, "moof", ctx.moofStart);
		if (ctx.trunDataOffsetPos >= 0)
			BufferUtils.intToByteArray(offset - (ctx.moofStart - 8) + 8, buf, ctx.trunDataOffsetPos, 4);
		return offset;
	}

	public static int writeStartTRAF(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		ctx.trafStart = startAtom(buf, offset, ctx);
		return ctx.trafStart;
	}

	public static int writeStopTRAF(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		return stopAtom(buf, offset, ctx, "traf", ctx.trafStart);
	}

	public static int writeStartMDAT(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		ctx.mdatStart = startAtom(buf, offset, ctx);
		return ctx.mdatStart;
	}

	/**
	 * Writes the mdat header for mediaSize bytes of media that follow it.
	 */
	public static int writeStopMDAT(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, int mediaSize)
	{
		int headerPos = ctx.mdatStart - 8;
		// Unlike stopAtom, this takes the size from mediaSize rather than from offset, and it
		// returns offset unchanged. Media bytes are not copied into buf here.
		BufferUtils.intToByteArray(8 + mediaSize, buf, headerPos, 4);
		System.arraycopy("mdat".getBytes(StandardCharsets.US_ASCII), 0, buf, headerPos + 4, 4);
		return offset;
	}

	public static int writeAtomMFHD(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		pos = writeFullBoxHeader(buf, pos, 0, 0);
		BufferUtils.intToByteArray(media.sequenceNumber, buf, pos, 4);
		pos += 4;
		return stopAtom(buf, pos, ctx, "mfhd", startPos);
	}

	public static int writeAtomTFHD(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		pos = writeFullBoxHeader(buf, pos, 0, 0);
		BufferUtils.intToByteArray(1, buf, pos, 4);	// track ID
		pos += 4;
		return stopAtom(buf, pos, ctx, "tfhd", startPos);
	}

	/**
	 * One entry per packet: its duration (up to the next packet, the last one up to lastTimecode), size and,
	 * for video, sync flags and composition offset.
	 */
	public static int writeAtomTRUN(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		boolean isVideo = isVideo(media);
		int count = packetCount(media);
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		pos = writeFullBoxHeader(buf, pos, 0, isVideo ? TRUN_FLAGS_VIDEO : TRUN_FLAGS_AUDIO);
		BufferUtils.intToByteArray(count, buf, pos, 4);
		pos += 4;
		// The position is remembered so writeStopMOOF can overwrite this zero placeholder once the
		// moof size is known.
		ctx.trunDataOffsetPos = pos;
		BufferUtils.intToByteArray(0, buf, pos, 4);
		pos += 4;

		for (int i = 0; i < count; i++)
		{
			SmoothStreamingMediaPacket packet = media.packets.get(i);
			// Each duration runs to the next packet's timecode, and the last one runs to
			// lastTimecode. With timecodes 1000 and 1040, lastTimecode 1080 and timescale 1, both
			// samples get 40. A negative gap is written as 0, and the product is cast to int.
			long nextTimecode = (i + 1 < count) ? media.packets.get(i + 1).getTimecode() : media.lastTimecode;
			long duration = (nextTimecode - packet.getTimecode()) * media.timescale;
			BufferUtils.intToByteArray((int)Math.max(0, duration), buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(packet.getSize(), buf, pos, 4);
			pos += 4;
			if (isVideo)
			{
				BufferUtils.intToByteArray(packet.isKeyFrame() ? SAMPLE_FLAGS_KEY : SAMPLE_FLAGS_NONKEY, buf, pos, 4);
				pos += 4;
				// The composition offset is scaled by timescale, like the durations.
				BufferUtils.intToByteArray((int)(packet.getCTTS() * media.timescale), buf, pos, 4);
				pos += 4;
			}
		}
		return stopAtom(buf, pos, ctx, "trun", startPos);
	}

	public static int writeAtomSDTP(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		boolean isVideo = isVideo(media);
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		pos = writeFullBoxHeader(buf, pos, 0, 0);
		// One byte per sample, so the box size is 12 plus the packet count, as getFragmentSize
		// assumes.
		for (int i = 0; i < packetCount(media); i++)
		{
			SmoothStreamingMediaPacket packet = media.packets.get(i);
			// sample_depends_on: 2 = depends on no other sample, 1 = depends on others
			buf[pos++] = (byte)((!isVideo || packet.isKeyFrame()) ? 0x20 : 0x10);
		}
		return stopAtom(buf, pos, ctx, "sdtp", startPos);
	}

	/**
	 * The fragment's absolute start time and duration (tfxd), followed by the read-ahead entries (tfrf) when
	 * the media has them.
	 */
	public static int writeAtomUUID(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		System.arraycopy(DURATION_GUID_BYTES, 0, buf, pos, 16);
		pos += 16;
		// Version 1 selects the 64-bit time and duration written below.
		pos = writeFullBoxHeader(buf, pos, 1, 0);
		BufferUtils.longToByteArray(media.startTimecode * media.timescale, buf, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(media.duration * media.timescale, buf, pos, 8);
		pos += 8;
		pos = stopAtom(buf, pos, ctx, "uuid", startPos);

		// The read-ahead box is written directly after tfxd whenever the media carries read-ahead
		// entries, so callers need not call writeAtomUUIDReadAhead themselves.
		if (media.readAheadStartTimes != null)
			pos = writeAtomUUIDReadAhead(buf, pos, ctx, media);
		return pos;
	}

	public static int writeAtomUUIDReadAhead(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		int count = media.readAheadStartTimes == null ? 0 : media.readAheadStartTimes.length;
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, pos, 16);
		pos += 16;
		pos = writeFullBoxHeader(buf, pos, 1, 0);
		// The count is stored in a single byte. readAheadDurations is read with the same index, so
		// it must be at least as long as readAheadStartTimes.
		buf[pos++] = (byte)count;
		for (int i = 0; i < count; i++)
		{
			BufferUtils.longToByteArray(media.readAheadStartTimes[i] * media.timescale, buf, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(media.readAheadDurations[i] * media.timescale, buf, pos, 8);
			pos += 8;
		}
		return stopAtom(buf, pos, ctx, "uuid", startPos);
	}

	/**
	 * The PlayReady sample encryption box: the per-sample IVs (and sub-sample entries) of the fragment.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia media)
	{
		// Precondition: playReadySampleData is non-null; getFragmentSize counts this box only in
		// that case.
		PlayReadySampleData sampleData = media.playReadySampleData;
		int pos = startAtom(buf, offset, ctx);
		int startPos = pos;
		System.arraycopy(PLAYREADY_SAMPLE_GUID_BYTES, 0, buf, pos, 16);
		pos += 16;
		// Flag 0x02 marks that the sample data carries sub-sample entries.
		pos = writeFullBoxHeader(buf, pos, 0, sampleData.isSubSamples() ? 0x02 : 0x00);
		BufferUtils.intToByteArray(sampleData.getCount(), buf, pos, 4);
		pos += 4;
		List<RTPPacketFragment> fragments = sampleData.getFragments();
		// Each fragment's bytes are copied as they are; the space for them was counted from
		// getSize in getFragmentSize.
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return stopAtom(buf, pos, ctx, "uuid", startPos);
	}
}
