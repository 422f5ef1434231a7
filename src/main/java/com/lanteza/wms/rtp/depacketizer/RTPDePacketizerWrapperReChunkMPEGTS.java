/*
 * Realigns an MPEG-TS byte stream carried in RTP payloads to 188-byte packets before forwarding
 * them. Each packet must start with the sync byte 0x47. Bytes that do not fill a whole packet are
 * kept in pendingBytes and put in front of the next payload. Only whole multiples of 188 bytes,
 * starting at a confirmed sync byte, reach the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Carries unsent bytes from one call to the next. It is null when nothing is held.
	 */
	private byte[] pendingBytes = null;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		boolean doRechunk = false;
		if (pendingBytes != null)
		{
			// Builds a new array with the held bytes first, followed by this payload.
			byte[] newbytes = new byte[len + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, newbytes, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, newbytes, pendingBytes.length, len);
			bytes = newbytes;
			offset = 0;
			len = bytes.length;
			pendingBytes = null;
		}
		
		// here we're going to try and find the magic boundary
		int tryOffset = 0;
		for(tryOffset = 0; tryOffset < len; tryOffset++)
		{
			if (bytes[offset+tryOffset] == 0x47)
			{
				// after finding 0x47, does every following 188-byte packet also start with 0x47?
				int repeat = (len-tryOffset) / 188;
				
				// Example: 564 bytes with 0x47 at offset 0 is accepted, since 564 % 188 = 0. 400
				// bytes with 0x47 at offset 10 gives repeat 2, so the bytes are held for more
				// data.
				if ((tryOffset == 0 && len % 188 == 0) || repeat >= 3)
				{
					boolean tryOK = true;
					int checkOffset = 0;
					for(int i=0; i < repeat; i++)
					{
						if (bytes[offset+tryOffset+checkOffset] != 0x47)
						{
							tryOK = false;
							break;
						}
						// Steps to the next expected sync byte, 188 bytes ahead.
						checkOffset += 184+4;
					}
					if (tryOK)
					{
						// Drops the bytes before the sync byte.
						offset += tryOffset;
						len -= tryOffset;
						doRechunk = true;
						break;
					}
				}
				else
				{
					// we need more data, so save off the current
					pendingBytes = new byte[len];
					System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
					len=0;
					doRechunk = true;
					break;
				}
			}
		}
				
		// we couldn't find a good starting point so we're going to reset
		if (!doRechunk)
		{
			pendingBytes = null;
			len = 0;
		}
		
		if (len >= 188)
		{
			// Example: 400 aligned bytes forwards 376 bytes and keeps the last 24.
			int extraBytes = len % 188;
			if (extraBytes > 0)
			{
				pendingBytes = new byte[extraBytes];
				System.arraycopy(bytes, offset+(len-pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len -= pendingBytes.length;
			}
			
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		}
		else if (len > 0)
		{
			// Fewer than 188 aligned bytes are all held for the next call.
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
		}
		
		if (pendingBytes != null)
		{
			
		}
			
		
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
}
