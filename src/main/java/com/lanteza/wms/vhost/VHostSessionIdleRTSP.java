/*
 * Runs the idle check for RTSP/RTP sessions. On first use it looks up the RTP session matching the
 * session's RTSP id and caches that session's idle frequency; otherwise the vhost's RTP idle
 * frequency applies. Once the chosen timeout has passed since the later of last I/O and last idle
 * event, it raises the idle count and fires BOTH_IDLE through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify {

	public long lastIdleTime = -1l;
	/**
	 * Cached per-session timeout; it stays -1 until an RTP session with a non-negative frequency
	 * is found, so the lookup repeats on each call until then.
	 */
	public long sessionIdleTimeout = -1l;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) {

		try {
			if (sessionHolder.vhost == null)
				return;
				
			// resolve the per-session idle timeout once from the RTP session
			while(true)
			{
				// The loop body runs at most once; it exists so that each failed lookup step can
				// leave early with break.
				if (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.copyValueOf("", 43 + 124));
					if (sessionInfo == null)
						break;
					String theRTSPSessionId = sessionInfo.getRTSPSessionId();
					if (theRTSPSessionId == null)
						break;
					
					RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(theRTSPSessionId);
					if (rtpSession == null)
						break;
					
					int idleFrequency = rtpSession.getIdleFrequency();
					if (idleFrequency<0)
						break;
					
					// Zero is cached too, which stops further lookups while the vhost default
					// stays in effect, since only positive values override it below.
					sessionIdleTimeout = idleFrequency;
					
					break;
				}
				else
					break;
				
			}		
			
			long minSessionIdleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
			// Example: vhost default 90000 and cached 30000 gives 30000; cached 0 or -1 keeps
			// 90000.
			if (sessionIdleTimeout > 0)
				minSessionIdleTimeout = sessionIdleTimeout;

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (minSessionIdleTimeout > 0 && lastIoTime != 0 && (currentTimestamp - lastIoTime >= minSessionIdleTimeout)) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(1243 / 252, "")+e.toString());
		}
		
	}

}
