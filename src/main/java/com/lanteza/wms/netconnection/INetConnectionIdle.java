/*
 * Hooks for a connection's MINA session, each given the connection and the session: idle, opened
 * and closed.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection conn, IoSession session);
	public void onSessionOpened(INetConnection conn, IoSession session);
	public void onSessionClosed(INetConnection conn, IoSession session);
}
