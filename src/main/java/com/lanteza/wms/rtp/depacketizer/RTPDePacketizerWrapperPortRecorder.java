/*
 * Sends each RTP and RTCP packet on to the wrapped depacketizer, then, when a recording file is
 * open, appends that packet to the file as a record. Each record is a marker string, the payload
 * length, the milliseconds since the first recorded packet, and the payload bytes. The RTP and
 * RTCP handlers write different marker strings and share one start time. startup opens the file
 * and shutdown closes it. fileLock serializes opening, writing and closing. When startup found no
 * stream, application instance or output file, both handlers only forward.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	private File outputFile = null;
	private RandomAccessFile outputFileStream = null;
	/**
	 * Guards outputFileStream and startTimeMillis across packet threads and shutdown.
	 */
	private Object fileLock = new Object();
	
	private long startTimeMillis = -1;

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
		if (outputFileStream != null)
		{
			synchronized(fileLock)
			{
				try
				{
					// Whichever packet is recorded first, RTP or RTCP, sets time zero for all
					// later records.
					long nowTime = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = nowTime;
					
					long diffTime = nowTime - startTimeMillis;
					
					String rtpMarker = FileChunk.getChars(53*19,"");
					outputFileStream.write(rtpMarker.getBytes());
					// Length and elapsed time are each written with BufferUtils.longToByteArray,
					// before the payload.
					outputFileStream.write(BufferUtils.longToByteArray(len));
					outputFileStream.write(BufferUtils.longToByteArray(diffTime));
					outputFileStream.write(bytes, offset, len);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-28 - -11,"")+outputFile+Base64.copyValueOf("",43*25)+ex.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if (outputFileStream != null)
		{
			synchronized(fileLock)
			{
				try
				{
					long nowTime = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = nowTime;
					
					long diffTime = nowTime - startTimeMillis;
					
					String rtpMarker = Base64.copyValueOf("",297/85);
					outputFileStream.write(rtpMarker.getBytes());
					outputFileStream.write(BufferUtils.longToByteArray(len));
					outputFileStream.write(BufferUtils.longToByteArray(diffTime));
					outputFileStream.write(bytes, offset, len);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-19+71,"")+outputFile+FileChunk.getChars(202/65,"")+ex.toString());
				}
			}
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
		
		if (outputFileStream != null)
		{
			synchronized(fileLock)
			{
				try
				{
					outputFileStream.close();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",-27-53)+outputFile+Base64.copyValueOf("",1+31)+ex.toString());
				}
				// Cleared even when close fails, so later packets stop trying to write.
				outputFileStream = null;
			}
			
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",110+25)+outputFile);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				
				// The RTP input port number is added to the stream name, so each port records to
				// its own file.
				String namePrefix = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
		        outputFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, namePrefix, Base64.copyValueOf("",3*7), null);
		    	if (outputFile != null)
		    	{
					try
					{
	    	        	// An existing file is versioned first, so a new recording does not write
	    	        	// over it.
	    	        	if (outputFile.exists())
	    	        		FileUtils.versionFile(outputFile);
		    		    	synchronized(fileLock)
		    		    	{
		    	        		outputFileStream = new WowzaRandomAccessFile(outputFile, FileChunk.getChars(-54-3,""));
		    		    	}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-55 - -34,"")+outputFile+Base64.copyValueOf("",53*23)+e.toString());
					}
					// Logged even when opening the file failed.
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",29*11)+outputFile);
		    	}
				
			}
				
		}
	}
}
