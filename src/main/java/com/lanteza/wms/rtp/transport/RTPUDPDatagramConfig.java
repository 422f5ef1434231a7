/*
 * Adds multicast timeout, bind-to-address flag, maximum packet size and interface address to the
 * MINA datagram session settings. configureSessionConfig copies reuse-address, receive and send
 * buffer sizes and traffic class onto another DatagramSessionConfig, with a debug log of each old
 * and new value.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl
{
	/**
	 * Read by RTPUDPListener as the socket's SO_TIMEOUT, in milliseconds, so its receive returns
	 * at least this often when idle.
	 */
	private int multicastTimeout = 250;
	private boolean multicastBindToAddress = true;
	/**
	 * Byte size of each receive array in RTPUDPListener; a longer datagram is cut to this length
	 * by DatagramSocket.receive.
	 */
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;

	@Override
	public RTPUDPDatagramConfig clone()
	{
		return (RTPUDPDatagramConfig)super.clone();
	}

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
    {  
		// The logger is nulled when debug is off, so each guard below skips building its message.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// The settings are applied in this order; if one setter throws, the rest are skipped and
		// the error is logged, not rethrown.
		try
		{
			if (logger != null)
				logger.debug(Base64.copyValueOf("", 435 / 74) + sessionConfig.isReuseAddress() + FileChunk.getChars(686 / 160, "") + this.isReuseAddress());
			sessionConfig.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(FileChunk.getChars(6 - 27, "") + sessionConfig.getReceiveBufferSize() + FileChunk.getChars(9 * 49, "") + this.getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(Base64.copyValueOf("", 29 * 5) + sessionConfig.getSendBufferSize() + FileChunk.getChars(47 * 39, "") + this.getSendBufferSize());
			sessionConfig.setSendBufferSize(this.getSendBufferSize());

			if (logger != null)
				logger.debug(FileChunk.getChars(13 - 28, "") + sessionConfig.getTrafficClass() + Base64.copyValueOf("", 561 / 167) + this.getTrafficClass());
			sessionConfig.setTrafficClass(this.getTrafficClass());
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(-55 - -28, "") + e.toString());
		}
    }

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
