/*
 * Bridges network session events to a media caster and hands each received buffer to an optional
 * data receiver. sessionCreated seeds per-session attributes, including the list that buffers
 * queued data. sessionOpened and sessionClosed register and unregister the session with the
 * caster's virtual host. messageReceived lets only one thread of this handler dispatch at a time
 * and queues the rest for that thread to drain.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	private int busyCount = 0;
	/**
	 * May be null, in which case received data is dropped after being taken from the queue.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;
		
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster=mediaCaster;
		this.dataReceiver=dataReceiver;
	}

    public void sessionCreated(IoSession session)
    {
		// Each session gets its own list, which messageReceived later reads back under the key it
		// uses and fills while another thread is dispatching.
		session.setAttribute(Base64.copyValueOf("",3),new ArrayList<Object>());
		session.setAttribute(FileChunk.getChars(3,""),mediaCaster);
		session.setAttribute(Base64.copyValueOf("",5),new Boolean(false));
    }

    public void sessionOpened(IoSession session)
    {
		String clientIP=FileChunk.getChars(2891,"");
		
		// get remote ip address from session
		SocketAddress remoteAddress = session.getRemoteAddress();
		if ( remoteAddress instanceof InetSocketAddress )
		{
			clientIP = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");
		}
    	// The address text is stored on the session before the virtual host and caster see it, so
    	// later handlers can read it.
    	session.setAttribute(FileChunk.getChars(45,""),clientIP); 	

    	VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		
		// The session is added to the virtual host before the caster is told, and the host is
		// notified only after the caster has handled the open.
		mediaCaster.sessionOpened(session);
		
		vhost.notifySessionOpen(session, 16, null);
    }
    
    public void sessionClosed(IoSession session)
    {
    	VHost vhost = (VHost)mediaCaster.getVHost();

    	// Closing reverses the open order: the caster lets go of the session before the virtual
    	// host removes it.
    	mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
    }
    	
	private final void dispatch(IoSession session, Object data) 
	{
		deliverData(session, data);
	}
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.copyValueOf("",119));
		session.close();
	}
	
	/** 
	 * Queues data that arrives while another thread is dispatching; the
	 * dispatching thread drains the queue before it finishes.
	 */
    public void messageReceived(IoSession session, Object data)
    {
    	List<Object> dataList=(List<Object>)session.getAttribute(FileChunk.getChars(53,""));
    	
		Object mainObj=data;
		
    	synchronized(this)
    	{
			// busyCount belongs to the handler rather than to the session, so while any session's
			// data is being dispatched, newly arriving data is appended to its own session's list.
			if (busyCount > 0)
			{
			  dataList.add(data);
			  return;
			}      			
		
			busyCount++;
    	}

		while (true)
		{
			// null data closes the session
			if (mainObj == null)
				closeSession(session);
			else 
				dispatch(session, mainObj);

	    	synchronized(this)
	    	{
		    	if (dataList.size() > 0)
		    	{
					// Queued items are taken oldest first, so data reaches the receiver in the
					// order it arrived; busyCount drops back only when the list is empty under the
					// same lock.
					mainObj=dataList.remove(0);
					continue;
		    	}
		    	busyCount--;
	    	}
	    	return;
		}
    }
    

    public void exceptionCaught(IoSession session, Throwable cause)
    {
      WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.copyValueOf("",475)+cause.toString());
      session.close();
    }

    
	// generic default event hooks
	private final void deliverData(IoSession session, Object data)
	{
		// The data is cast to a Mina ByteBuffer, so any other message type fails here with a
		// ClassCastException.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)data);
	}
	
}
