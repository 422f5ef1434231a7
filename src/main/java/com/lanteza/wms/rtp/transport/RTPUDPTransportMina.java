/*
 * Binds RTP UDP endpoints through Apache MINA. Direction 2 opens a connector session toward an
 * optional remote address; any other direction binds a datagram acceptor. Each bind first reserves
 * the requested local address with the RTP context under the context's socket lock, and gives the
 * reservation back if opening fails. A successful bind is recorded in acceptorHolders under the
 * requested address, which unbind, unbindAll and the packet-count getters then look up. Acceptors
 * and connectors are taken in turn from the context's UDPTransportManager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{

	/**
	 * Keyed by the requested address, not the one actually bound, which differs when bind falls
	 * back to the wildcard address. Writes lock the map, but the packet-count getters read it
	 * without locking.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
	}
	
	// Checks whether the address can be bound by briefly opening a datagram socket on it.
	private final boolean isAddressAvailable(InetSocketAddress address) 
	{
		DatagramSocket ds = null;
		boolean result = false;
		try {
			// The socket is closed right away. Only a successful constructor makes the result
			// true, so any exception counts as unavailable.
			ds = new DatagramSocket(address);
			result = true;
		} 
		catch (Exception e) 
		{
		}
		try 
		{
			if (ds!=null) ds.close();
			ds = null;
		} 
		catch (Exception e) 
		{
		}
		return result;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpMsgHandler, String ipAddr, int udpPort, String remoteIpAddr, int remotePort, int direction)
	{
		// Only a null ipAddr selects the wildcard address here; an empty string is passed to
		// InetSocketAddress as a host name.
		InetSocketAddress lSocketAddress = (ipAddr == null ? new InetSocketAddress(udpPort) : new InetSocketAddress(ipAddr, udpPort));
		InetSocketAddress boundSocketAddr = lSocketAddress;

		boolean socketAvailable = false;
		synchronized(getSocketLock())
		{
			// If the context already holds this address, bind logs a warning and returns null
			// without opening anything.
			if(!acquireSocketAddress(lSocketAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(1505,"") + loggingContextStr + FileChunk.getChars(441,"") + lSocketAddress.toString());
			}
			else
			{
				if (ipAddr!=null && !isAddressAvailable(boundSocketAddr))
				{
					boundSocketAddr = new InetSocketAddress(udpPort);
				}
				socketAvailable = true;
			}
		}
		if (!socketAvailable)
			return null;
		Executor executor = getExecutor();

		boolean bOK = false; 
		
		try
		{
			// Direction 2 connects outward; every other value takes the acceptor branch below.
			if(direction == 2)
			{
				InetSocketAddress remoteSocketAddress = null;
				// A remotePort of zero or less leaves remoteSocketAddress null, which is passed to
				// connect as it is.
				if (remotePort > 0)
				{
					remoteSocketAddress = (remoteIpAddr == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteIpAddr, remotePort));
				}
				DatagramConnectorConfig dcc = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector udpTransportUnicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
				// MANUAL stops MINA from adding its own thread pool, so events reach the transport
				// executor only through the ExecutorFilter added next.
				dcc.setThreadModel(ThreadModel.MANUAL);
				dcc.getFilterChain().addLast(Base64.copyValueOf("",100), new ExecutorFilter(executor));
				dcc.setSessionRecycler(udpTransportUnicastConnector.getRecycler());

				IoSessionConfig sc = dcc.getSessionConfig();
				if (datagramConfig!=null && sc instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sc);
				}

				// The handler is given boundSocketAddr, the address actually opened, which can be
				// the wildcard fallback.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(udpMsgHandler, boundSocketAddr, rtpContext);
								
				DatagramConnector connector = udpTransportUnicastConnector.getConnector();
				boolean opened = false;
				String error = Base64.copyValueOf("",1281);
				try 
				{
					connector.connect(remoteSocketAddress, boundSocketAddr, handlerAdapter, dcc);
					opened = true;
				}
				catch (Exception e)
				{
					error = e.toString();
				}
				if (opened)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("",-75) + loggingContextStr + FileChunk.getChars(28,"") + boundSocketAddr.toString() + FileChunk.getChars(5,"") + (remoteSocketAddress==null?FileChunk.getChars(52,""):remoteSocketAddress.toString()));						
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(14,"") + loggingContextStr + Base64.copyValueOf("",3) + boundSocketAddr.toString() + FileChunk.getChars(3135,"") + error);												
				}
				bOK = opened;
				
				synchronized(acceptorHolders)
				{
					// Connector binds store a null acceptor, so unbind later skips acceptor.unbind
					// and only closes the handler's sessions.
					if (opened)
						acceptorHolders.put(lSocketAddress, new AcceptorHolder(handlerAdapter, null, direction, boundSocketAddr));
				}
			}
			else
			{
				DatagramAcceptorConfig dac = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor udpTransportUnicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				dac.setThreadModel(ThreadModel.MANUAL);
				dac.getFilterChain().addLast(Base64.copyValueOf("",28), new ExecutorFilter(executor));
				// Unbinding the acceptor does not close its sessions automatically; unbind and
				// unbindAll close them through the handler's active sessions.
				dac.setDisconnectOnUnbind(false);
				dac.setSessionRecycler(udpTransportUnicastAcceptor.getRecycler());
				
				
				IoSessionConfig sc = dac.getSessionConfig();
				if (datagramConfig!=null && sc instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sc);
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(udpMsgHandler, boundSocketAddr, rtpContext);

				DatagramAcceptor acceptor = udpTransportUnicastAcceptor.getAcceptor();
				boolean opened = false;
				String error = Base64.copyValueOf("",693);
				try 
				{
					acceptor.bind(boundSocketAddr, handlerAdapter, dac);
					opened = true;					
				}
				catch (Exception e)
				{
					error = e.toString();					
				}
				if (opened)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("",-59) + loggingContextStr + Base64.copyValueOf("",14) + boundSocketAddr.toString());						
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(56,"") + loggingContextStr + Base64.copyValueOf("",9) + boundSocketAddr.toString() + FileChunk.getChars(5,"") + error);												
				}

				bOK = opened;
				
				synchronized(acceptorHolders)
				{
					if (opened)
						acceptorHolders.put(lSocketAddress, new AcceptorHolder(handlerAdapter, acceptor, direction, boundSocketAddr));
				}
			}
		}
		catch(Exception e)
		{
			// Any unexpected exception leaves bOK false, so the reservation below is released.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(2537,"") + loggingContextStr + FileChunk.getChars(609,"") + e.toString());
			e.printStackTrace();
		}

		// Releasing the reservation on failure lets a later bind reserve the same address again.
		if(!bOK && lSocketAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(5,"") + loggingContextStr + FileChunk.getChars(4,"") + lSocketAddress.toString());
			releaseSocketAddress(lSocketAddress);
		}
		
		// The requested address is returned rather than boundSocketAddr, so the caller's key
		// matches both acceptorHolders and the context reservation.
		return bOK ? lSocketAddress : null;
	}


	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;

		try
		{
			HashMap<InetSocketAddress, AcceptorHolder> holderList = new HashMap<InetSocketAddress, AcceptorHolder>();
						
			
			// The map is copied and cleared under the lock, so every entry is closed exactly once
			// and the closing happens outside the lock.
			synchronized(acceptorHolders)
			{
				holderList.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
				
			Set<InetSocketAddress> keys = holderList.keySet();
			for(InetSocketAddress lSocketAddress : keys)
			{
				acceptorHolder = holderList.get(lSocketAddress);
				if(acceptorHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(1083,"") + loggingContextStr + Base64.copyValueOf("",158) + lSocketAddress.toString());
					
					// The reservation is released before closing, so it is freed even when closing
					// throws.
					releaseSocketAddress(lSocketAddress);
					
					try
					{
						if (acceptorHolder.acceptor != null)
						{
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						}
						
						acceptorHolder.handlerAdapter.unbind();
						for (IoSession ioSession : acceptorHolder.handlerAdapter.getActiveSessions())
						{
							ioSession.close();
						}
					}
					catch(Exception e)
					{
						// errors while closing are ignored
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("",35) + loggingContextStr + Base64.copyValueOf("",1485) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress lSocketAddress)
	{
		long count = 0;
		
		// Returns 0 for an address that is not bound or has already been unbound.
		AcceptorHolder acceptorHolder = acceptorHolders.get(lSocketAddress);
		if(acceptorHolder != null)
			count = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress lSocketAddress)
	{
		long count = 0;
		
		AcceptorHolder acceptorHolder = acceptorHolders.get(lSocketAddress);
		if(acceptorHolder != null)
			count = acceptorHolder.handlerAdapter.getSentPacketCount();
				
		return count;
	}
					
	public void unbind(InetSocketAddress lSocketAddress)
	{
		AcceptorHolder acceptorHolder = null;
		
		synchronized(acceptorHolders)
		{
			// Only the caller that removes the holder goes on to close it, so two concurrent
			// unbinds of one address close it once.
			acceptorHolder = acceptorHolders.remove(lSocketAddress);
		}
			
		try
		{
			if(acceptorHolder != null)
			{
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();

				// The counts are read before closing, so the log shows the final sent and received
				// totals for the binding.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("",6) + loggingContextStr + FileChunk.getChars(27,"") + lSocketAddress.toString() + Base64.copyValueOf("",73) + sentPacketCount + FileChunk.getChars(399,"") + receivedPacketCount);

				releaseSocketAddress(lSocketAddress);

				try
				{
					if (acceptorHolder.acceptor != null)
					{
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					}
					
					acceptorHolder.handlerAdapter.unbind();
					for (IoSession ioSession : acceptorHolder.handlerAdapter.getActiveSessions())
					{
						ioSession.close();
					}
				}
				catch(Exception e)
				{
					// errors while closing are ignored
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("",83) + loggingContextStr + Base64.copyValueOf("",5) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Holds what unbind needs for one binding. acceptor is null for connector binds, and
	 * bindAddress is the address actually opened, used to unbind the acceptor.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
}
