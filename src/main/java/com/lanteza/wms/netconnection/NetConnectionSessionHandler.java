/*
 * Connects MINA network sessions to one INetConnection: on creation each session gets an
 * RtmpSessionInfo and the connection as attributes and is registered with the connection's VHost,
 * and on close it is removed again. Opening, every received message and every idle event each end
 * in a call to sendResponse. sendResponse has NetConnectionAdapter service the request, writes any
 * response, tells the VHost once that the session opened, and closes the session when the response
 * asks. messageReceived and sessionIdle share the session info's in-handler counter and message
 * queue, so one thread at a time processes a session's work while others queue it. A null queue
 * entry stands for an idle pass.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter {
    /**
     * Owning connection; its app instance supplies the VHost used for registration, the open
     * notification and the host name.
     */
    private INetConnection connection = null;
    /**
     * Read once at construction and passed to every RtmpResponseMessage built here.
     */
    private String vhostName = "";
    
    public NetConnectionSessionHandler(INetConnection neconnection) {
        this.connection = neconnection;
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 717 / 117));

       	// The connection must already have an app instance with a VHost, otherwise construction
       	// throws a NullPointerException.
       	vhostName = connection.getAppInstance().getVHost().getName();
    }

    private final RtmpSessionInfo getSessionInfo(IoSession session) {
     	return (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 1149 / 202));
    }
    
    public void sessionCreated(IoSession session) {
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 282 / 44));
        // Per-session state that sessionOpened, the message and idle paths and sendResponse later
        // read back from the session's attributes.
        session.setAttribute(Base64.copyValueOf("", 78 - 17), new RtmpSessionInfo(false, Base64.copyValueOf("", 62 - 42)));
        session.setAttribute(FileChunk.getChars(116 + 32, ""), connection);
        VHost vhost = (VHost)connection.getAppInstance().getVHost();
        // This registration is undone in sessionClosed.
        vhost.addSession(session);
        
    }

    public void sessionClosed(IoSession session) {
        VHost vhost = (VHost)connection.getAppInstance().getVHost();
        vhost.removeSession(session);
        
        // The idle handler is optional; with none set, closing only unregisters the session.
        INetConnectionIdle idleHandler = connection.getIdleHandler();
    	if(idleHandler != null) {
    		idleHandler.onSessionClosed(connection, session);
    	}
    }

    public void sessionOpened(IoSession session) {
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 469 / 73));
        
        // Fallback address, kept when the remote address is not an InetSocketAddress.
        String ipAddress = FileChunk.getChars(73 + 54, "");
        SocketAddress remoteAddress = session.getRemoteAddress();
        if (remoteAddress instanceof InetSocketAddress) {
            ipAddress = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");
        }
        
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 111 - 53));

        // Protocol 1 makes sendResponse write only the raw response body, without waiting for the
        // write to finish.
        sessionInfo.setProtocol(1);
        sessionInfo.setIpAddress(ipAddress);
        
        RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
       	// With a null request the adapter services the open itself; sendResponse then also sends
       	// the VHost open notification if it has not been sent yet.
       	sendResponse(session, sessionInfo, null, responseMessage);

    	INetConnectionIdle idleHandler = connection.getIdleHandler();
    	if(idleHandler != null) {
    		idleHandler.onSessionOpened(connection, session);
    	}
    }
    
	private final void handleMessage(IoSession session, Object message)
	{
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 61 * 5));

		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		sendResponse(session, sessionInfo, (RtmpRequestMessage)message, responseMessage);
	}
	
	/**
	 * Runs the optional idle callback first, then services a synthetic type-3 request, so the
	 * adapter handles idleness through the same path as any other request.
	 */
	private final void handleIdle(IoSession session)
	{
    	INetConnectionIdle idleHandler = connection.getIdleHandler();
    	if(idleHandler != null) {
    		idleHandler.onIdle(connection, session);
    	}

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 64 + 126));

		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo,connection.getAppInstance().getVHost().getName(), 1, false);
		requestMessage.setType(3);
		// Time since the last read: with the clock at 10000 ms and the last read at 7000 ms, the
		// request carries 3000.
		requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
		sendResponse(session, sessionInfo, requestMessage, responseMessage);
	}
	
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
        Object nextMessage = null;
        // Locking keeps the counter check and the increment from interleaving with another event
        // on this handler; a busy session instead gets a null queue entry, meaning one pending
        // idle pass.
        synchronized(this)
        {
	        if(sessionInfo.getInHandler() > 0)
	        {
	        	sessionInfo.addMessageQueue(null);
	        	return;
	        }
	        sessionInfo.incInHandler();
        }
        
        while(true)
        {
        	if(nextMessage == null)
        		handleIdle(session);
        	else
        		handleMessage(session, nextMessage);
        	
        	synchronized(this)
            {
		        boolean isFirstMessageIdle = nextMessage==null?true:false;
		        if(!sessionInfo.isMessageQueueEmpty())
		        {
		        	nextMessage = sessionInfo.getFirstMessageQueue();
		        	// An idle entry that follows an idle pass ends the loop, so back-to-back idle
		        	// events collapse into one pass; any other entry is processed on the next
		        	// iteration while the counter stays raised.
		        	if(nextMessage == null && isFirstMessageIdle)
		        		sessionInfo.decInHandler();
		        	else
		        		continue;	//go back and process nextMessage
		        }
		        else
		        	sessionInfo.decInHandler();
		        return;
            }
        }
	}
	
    public void messageReceived(IoSession session, Object message) {
        RtmpSessionInfo sessionInfo = getSessionInfo(session);
        
        Object nextMessage = message;
        synchronized(this)
        {
	        // If another thread is already processing this session, the message is queued for it:
	        // when A arrives while B is being handled, the thread handling B dequeues A after B's
	        // response and loops.
	        if(sessionInfo.getInHandler() > 0)
	        {
	        	sessionInfo.addMessageQueue(nextMessage);
	        	return;
	        }
	        sessionInfo.incInHandler();
        }
        
        while(true)
        {
        	if(nextMessage == null)
        		handleIdle(session);
        	else
        		handleMessage(session, nextMessage);
        	
        	synchronized(this)
            {
		        boolean isFirstMessageIdle = nextMessage==null?true:false;
		        if(!sessionInfo.isMessageQueueEmpty())
		        {
		        	nextMessage = sessionInfo.getFirstMessageQueue();
		        	if(nextMessage == null && isFirstMessageIdle)
		        		sessionInfo.decInHandler();
		        	else
		        		continue;	//go back and process nextMessage
		        }
		        else
		        	sessionInfo.decInHandler();
		        return;
            }
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) {
        // Marks the session info open false, closed and without a client id before closing, the
        // same steps sendResponse takes when a response asks to close.
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(50 - 38, "") + cause.toString());
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 23 * 47));
        sessionInfo.setOpen(false);
        sessionInfo.setClosed(true);
        sessionInfo.setClientId(-1);

        // Close the connection
    	session.close();
    }

    
	/**
	 * Services the request and writes the resulting response message to the session.
	 *
	 * @param session The session
	 * @param rtmpSessionInfo The session info used for the protocol and close handling
	 * @param requestMessage The request message causing this response
	 * @param responseMessage The response message to send back
	 */
	private final void sendResponse(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
        RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
        // The adapter fills responseMessage from the request; its content length decides below
        // whether anything is written.
        NetConnectionAdapter.service(connection, requestMessage, responseMessage);
        
        int protocol = rtmpSessionInfo.getProtocol();
        if(responseMessage.getContentLength()>0)
		{
        	if(protocol == 1)
        		session.write(responseMessage.getBody());
        	else
        	{
    			// Other protocols write the whole message object and block until the write
    			// completes.
    			WriteFuture future = session.write(responseMessage);
          		future.join();
        	}
		}
            
    	// The flag limits the VHost open notification to one per session, whichever call reaches
    	// this point first.
    	if(!sessionInfo.isDidNotifySessionOpen())
    	{
        	VHost vhost = (VHost)connection.getAppInstance().getVHost();
        	vhost.notifySessionOpen(session, 17, null);
        	sessionInfo.setDidNotifySessionOpen(true);
    	}
    	
		if (responseMessage.isDidClose())
		{
	        rtmpSessionInfo.setOpen(false);
	        rtmpSessionInfo.setClosed(true);
	        rtmpSessionInfo.setClientId(-1);

	        // Close the connection
	    	session.close();
		}
	}
}
