/*
 * Callbacks for when a host port's acceptor is created and destroyed, with its context map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorContext);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorContext);
}
