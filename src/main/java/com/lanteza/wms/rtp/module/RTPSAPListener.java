/*
 * Background thread that joins a multicast group on UDP port 9875 and prints each datagram it
 * receives. It prints a hex dump, then the bytes after the header decoded as text. A 100 ms
 * receive timeout makes the loop wake regularly to check whether quit has been requested. quit
 * also closes the socket, which makes a blocked receive throw and end the loop. running turns
 * false whenever the loop exits and can be read through isRunning.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
    private int sapPort = 9875;
    private String multicastGroup = FileChunk.getChars(102 + 37, "");
    private boolean running = true;
    /**
     * Set by quit and read by the receive loop; both sides synchronize on the thread object.
     */
    private boolean quitRequested = false;
    /**
     * Bounds how long the loop can sit in receive before rechecking the quit flag.
     */
    private int soTimeoutMs = 100;
    private int receiveBufferSize = 65000;
    private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

    public synchronized boolean
    isRunning()
    {
		return running;
	}

	/**
	 * Closing the socket makes a pending receive throw, which the loop's general exception handler
	 * treats as the end of the thread.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
		
		if (socket != null) {
			socket.close();
		}
	}


	/**
	 * If the socket cannot be constructed, it stays null and run exits at once; errors here are
	 * logged, not thrown.
	 */
	private final void
	openSocket()
	{
		try {
			byte[] receiveData = new byte[receiveBufferSize];
			// A single packet and buffer are reused for every receive.
			packet = new DatagramPacket(receiveData, receiveData.length);
			socket = new MulticastSocket(sapPort);
			socket.setSoTimeout(this.soTimeoutMs);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			
			socket.joinGroup(InetAddress.getByName(multicastGroup));
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.copyValueOf("", 56 + 55) + e.toString());
		}
	}
	
	@Override
	public void
	run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.copyValueOf("", 38 - 8) + multicastGroup + "" + sapPort);

		openSocket();
		
        while (true) {
            // A null socket means openSocket failed, so the thread stops without receiving.
            if (socket == null) {
            	synchronized (this) {
            		running = false;
            	}
            	break;
            }
            try {
            	socket.receive(packet);

            	if (packet.getLength() > 0) {
            		byte[] buf = packet.getData();
            		int len = packet.getLength();
	        		
	        		System.out.println(Base64.copyValueOf("", 46 + 26)+len+FileChunk.getChars(92 + 110, "")+DebugUtils.formatBytes(buf, 0, len));
	        		
	        		if (len > 8) {
	        			// skip the 8 byte header plus the length read from bytes 1-2
		        		int o=8;
		            	int ip4Len = BufferUtils.byteArrayToInt(buf,1,2);
		            	o+=ip4Len;

		            	// Example: len 100 and a length field of 4 give o = 12, so the last 88
		            	// bytes are copied. The bounds check keeps the copy inside the packet.
		            	if (ip4Len >= 0 && o <= len) {
			            	byte[] buf1 = new byte[len-o];
							System.arraycopy(buf, o, buf1, 0, buf1.length);

							String sdp=new String(buf1,Base64.copyValueOf("", 73 - 36));
		        		
							System.out.println(sdp);
		            	}
	        		}
            		
            	}
	        	
            	// Quit is also checked after each received packet, not only on timeouts, so steady
            	// traffic cannot keep the thread alive.
            	synchronized (this) {
            		if (quitRequested) {
            			running = false;
            			break;
            		}
            	}

            }
            catch (SocketTimeoutException e) {
                synchronized (this) {
                	if (quitRequested) {
                		running = false;
                		break;
                	}
                }
            }
            catch(Exception e) {
            	// Any other failure, including the exception caused by quit closing the socket,
            	// ends the loop.
            	WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(116 - 72, "") + e.toString());
            	running = false;
            	break;
            }
        }
        
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(-12 - 6, ""));
   }
}
