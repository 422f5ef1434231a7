/*
 * Chooses the reply type for an encrypted handshake and fills a given server handshake buffer from
 * the client's handshake bytes and the client.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);

	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientHandshakeOffset, int clientHandshakeType);
}
