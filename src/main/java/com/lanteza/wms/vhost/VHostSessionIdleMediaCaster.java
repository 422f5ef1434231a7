/*
 * Runs the idle check for media-caster sessions. The caster stored as a session attribute supplies
 * the timeout. Once that much time has passed since the later of last I/O and last idle event, the
 * idle count is raised and a BOTH_IDLE event is fired through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) {

		try {
			// A missing attribute ends in an exception that the catch below logs, so nothing else
			// happens on that call.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.copyValueOf("", -47 - 59));
			long minSessionIdleTimeout = mediaCaster.getIdleTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// Example: timeout 60000, last I/O at 10000, now 70000 gives 60000 elapsed, so the
			// event fires; a timeout of zero or less disables the check.
			if (minSessionIdleTimeout > 0 && lastIoTime != 0 && currentTimestamp - lastIoTime >= minSessionIdleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.getChars(-66 - 23, "")+e.toString());
		}
		
	}

}
