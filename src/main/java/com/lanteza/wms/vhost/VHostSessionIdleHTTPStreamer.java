/*
 * Runs the periodic idle check for sessions served by an HTTP streamer adapter. onIdle reads the
 * session's info attribute and uses the adapter's idle frequency as the timeout. Once that much
 * time has passed since the last BOTH_IDLE event, it raises the idle count and fires a
 * session-idle event down the MINA filter chain. A missing vhost, session, info attribute or
 * adapter makes the call return without doing anything.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) {

		try {
			if (sessionHolder.vhost == null || sessionHolder.session== null)
				return;
				
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.copyValueOf("", 332 / 49));
			if (sessionInfo == null)
				return;
			
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			
			if (httpStreamerAdapter == null)
				return;
		
			long minSessionIdleTimeout = httpStreamerAdapter.getIdleFrequency();

			// lastIoTime is the later of last I/O and last idle event; here it only guards against
			// zero, so a session with no recorded activity is skipped.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			
			// Elapsed time is measured from the last idle event rather than from last I/O; e.g.
			// timeout 30000, last idle at 100000, now 130000 gives 30000 and the event fires.
			if (minSessionIdleTimeout > 0 && lastIoTime != 0 && (currentTimestamp - lastIdleTime >= minSessionIdleTimeout)) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(-23 - -62, "")+e.toString());
		}
	}

}
