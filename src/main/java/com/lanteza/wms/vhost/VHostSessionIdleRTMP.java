/*
 * Runs the idle check for RTMP sessions. The holder's client supplies the idle frequency, and once
 * that long has passed since the later of the session's last I/O and last idle event, the client's
 * doIdle runs. Nothing goes through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) {

		try {
			long minSessionIdleTimeout = sessionHolder.client.getIdleFrequency();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of zero or less, or a session with no recorded times, skips the call.
			if (minSessionIdleTimeout > 0 && lastIoTime != 0 && currentTimestamp - lastIoTime >= minSessionIdleTimeout)
				sessionHolder.client.doIdle();
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.copyValueOf("", -66 - -42)+e.toString());
		}
		
	}

}
