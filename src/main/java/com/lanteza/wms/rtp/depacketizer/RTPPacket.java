/*
 * Collects the payload fragments of one frame and, on write, puts a media tag header in front of
 * them and streams header and data to the track's IMediaStream. For H.264 (codec 7) it can rewrite
 * Annex B start codes into 4-byte length prefixes, both before writing and before reading the SPS
 * and PPS; the rewrite replaces the fragment list with a single fragment over a new array. size
 * normally follows the fragments' total, but callers may lower it, and write then sends only that
 * many data bytes. The class has no synchronization of its own.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/*
 * One audio or video frame gathered from RTP payload fragments, written into the track's stream
 * with its FLV-style media header.
 */
public class RTPPacket implements Cloneable
{
	/**
	 * Fragments refer into their buffers by offset and length, so no bytes are copied until
	 * toArray or a start-code rewrite.
	 */
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Running byte count added to by addFragment; setSize and incSize can move it away from the
	 * fragments' total, and write uses the smaller of the two.
	 */
	private int size = 0;
	/**
	 * The two-argument write treats type 9 as video and any other type as audio.
	 */
	private int type = 0;
	/**
	 * For video, 7 turns on the H.264 handling in write; for audio, 10 adds a second header byte
	 * of 1.
	 */
	private int codec = 0;
	/**
	 * Goes in the high nibble of the video header byte and the low nibble of the audio one; write
	 * overwrites it for H.264 video.
	 */
	private int frameType = 0;
	private long timecode = 0;
	/**
	 * Written into the H.264 video header as a big-endian composition offset, of which only the
	 * low 24 bits are kept.
	 */
	private long timeoffset = 0;
	private long timecodeMillis = 0;
	private boolean debugLog = false;
	/**
	 * On by default: write converts H.264 frames to length prefixes before sending them.
	 */
	private boolean fixH264WrappingProblems = true;

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public RTPPacketFragment getLastFragment()
	{
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Lets a caller trim the bytes write sends; a value above the fragments' total changes
	 * nothing, because write caps at that total.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int len)
	{
		size += len;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/**
	 * Copies each fragment's bytes in list order into one new array sized by the fragments'
	 * lengths, not by size, so a trimmed size is ignored here.
	 */
	public byte[] toArray()
	{
		int total = 0;
		for (RTPPacketFragment fragment : fragments)
			total += fragment.getLen();
		byte[] data = new byte[total];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			RTPPacket packet = (RTPPacket)super.clone();
			// super.clone copies the list reference; a fresh list of new fragment objects keeps
			// addFragment on one packet from changing the other, though both still point at the
			// same byte buffers.
			packet.fragments = new ArrayList<RTPPacketFragment>();
			for (RTPPacketFragment fragment : fragments)
				packet.fragments.add(new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
			return packet;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * True only when the whole array parses as back-to-back big-endian 4-byte lengths, each
	 * followed by that many bytes with nothing left over; e.g. 00 00 00 02 65 88 passes, while 00
	 * 00 00 01 65 88 stops at position 5 of 6 and fails, and an empty array fails.
	 */
	private static boolean isLengthPrefixed(byte[] data)
	{
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			// A length with its top bit set comes out negative as an int and is rejected by the
			// len <= 0 test.
			int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (len <= 0 || pos + 4 + len > data.length)
				return false;
			pos += 4 + len;
		}
		return data.length > 0 && pos == data.length;
	}

	/*
	 * Splits a unit at the Annex B start codes it holds (NAL unit payloads hold none: emulation prevention escapes them).
	 */
	private static boolean splitAtStartCodes(byte[] data, int start, int end, List<int[]> nals)
	{
		boolean found = false;
		int nalStart = start;
		int pos = start;
		// Each NAL is added as {start, end} with end exclusive; a range without a start code comes
		// back whole, with false returned.
		while (pos + 3 <= end)
		{
			if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1)
			{
				// A zero just before 00 00 01 is the first byte of a 4-byte start code and is left
				// out of the previous NAL; e.g. for 00 00 00 01 67 the match is at 1, nalEnd is 0
				// and no empty NAL is added.
				int nalEnd = (pos > nalStart && data[pos - 1] == 0) ? pos - 1 : pos;
				if (nalEnd > nalStart)
					nals.add(new int[]{nalStart, nalEnd});
				found = true;
				pos += 3;
				nalStart = pos;
			}
			else
				pos++;
		}
		// Whatever follows the last start code, or the whole range when none was found, becomes
		// the last NAL; an empty tail adds nothing.
		if (end > nalStart)
			nals.add(new int[]{nalStart, end});
		return found;
	}

	/*
	 * Rewrites the packet's data as 4-byte length prefixed NAL units where it holds Annex B start codes,
	 * whether the whole frame is Annex B or start codes are wrapped inside length prefixed units.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		List<int[]> nals = new ArrayList<int[]>();
		boolean changed = false;
		// A frame that already parses as length prefixed is searched one unit at a time so start
		// codes wrapped inside units get split out; any other frame is searched whole as Annex B.
		if (isLengthPrefixed(data))
		{
			int pos = 0;
			while (pos < data.length)
			{
				int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
				changed |= splitAtStartCodes(data, pos + 4, pos + 4 + len, nals);
				pos += 4 + len;
			}
		}
		else
			changed = splitAtStartCodes(data, 0, data.length, nals);
		// With no start code found anywhere the fragments are left as they are, so a
		// length-prefixed frame without start codes is not copied.
		if (!changed)
			return;

		// E.g. 00 00 00 01 67 AA 00 00 01 68 BB gives NALs {4,6} and {9,11}, so out is 00 00 00 02
		// 67 AA 00 00 00 02 68 BB, 12 bytes.
		int total = 0;
		for (int[] nal : nals)
			total += 4 + (nal[1] - nal[0]);
		byte[] out = new byte[total];
		int outPos = 0;
		for (int[] nal : nals)
		{
			int len = nal[1] - nal[0];
			out[outPos] = (byte)((len >> 24) & 0xff);
			out[outPos + 1] = (byte)((len >> 16) & 0xff);
			out[outPos + 2] = (byte)((len >> 8) & 0xff);
			out[outPos + 3] = (byte)(len & 0xff);
			System.arraycopy(data, nal[0], out, outPos + 4, len);
			outPos += 4 + len;
		}

		// One fragment over the new array replaces all the old ones, and size is reset to its
		// length, which drops any earlier trim.
		fragments.clear();
		fragments.add(new RTPPacketFragment(out, 0, out.length));
		size = out.length;
	}

	/*
	 * The offsets and lengths of the length-prefixed NAL units of data, up to the first that does not fit.
	 */
	private static List<int[]> lengthPrefixedNals(byte[] data)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			pos += 4;
			if (len <= 0 || pos + len > data.length)
				break;
			// Entries are {offset of the NAL's first byte, length}, unlike splitAtStartCodes,
			// which stores {start, end}.
			nals.add(new int[]{pos, len});
			pos += len;
		}
		return nals;
	}

	/*
	 * Picks the SPS and the PPSs out of the packet's length-prefixed NAL units (Annex B data is converted first).
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		// Converts in place, so reading the config can replace the packet's fragments as a side
		// effect.
		h264StartCodesToLengths();
		byte[] data = toArray();

		RTPPacketCodecConfigInfo info = null;
		for (int[] unit : lengthPrefixedNals(data))
		{
			// The low five bits of a NAL's first byte give its type: 7 is an SPS and 8 a PPS.
			int nalType = data[unit[0]] & 0x1f;
			if (nalType == 7 || nalType == 8)
			{
				byte[] nal = new byte[unit[1]];
				System.arraycopy(data, unit[0], nal, 0, unit[1]);
				if (info == null)
					info = new RTPPacketCodecConfigInfo();
				// A later SPS replaces an earlier one, while every PPS is kept in order.
				if (nalType == 7)
					info.sps = nal;
				else
					info.ppss.add(nal);
			}
		}
		// Null unless an SPS and at least one PPS were both found; rtpTrack is not read.
		return (info != null && info.sps != null && info.ppss.size() > 0) ? info : null;
	}

	public void write(RTPTrack rtpTrack, long timecode)
	{
		write(rtpTrack, timecode, type == 9);
	}

	public void write(RTPTrack rtpTrack, long timecode, boolean isVideo)
	{
		IMediaStream stream = rtpTrack.getRTPStream().getStream();
		// With no stream attached the frame is dropped before any conversion.
		if (stream == null)
			return;

		if (isVideo && codec == 7 && fixH264WrappingProblems)
			h264StartCodesToLengths();

		byte[] header;
		if (isVideo)
		{
			if (codec == 7)
			{
				// a key frame holds an IDR slice (NAL unit type 5)
				byte[] data = toArray();
				frameType = 2;
				// frameType starts at 2 and becomes 1 once any NAL is an IDR slice; other video
				// codecs keep the frameType the caller set.
				for (int[] unit : lengthPrefixedNals(data))
					if ((data[unit[0]] & 0x1f) == 5)
						frameType = 1;
				int cts = (int)timeoffset;
				// E.g. frameType 1, codec 7 and timeoffset 40 give the header 17 01 00 00 28.
				header = new byte[]{(byte)((frameType << 4) | codec), 1, (byte)((cts >> 16) & 0xff), (byte)((cts >> 8) & 0xff), (byte)(cts & 0xff)};
			}
			else
				header = new byte[]{(byte)((frameType << 4) | codec)};
		}
		else
		{
			if (codec == 10)
				header = new byte[]{(byte)((codec << 4) | frameType), 1};
			else
				header = new byte[]{(byte)((codec << 4) | frameType)};
		}

		int dataSize = 0;
		for (RTPPacketFragment fragment : fragments)
			dataSize += fragment.getLen();
		// the size may have been trimmed below the fragments' total (an ADTS header cut off the end)
		if (size < dataSize)
			dataSize = size;

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write[" + rtpTrack.getTrackId() + "]: video:" + isVideo + " codec:" + codec + " frameType:" + frameType + " tc:" + timecode + " size:" + dataSize + " header:" + DebugUtils.formatBytesShort(header, 0, header.length));

		// The size given to the stream is the header plus exactly the data bytes added below,
		// which is why dataSize is capped first.
		if (isVideo)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(header.length + dataSize);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
		}
		else
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(header.length + dataSize);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
		}

		// Sends fragments in order until dataSize bytes are out, cutting the last one short; e.g.
		// fragments of 100 and 50 with size 120 send 100, then 20.
		int remaining = dataSize;
		for (RTPPacketFragment fragment : fragments)
		{
			int len = Math.min(fragment.getLen(), remaining);
			if (len <= 0)
				break;
			if (isVideo)
				stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), len);
			else
				stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), len);
			remaining -= len;
		}
	}
}
