/*
 * Base of the depacketizers. It keeps a track to one RTP source, measures RTP headers, extensions
 * and padding, reports codec ids only when they change, and owns an RTCPHandler. The handler reads
 * sender reports and source descriptions and maps RTP timestamps to milliseconds. Each track has
 * its own handler, but the tracks of one stream share their time bases through a static map, so
 * all of them count from the same first report or first arrival. Subclasses call isTimeSyncReady
 * before converting a timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMetadataProvider;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	// the time base shared by the tracks of one stream: {sender report NTP ms, arrival ms}
	private static final Map<RTPStream, long[]> streamTimeBases = new WeakHashMap<RTPStream, long[]>();

	/**
	 * Indexed by SDES item type. Index 0 is null because type 0 ends a chunk's item list, and
	 * types past the array are named by their number.
	 */
	private static final String[] SDES_NAMES = {null, "cname", "name", "email", "phone", "loc", "tool", "note", "priv"};

	protected RTPContext rtpContext = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean debugLog = false;
	protected RTCPHandler rtcpHandler = new RTCPHandler();

	private long rtpSSRC = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean rtcpMissingWarned = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.rtpContext = rtpContext;
		if (dePacketizerItem != null)
			properties.putAll(dePacketizerItem.getProperties());
		debugLog = WMSLoggerFactory.getLogger(getClass()).isDebugEnabled();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	/*
	 * Keeps to the first synchronisation source of the track: RTP packets of another SSRC are dropped.
	 */
	protected boolean checkRTPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// A packet of fewer than 12 bytes, or with a version other than 2 in the top two bits of
		// the first byte, is rejected. The SSRC is read from bytes 8 to 11.
		if (len < 12 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;
		long ssrc = readUInt32(buffer, offset + 8);
		if (rtpSSRC == -1)
			rtpSSRC = ssrc;
		if (ssrc != rtpSSRC)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("checkRTPSSRC[" + rtpTrack.getTrackId() + "]: dropped ssrc:" + ssrc + " expected:" + rtpSSRC + " from:" + socketAddr);
			return false;
		}
		return true;
	}

	protected boolean checkRTCPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 8 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;
		long ssrc = readUInt32(buffer, offset + 4);
		// RTCP is taken from any source until the RTP side has locked onto one; its SSRC sits at
		// bytes 4 to 7.
		return rtpSSRC == -1 || ssrc == rtpSSRC;
	}

	/*
	 * Returns the length of the RTP header with its CSRC list and header extension.
	 */
	protected int skipRTPExtensions(byte[] buffer, int offset, int len, int headerLen)
	{
		// Example: headerLen 12, a CSRC count of 2 and the extension bit with a length of 3 words
		// give 12 + 8 + 4 + 12 = 36. An extension header past len is not read, and the result
		// never exceeds len.
		int csrcCount = buffer[offset] & 0x0f;
		int pos = headerLen + (csrcCount * 4);
		boolean hasExtension = (buffer[offset] & 0x10) != 0;
		if (hasExtension && pos + 4 <= len)
		{
			int extWords = ((buffer[offset + pos + 2] & 0xff) << 8) | (buffer[offset + pos + 3] & 0xff);
			pos += 4 + (extWords * 4);
		}
		return Math.min(pos, len);
	}

	/*
	 * Returns the length of the packet without its padding.
	 */
	protected int removeRTPPadding(byte[] buffer, int offset, int len)
	{
		if (len > 12 && (buffer[offset] & 0x20) != 0)
		{
			// The last byte counts the padding bytes, which are removed only if the 12-byte fixed
			// header still fits. For example, len 100 with a count of 4 gives 96, while a count of
			// 88 or more keeps len.
			int padding = buffer[offset + len - 1] & 0xff;
			if (padding < len - 12)
				return len - padding;
		}
		return len;
	}

	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (videoCodecId != codecId)
		{
			videoCodecId = codecId;
			rtpTrack.setPublishVideoCodecId(codecId);
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (audioCodecId != codecId)
		{
			audioCodecId = codecId;
			rtpTrack.setPublishAudioCodecId(codecId);
		}
	}

	protected void checkRTCPMissingWarning()
	{
		if (!rtcpMissingWarned)
		{
			rtcpMissingWarned = true;
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTPDePacketizerBase: waiting for an RTCP sender report; without one the timecodes follow the system clock after " + rtcpHandler.maxWait + "ms");
		}
	}

	/*
	 * Hands RTCP events to the stream's metadata provider when it listens to them.
	 */
	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler handler, RTPTrack rtpTrack)
	{
		RTPStream rtpStream = rtpTrack.getRTPStream();
		String className = rtpStream == null ? null : rtpStream.getMetadataProviderClass();
		if (className == null)
			return;
		try
		{
			// The provider class needs a public no-argument constructor. It is added as a listener
			// only when it also implements IRTCPEventNotify, and any failure is only logged.
			IRTPMetadataProvider provider = (IRTPMetadataProvider)Class.forName(className).newInstance();
			if (provider instanceof IRTCPEventNotify)
			{
				((IRTCPEventNotify)provider).setTimecodeProvider(timecodeProvider);
				handler.addEventListener((IRTCPEventNotify)provider);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error("setupAppInstanceRTCPEventHandler: " + className + ": " + e.toString());
		}
	}

	private static long readUInt32(byte[] buffer, int pos)
	{
		return ((long)(buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
	}

	/*
	 * RTCP time sync: maps RTP timestamps to stream milliseconds through the track's sender reports,
	 * the system clock or the RTP timestamps alone (RTPStream.AVSYNCMETHODS_*). Without a sender report
	 * within the stream's max RTCP wait time the system clock is used.
	 */
	public class RTCPHandler
	{
		private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();
		private RTPStream rtpStream = null;
		private int mode = RTPStream.AVSYNCMETHODS_UNKNOWN;
		private long srNTPMillis = -1;
		private long srRTPTimecode = -1;
		private long firstRTPTimecode = -1;
		private long firstArrivalMillis = -1;
		private long lastRTPTimecode = -1;
		private int maxWait = 10000;

		public void addEventListener(IRTCPEventNotify listener)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}

		public synchronized boolean isWaitExpired()
		{
			return firstArrivalMillis >= 0 && System.currentTimeMillis() - firstArrivalMillis > maxWait;
		}

		public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
		{
			rtpStream = rtpTrack.getRTPStream();
			lastRTPTimecode = rtpTimecode;
			if (firstRTPTimecode == -1)
			{
				firstRTPTimecode = rtpTimecode;
				firstArrivalMillis = System.currentTimeMillis();
				maxWait = rtpStream.getMaxRTCPWaitTime();
				sharedBase(1, firstArrivalMillis);
			}
			// The mode is chosen once and then kept, so a sender report that arrives after the
			// system clock was chosen does not switch it.
			if (mode != RTPStream.AVSYNCMETHODS_UNKNOWN)
				return true;

			int method = rtpStream.getAVSyncMethod();
			if (method == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || method == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
				mode = method;
			else if (srNTPMillis >= 0)
				mode = RTPStream.AVSYNCMETHODS_SENDERREPORT;
			else if (isWaitExpired())
				mode = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
			// A mode that is still unknown means no report has come and the wait time has not run
			// out, so the caller drops the packet.
			return mode != RTPStream.AVSYNCMETHODS_UNKNOWN;
		}

		public synchronized long convertTimeSyncTimecode(long rtpTimecode, int clockRate)
		{
			// A clock rate of 0 or less is taken as 1000, so the timestamps count as milliseconds.
			if (clockRate <= 0)
				clockRate = 1000;
			switch(mode)
			{
			case RTPStream.AVSYNCMETHODS_SENDERREPORT:
				// Example at 90000 Hz: a report 2000 ms after the stream's first report, and a
				// packet 180000 ticks after that report, give 2000 + 2000 = 4000 ms.
				return (srNTPMillis - sharedBase(0, srNTPMillis)) + ((rtpTimecode - srRTPTimecode) * 1000 / clockRate);
			case RTPStream.AVSYNCMETHODS_SYSTEMCLOCK:
				// Example at 48000 Hz: a track whose first packet came 150 ms after the stream's
				// first arrival gives 150 + 1000 = 1150 ms for a packet 48000 ticks in.
				return (firstArrivalMillis - sharedBase(1, firstArrivalMillis)) + ((rtpTimecode - firstRTPTimecode) * 1000 / clockRate);
			default:
				// RTP timestamps alone, or an unknown mode: each track counts from 0 at its own
				// first packet.
				return (rtpTimecode - firstRTPTimecode) * 1000 / clockRate;
			}
		}

		private long sharedBase(int index, long value)
		{
			if (rtpStream == null)
				return value;
			synchronized(streamTimeBases)
			{
				long[] bases = streamTimeBases.get(rtpStream);
				if (bases == null)
				{
					bases = new long[]{-1, -1};
					streamTimeBases.put(rtpStream, bases);
				}
				if (bases[index] == -1)
					bases[index] = value;
				return bases[index];
			}
		}

		public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
		{
			int end = offset + len;
			int pos = offset;
			Map<String, String> sdes = null;
			while (pos + 4 <= end)
			{
				// Parsing of the compound packet stops at a bad version or at a packet that runs
				// past the end.
				if (((buffer[pos] >> 6) & 0x03) != 2)
					break;
				int packetType = buffer[pos + 1] & 0xff;
				// The length field counts 32-bit words minus one; for example, 6 gives 28 bytes,
				// the least a sender report is read with.
				int packetLen = ((((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff)) + 1) * 4;
				if (pos + packetLen > end)
					break;
				if (packetType == 200 && packetLen >= 28)
					handleSenderReport(rtpTrack, buffer, pos);
				else if (packetType == 202)
				{
					// The items of every SDES packet in the compound go into one map, and later
					// items overwrite earlier ones of the same name.
					if (sdes == null)
						sdes = new HashMap<String, String>();
					readSDES(buffer, pos, packetLen, sdes);
				}
				pos += packetLen;
			}

			if (sdes != null && sdes.size() > 0)
			{
				long nowTC = -1;
				synchronized(this)
				{
					if (mode != RTPStream.AVSYNCMETHODS_UNKNOWN)
						nowTC = convertTimeSyncTimecode(lastRTPTimecode, rtpTrack.getTimescale());
				}
				List<IRTCPEventNotify> copy;
				// The listeners are copied so that onSDES runs without the lock held.
				synchronized(listeners)
				{
					copy = new ArrayList<IRTCPEventNotify>(listeners);
				}
				for (IRTCPEventNotify listener : copy)
					listener.onSDES(rtpTrack, nowTC, sdes);
			}
		}

		private synchronized void handleSenderReport(RTPTrack rtpTrack, byte[] buffer, int pos)
		{
			rtpStream = rtpTrack.getRTPStream();
			// Only the first report is used, unless the stream resyncs on each sender report.
			if (srNTPMillis >= 0 && !rtpStream.isResyncAudioVideoOnSR())
				return;
			long ntpSeconds = readUInt32(buffer, pos + 8);
			long ntpFraction = readUInt32(buffer, pos + 12);
			long rtpTimecode = readUInt32(buffer, pos + 16);
			// extend the 32-bit timestamp to the rollover of the packets seen so far
			if (lastRTPTimecode > 0xffffffffL)
			{
				long extended = (lastRTPTimecode & ~0xffffffffL) | rtpTimecode;
				if (extended - lastRTPTimecode > 0x80000000L)
					extended -= 0x100000000L;
				else if (lastRTPTimecode - extended > 0x80000000L)
					extended += 0x100000000L;
				rtpTimecode = extended;
			}
			srNTPMillis = ((ntpSeconds - 2208988800L) * 1000) + ((ntpFraction * 1000) >>> 32);
			srRTPTimecode = rtpTimecode;
			if (debugLog)
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("RTCP sender report[" + rtpTrack.getTrackId() + "]: ntp:" + srNTPMillis + " rtp:" + srRTPTimecode);
		}

		private void readSDES(byte[] buffer, int pos, int packetLen, Map<String, String> sdes)
		{
			// The source count is in the low 5 bits. Each chunk starts with a 4-byte SSRC, which
			// is skipped, then holds items of type, length and UTF-8 text.
			int count = buffer[pos] & 0x1f;
			int end = pos + packetLen;
			int p = pos + 4;
			for (int c = 0; c < count && p + 4 <= end; c++)
			{
				p += 4;
				while (p < end)
				{
					int itemType = buffer[p] & 0xff;
					if (itemType == 0)
					{
						// A zero type ends the chunk and moves p to the next 4-byte boundary
						// counted from the packet start: at offset 13 p moves 3 bytes, at offset
						// 12 it moves 4.
						p += 4 - ((p - pos) % 4);
						break;
					}
					if (p + 2 > end)
						return;
					int itemLen = buffer[p + 1] & 0xff;
					if (p + 2 + itemLen > end)
						return;
					String name = itemType < SDES_NAMES.length ? SDES_NAMES[itemType] : Integer.toString(itemType);
					sdes.put(name, new String(buffer, p + 2, itemLen, StandardCharsets.UTF_8));
					p += 2 + itemLen;
				}
			}
		}
	}
}
