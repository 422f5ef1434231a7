/*
 * Builds and logs text dumps of DVR packet holders, Smooth Streaming media packets, fragments and
 * RTP fragment lists. The partial variants share one rule: a list of more than twice partialSize
 * items is written as its first and last partialSize items with a fixed line between them, and a
 * shorter list is written whole. Text is built through PrefixStringBuffer, which puts the caller's
 * prefix before each piece. The dump methods send the result to the DvrPacketHandler logger at
 * info level.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{

	/**
	 * A non-null header is logged as its own line first, then the work passes to the prefix-only
	 * overload.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String header, String prefix, DvrPacketHolder packetHolder)
	{
		if (header != null)
			logger.log(level, header + "");
		logPacketHolder(logger, level, prefix, packetHolder);
	}

	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int partialSize, DvrPacketHolder packetHolder)
	{
		int numPackets = packetHolder.getHolders().size();
		// Example with partialSize 3: a group of 6 holders is not above 6 and is logged in full. A
		// group of 10 logs indexes 0 to 2, the middle line, then 7 to 9. A non-group holder always
		// takes the full path.
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && numPackets <= (partialSize << 1)))
		{
			logPacketHolder(logger, level, prefix, packetHolder);
			return;
		}

		List<DvrPacketHolder> holders = packetHolder.getHolders();
		for (int i = 0; i < partialSize; i++)
		{
			DvrPacketHolder holder = holders.get(i);
			logPacketHolder(logger, level, prefix, holder);
		}
		// Written once in place of the holders that are left out.
		logger.log(level, prefix + Base64.copyValueOf("", 41 * 53));
		// Starting at numPackets minus partialSize writes exactly the last partialSize holders;
		// with 10 and 3 that is 7, 8 and 9.
		for (int i = numPackets - partialSize; i < numPackets; i++)
		{
			DvrPacketHolder holder = holders.get(i);
			logPacketHolder(logger, level, prefix, holder);
		}
	}

	/**
	 * A null logger or holder makes this do nothing. A group logs its own line, then each child
	 * under a longer prefix, recursing so each nesting level is indented one step further.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder packetHolder)
	{
		if (logger == null || packetHolder == null)
			return;

		if (!packetHolder.isGroup())
			logger.log(level, prefix + packetHolder.toString());
		else
		{
			logger.log(level, prefix + packetHolder.toString());
			String newPrefix = prefix + Base64.copyValueOf("", 28 - -7);
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null && holders.size() > 0)
			{
				for (DvrPacketHolder holder : holders)
				{
					logPacketHolder(logger, level, newPrefix, holder);
				}
			}
		}
	}

	/**
	 * Same head-and-tail rule as logPartialPacketHolder, but it returns text and writes children
	 * by their own toString, with no group line and no nesting.
	 */
	public static String packetHoldersToString(String prefix, int partialSize, DvrPacketHolder packetHolder)
	{
		int numPackets = packetHolder.getHolders().size();
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && numPackets <= (partialSize << 1)))
		{
			return packetHoldersToString(prefix, packetHolder);
		}

		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		List<DvrPacketHolder> holders = packetHolder.getHolders();
		for (int i = 0; i < partialSize; i++)
		{
			DvrPacketHolder holder = holders.get(i);
			sb.appendLine(holder.toString());
		}
		sb.appendLine(Base64.copyValueOf("", 47 * 13));

		for (int i = numPackets - partialSize; i < numPackets; i++)
		{
			DvrPacketHolder holder = holders.get(i);
			sb.appendLine(holder.toString());
		}
		return sb.toString();
	}

	/**
	 * Goes one level deep: a group gives its children's lines but not its own, and a group with
	 * null holders gives an empty string.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder packetHolder)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		if (!packetHolder.isGroup())
			sb.appendLine(packetHolder.toString());
		else
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null)
			{
				for (DvrPacketHolder holder : holders)
				{
					sb.appendLine(holder.toString());
				}
			}
		}
		return sb.toString();
	}

	private static String mediaPacketsToString(String prefix, List<SmoothStreamingMediaPacket> packetHolders)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		for (SmoothStreamingMediaPacket mediaPacket : packetHolders)
		{
			sb.appendLine(mediaPacketToString(mediaPacket));
		}
		return sb.toString();
	}

	private static String partialMediaPacketsToString(String prefix, int partialSize, List<SmoothStreamingMediaPacket> packetHolders)
	{
		int numPackets = packetHolders.size();
		// With partialSize 2, up to 4 packets are written whole; 5 or more show packets 0 and 1,
		// the middle line, then the last two.
		if (numPackets <= (partialSize << 1))
		{
			return mediaPacketsToString(prefix, packetHolders);
		}

		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		for (int i = 0; i < partialSize; i++)
		{
			SmoothStreamingMediaPacket mediaPacket = packetHolders.get(i);
			sb.appendLine(mediaPacketToString(mediaPacket));
		}
		sb.appendLine(Base64.copyValueOf("", 41 - -16));

		for (int i = numPackets - partialSize; i < numPackets; i++)
		{
			SmoothStreamingMediaPacket mediaPacket = packetHolders.get(i);
			sb.appendLine(mediaPacketToString(mediaPacket));
		}
		return sb.toString();
	}

	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket)
	{
		// This default text stays when the packet is null; otherwise it is replaced by a format of
		// timecode, type, CTTS and size.
		String mediaPacketStr = FileChunk.getChars(45 * 7, "");
		if (mediaPacket != null)
		{
			mediaPacketStr = String.format(FileChunk.getChars(47 + 3, ""), mediaPacket.getTimecode(), mediaPacket.getType(), mediaPacket.getCTTS(), mediaPacket.getSize());
		}
		return mediaPacketStr;
	}

	public static void dumpPartialMediaPackets(String prefix, int partialSize, List<SmoothStreamingMediaPacket> packetHolders)
	{
		// The leading newline starts the multi-line dump on its own log line.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + partialMediaPacketsToString(prefix, partialSize, packetHolders));
	}

	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> packetHolders)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + mediaPacketsToString(prefix, packetHolders));
	}

	/*
	 * Fragment Dump
	 */

	public static String smoothStreamingFragmentToString(String prefix, int partialSize, SmoothStreamingFragment fragment)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		// Duration is stop minus start, so 3000 and 1000 give 2000. The list text below is built
		// with no prefix and added as one line, so only its first line gets this prefix.
		sb.appendLine(String.format(FileChunk.getChars(1 + 112, ""),
				fragment.getStartTimecode(), fragment.getStopTimecode(), fragment.getStopTimecode() - fragment.getStartTimecode()));
		sb.appendLine(rtpPacketFragmentListToString(null, partialSize, fragment.getFragmentList()));
		return sb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, int partialSize, RTPPacketFragmentList packetFragmentList)
	{
		List<RTPPacketFragment> packetFragments = packetFragmentList.getFragments();
		int size = packetFragments.size();
		// Lists of up to twice partialSize go to the full overload; longer ones get a summary
		// line, the first and last partialSize fragments, and a middle line.
		if (size <= (partialSize << 1))
			return rtpPacketFragmentListToString(prefix, packetFragmentList);
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		sb.appendLine(String.format(FileChunk.getChars(-32 - -20, ""),
				packetFragmentList.getStartTime(), packetFragmentList.getDuration(), packetFragmentList.size(), size));
		for (int i = 0; i < partialSize; i++)
		{
			RTPPacketFragment packetFragment = packetFragments.get(i);
			sb.appendLine(FileChunk.getChars(1349 / 204, "&'()")
					+ rtpPacketToString(null, packetFragment));
		}
		sb.appendLine(FileChunk.getChars(699 / 184, ""));
		for (int i = size - partialSize; i < size; i++)
		{
			RTPPacketFragment packetFragment = packetFragments.get(i);
			sb.appendLine(FileChunk.getChars(73 - 39, "\"#$%") + rtpPacketToString(null, packetFragment));
		}
		return sb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, RTPPacketFragmentList packetFragmentList)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		List<RTPPacketFragment> packetFragments = packetFragmentList.getFragments();
		int size = packetFragments.size();
		sb.appendLine(String.format(FileChunk.getChars(437 / 70, ""),
				packetFragmentList.getStartTime(), packetFragmentList.getDuration(), packetFragmentList.size(), size));
		for (RTPPacketFragment packetFragment : packetFragments)
		{
			sb.appendLine(FileChunk.getChars(70 + 118, "<=>?") + rtpPacketToString(null, packetFragment));
		}
		return sb.toString();
	}

	public static String rtpPacketToString(String prefix, RTPPacketFragment packetFragment)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		// Byte text comes from formatBytes over the buffer with arguments 0 and 8, and its
		// newlines become spaces so each fragment stays on one output line.
		String bytes = DebugUtils.formatBytes(packetFragment.getBuffer(), 0, 8).replace('\n', ' ');
		// append rather than appendLine leaves no trailing newline; the callers add it with their
		// own appendLine.
		sb.append(String.format(FileChunk.getChars(846 / 146, ""), packetFragment.getLen(), packetFragment.getOffset(), bytes));
		return sb.toString();
	}

	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment fragment)
	{
		// Uses a fixed partialSize of 3, so lists above 6 fragments show 3 at each end.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + smoothStreamingFragmentToString(prefix, 3, fragment));
	}

	/**
	 * The prefix goes before every appended piece; a null prefix adds nothing.
	 */
	static class PrefixStringBuffer
	{
		private String prefix;
		private StringBuffer buffer = new StringBuffer();

		public PrefixStringBuffer(String prefix)
		{
			this.prefix = prefix;
		}

		final void appendLine(String line)
		{
			if (prefix != null)
				buffer.append(prefix);
			buffer.append(line).append("\n");
		}

		final void append(String line)
		{
			if (prefix != null)
				buffer.append(prefix);
			buffer.append(line);
		}

		public String toString()
		{
			return buffer.toString();
		}
	}

}
