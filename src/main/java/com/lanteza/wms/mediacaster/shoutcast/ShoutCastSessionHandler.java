/*
 * Handles a MINA session for a ShoutCastReceiver. When the connection opens, it builds a single
 * request string from fixed text pieces, the path given through setPath and the remote peer's IP
 * address. It then logs the request as raw bytes, sets the session idle timeout and writes the
 * request to the peer. The path must be set before the session opens, because sessionOpened reads
 * it only at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{

	/**
	 * Starts empty so sessionOpened still builds a request when setPath is never called; a null
	 * passed to setPath would be concatenated as the text null.
	 */
	String path = "";
		
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster,IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster,dataReceiver);
	}
	
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback text, kept only when the remote address is not an InetSocketAddress.
		String remoteIpAddress = FileChunk.getChars(95,"");
		SocketAddress remoteAddress = session.getRemoteAddress();	
		if (remoteAddress instanceof InetSocketAddress)
		    remoteIpAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		
		String sRequest = FileChunk.getChars(539,"") + path + FileChunk.getChars(50,"");  
		sRequest += FileChunk.getChars(1485,"") + remoteIpAddress + Base64.copyValueOf("", 2623);
		sRequest += FileChunk.getChars(671,""); 						
		sRequest += Base64.copyValueOf("", -75);
		sRequest += FileChunk.getChars(1421,"");
		sRequest += FileChunk.getChars(1829,"");
		sRequest += Base64.copyValueOf("", 5);
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.copyValueOf("", 3));

		ByteBuffer buf = ByteBuffer.wrap(sRequest.getBytes());
		
		byte[] bsRequest = sRequest.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bsRequest));

		// Idle time is the configured connection timeout divided by 1000 with integer division:
		// 15000 gives 15, and 999 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE , mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000);
		
		session.write(ByteBuffer.wrap(sRequest.getBytes()));
	}
	
	
}
