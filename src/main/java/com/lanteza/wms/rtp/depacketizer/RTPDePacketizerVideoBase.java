/*
 * Provides the shared send path for video depacketizers. sendPacket holds back a finished
 * RTPPacket until RTCP time sync is ready, and for codec 7 until codec config exists. It then
 * converts the timecode, writes codec config once before the first sent packet, and writes the
 * packet. Subclasses supply config through isCodecConfig and getCodecConfig, whose defaults here
 * report none.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet that passes the sync and config checks, so the config write
	 * happens at most once per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isVideo)
	{
		try
		{
			int clockRate = track.getTimescale();
			
			boolean hasCodecConfig = isCodecConfig(track);
			boolean isTSReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// patch-in the SPS/PPS if needed
			if (packet.getCodec() == 7 && !hasCodecConfig)
			{
				// The config built from this packet's parameter sets is stored on the track, so
				// later calls to isCodecConfig can find it.
				RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(track);
				if (info != null)
				{
					byte[] profileLevelID = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelID);
					track.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}
			
			if (!isTSReady)
			{
				if (!isTSReady)
				{
					this.checkRTCPMissingWarning();
				}
			}

			// Packets are dropped, not queued, while sync is missing or a codec 7 packet still
			// lacks config.
			if (!isTSReady || (packet.getCodec() == 7 && !hasCodecConfig))
			{
				return;
			}

			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate);

			if (isFirstPacket)
			{
				// For codec 7 the config is written at the first packet's adjusted timecode, just
				// before that packet. The default getCodecConfig returns null, so nothing is
				// written unless a subclass overrides it.
				if (packet.getCodec() == 7)
				{
					byte[] codecConfig = getCodecConfig(track);
					if (debugLog)
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(29 * 29, "")
								+ (codecConfig == null ? FileChunk.getChars(88 + 118, "") : DebugUtils.formatBytes(codecConfig)));

					if (codecConfig != null)
						RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
				}
				isFirstPacket = false;
			}

			if (debugLog)
				packet.setDebugLog(true);

			packet.write(track, adjTimecode);
		}
		catch (Exception e)
		{
			// Any failure is logged with its stack trace, and the packet is not written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(35 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}
}
