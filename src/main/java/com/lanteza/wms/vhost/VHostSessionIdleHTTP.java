/*
 * Idle check for an HTTP session, run with the current time. When the vhost's client idle
 * frequency has passed since the session was last active, it raises a both-idle event through the
 * session's filter chain. Any exception is logged and the check simply ends.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			long minSessionIdleTimeout = sessionHolder.vhost.getClientIdleFrequency();
			// The later of the last I/O and the last idle event counts, so once an idle event is
			// recorded the next one waits a full period from it.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of 0 or less turns the check off, and a session with no recorded time is
			// skipped.
			if (minSessionIdleTimeout > 0 && lastIoTime != 0 && (currentTimestamp - lastIoTime >= minSessionIdleTimeout))
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error("VHostSessionIdleHTTP.onIdle: " + e.toString());
		}
	}
}
