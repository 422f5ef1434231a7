/*
 * Runs a blocking UDP receive loop on its own thread around a DatagramSocket. run opens the
 * socket, announces an RTPUDPTransportSession to the handler, then loops: each non-empty datagram
 * goes to the UDPRunner, queued writes are flushed, and a quit request is checked. Writes from
 * other threads are only queued in pendingMessages and are sent by this thread after each receive
 * or timeout. The loop ends on a quit request or once the socket is null, either because opening
 * failed or because unbind ran. After the loop the handler gets sessionClosed and the socket is
 * closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Guarded by this; set false just before the loop exits.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	/**
	 * bindAddress keeps the requested value, while boundAddress becomes the wildcard-host fallback
	 * if binding the requested host fails.
	 */
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private UDPRunner runner = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Source of the latest non-empty datagram; queued writes with no destination are sent here.
	 */
	private SocketAddress lastRemoteAddress = null;
	private IUDPMessageHandler messageHandler = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.boundAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
        	String exceptionStr = Base64.copyValueOf("", -25 - 14);
        	try
        	{
	        	this.socket = new DatagramSocket(boundAddress);
	        } catch(Exception e)
        	{
	        	exceptionStr = e.toString();
	        }
        	
        	// fall back to binding on the port only
        	if (socket == null)
        	{
	        	// The retry needs a resolved host; an unresolved address gets no second attempt.
	        	if (boundAddress.getAddress() != null)
	        	{
	        		boundAddress = new InetSocketAddress(boundAddress.getPort());
	        		try
		        	{
			        	this.socket = new DatagramSocket(boundAddress);
			        } catch(Exception e)
		        	{
			        	exceptionStr = e.toString();
			        }
		        }
        	}
        	if (socket != null)
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 7 * 49) + boundAddress.toString());
        	else
        	{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", -47 - -39) + this.bindAddress.toString() + "" +  boundAddress.toString() + Base64.copyValueOf("", 1391 / 229) + exceptionStr);
        	}
	        
	        // SO_TIMEOUT from the config makes receive return periodically, so queued writes and
	        // quit requests are handled even with no traffic.
	        if (this.socket != null)
	        {
	        	this.socket.setTrafficClass(this.config.getTrafficClass());
	        	this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
	        	this.socket.setSendBufferSize(this.config.getSendBufferSize());
	        	this.socket.setReuseAddress(this.config.isReuseAddress());
	        	this.socket.setSoTimeout(this.config.getMulticastTimeout());
	        }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(341 / 98, "") + e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}	

	/**
	 * Only sets a flag; the loop sees it after the current receive finishes or times out, so
	 * stopping can take up to the multicast timeout.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw, and the loop then exits at its null-socket
	 * check. Returns -1 in every case.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 51 * 61) + e.toString());
		}
		return ret;
	}

	/**
	 * The byte array is queued by reference, not copied, so its contents must stay unchanged until
	 * this thread sends it.
	 */
	public void write(byte[] b, int offset, int len, SocketAddress addr)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = b;
		msg.offset = offset;
		msg.len = len;
		msg.destination = addr;
				
		synchronized(pendingMessages)
		{
			pendingMessages.add(msg);
		}
	}
	
	/**
	 * The queue is swapped out under its lock and sent without holding it, so write never waits on
	 * socket I/O.
	 */
	private final void sendPending()
	{
		List<SendMessage> msgs = null;
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				msgs = new ArrayList<SendMessage>();
				msgs.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (msgs == null)
			return;
		
		for(SendMessage msg : msgs)
		{
			// A null destination means the last sender; if nothing has been received yet, the
			// message is dropped.
			if (msg.destination == null)
				msg.destination = lastRemoteAddress;
				
			if (msg.destination == null)
				continue;
				
			// Send errors are ignored one message at a time, so one bad destination does not stop
			// the rest.
			try
			{
				DatagramPacket p = new DatagramPacket(msg.buffer, msg.offset, msg.len, msg.destination);
				socket.send(p);
			}
			catch(Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		openSocket();
		
		int maxPacketSize = this.config.getDatagramMaximumPacketSize();
        // One session per run, announced before the first receive and closed after the loop.
        RTPUDPTransportSession session = new RTPUDPTransportSession();
        session.init(this);
        messageHandler.sessionOpened(session);
        
        while(true)
        {
            // Null here when opening failed or unbind closed the socket; either way the thread
            // stops.
            if (socket == null)
	        {
            	synchronized(this)
            	{
            		running = false;
            	}
            	break;
	        }

            try
        	{
                // ByteBuffer.wrap shares this array with the runner, so a new one is allocated for
                // each packet instead of being reused.
                byte[] b = new byte[maxPacketSize];
            	DatagramPacket p = new DatagramPacket(b, b.length);
            	socket.receive(p);
            	
        		int packetlen = p.getLength();
        		// Zero-length datagrams are skipped and change neither lastRemoteAddress nor the
        		// counter.
        		if (packetlen > 0)
        		{
                    ByteBuffer buffer = ByteBuffer.wrap(b, 0, packetlen);
                    lastRemoteAddress = p.getSocketAddress();
                    runner.handleMessage(lastRemoteAddress, messageHandler, buffer);
		    		if (receivedPacketCounter.incrementAndGet() == 1)
		    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 102 - 97) + boundAddress.toString());
        		}

        		// Queued writes go out after every receive and every timeout, so when idle a write
        		// waits at most about one timeout period.
        		sendPending();
	        		
            	synchronized(this)
            	{
	                if (quitRequested)
	                {
	            		running = false;
	                	break;
	                }
            	}
            }
            catch(SocketTimeoutException e)
            {
            	sendPending();
            	
            	synchronized(this)
            	{
	            	if (quitRequested)
	                {
	            		running = false;
	                	break;
	                }
            	}
            }
            catch (Exception e)
            {
            	// Other errors, such as a socket closed by unbind, are swallowed; without a quit
            	// request the loop goes round again and stops at the null-socket check.
            	synchronized(this)
            	{
	            	if (quitRequested)
	                {
	            		running = false;
	                	break;
	                }
            	}
            }
        }
        
        try
        {
            if (session != null)
            	messageHandler.sessionClosed(session);
            
	        // The socket is closed under the same monitor as unbind, so the two never close it at
	        // the same time.
	        synchronized(this)
	        {  
	        	if (socket != null)
	        		socket.close();
				socket = null;
	        }
        }
        catch(Exception e)
        {        	
        }
        
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(1538 / 235, "") + (this.bindAddress==null ? "" : this.bindAddress.toString()));
	}
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
}
