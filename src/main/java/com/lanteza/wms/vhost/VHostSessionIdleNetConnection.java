/*
 * Runs the idle check for net-connection sessions. If the connection attribute has an idle handler
 * and its idle frequency has elapsed since the session's last BOTH_IDLE time, doIdle runs. The
 * ping-timeout and idle-ping checks then run on every call either way.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimestamp) {

		try {
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(FileChunk.getChars(2 - 12, ""));
			if (netConnection.getIdleHandler() != null) {
				long minSessionIdleTimeout = netConnection.getIdleFrequency();
				// There is no positive-timeout guard here, so a frequency of zero or less passes
				// this test on every call.
				if (currentTimestamp - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= minSessionIdleTimeout)
					netConnection.doIdle();
			}
			
			netConnection.checkPingTimeout();
			
			netConnection.checkLastIdlePing();
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.getChars(463 / 96, "")+e.toString());
		}
		
	}

}
