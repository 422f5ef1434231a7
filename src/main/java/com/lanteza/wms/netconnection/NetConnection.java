/*
 * The client side of one outgoing connection, owned by an application instance. connect hands a
 * NetConnectionSessionHandler to the vhost's connector and keeps the MINA session it returns. The
 * other methods never write to the session; they queue ResponseFunction objects in respFunctions
 * for the session side to send. Commands that expect an answer register a callback in CallResults
 * under a transaction id, and pings register a PendingPing under their number. handleResult and
 * handlePingResult match the answers, and checkPingTimeout fails pings that are never answered.
 * Byte counters feed addIOPerformance as differences since the last report.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An outbound RTMP connection from an application instance to another server: the handshake, commands with their
 * results, pings, and the streams it plays into.
 */
public class NetConnection implements INetConnection
{
	/**
	 * The pending results of the commands sent on a connection, by transaction id.
	 */
	public static class CallResults
	{
		/**
		 * Keyed by Double to match message.getDouble(1), the transaction id read back from a
		 * result message.
		 */
		private Map<Double, INetConnectionCallResult> results = new HashMap<Double, INetConnectionCallResult>();
		/**
		 * Ids start at 1 and only grow, so they never match the 0 that createCall sends for calls
		 * without a result.
		 */
		private double nextId = 1;

		public synchronized double add(INetConnectionCallResult result)
		{
			// Taken under the lock, so concurrent callers get distinct ids 1, 2, 3 and so on.
			double id = nextId++;
			results.put(new Double(id), result);
			return id;
		}

		public void handleResult(INetConnection nc, RequestFunction function, AMFDataList message)
		{
			INetConnectionCallResult result;
			// The entry is removed under the lock, but the callback runs after the lock is
			// released, so user code never runs while holding it. Each id is answered at most
			// once; a repeated or unknown id finds nothing and is ignored.
			synchronized (this)
			{
				result = results.remove(new Double(message.getDouble(1)));
			}
			if (result != null)
				result.onResult(nc, function, message);
		}
	}

	/**
	 * When a ping went out and whom to tell. result is null for keep-alive pings.
	 */
	class PendingPing
	{
		long sent;
		INetConnectionPingResult result;
	}

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private IoSession session = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionCallResult handshakeResult = null;
	private IMediaStream targetStream = null;
	private int handshake = 0;

	/**
	 * Receive-side state carried from one read of the session to the next.
	 */
	private byte[] leftOverData = null;
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * Both chunk sizes start at 128 bytes; only the receive size has a setter here.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int objectEncoding = 0;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private CallResults callResults = new CallResults();
	private Map<Integer, PendingPing> pingResults = new HashMap<Integer, PendingPing>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	/**
	 * The start instant, used as the zero for the handshake time and for ping numbers.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = 0;
	private int liveRepeaterCapabilities = 0;
	private long mediaInBytes = 0;

	/**
	 * ioPerformance counts all bytes. ioPerformanceReported is the snapshot last handed to
	 * addIOPerformance, so each report carries only the change since then.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceReported = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the connection; once the RTMP handshake is done handshakeResult is called.
	 */
	public void connect(String ip, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Stored before connecting, so the callback is in place before the session exists.
		this.handshakeResult = handshakeResult;
		VHost vhost = (VHost)appInstance.getVHost();
		// session stays null until this returns, and while it is null, close and doIdle do
		// nothing.
		session = vhost.getNetConnectionConnection().connect(new NetConnectionSessionHandler(this), ip, port, timeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		if (session != null)
			session.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		// Streams come from the application instance; registeredStreams is a separate list kept by
		// this connection.
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public void registerStream(IMediaStream stream)
	{
		// Duplicates are ignored, so a stream appears once however often it registers. Both
		// methods lock the list itself.
		synchronized (registeredStreams)
		{
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	/**
	 * The first handshake packet: the RTMP version byte, then 1536 bytes of time, zeros and random data.
	 */
	public byte[] createHandshake()
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		// Bytes 1 to 4 hold the milliseconds since construction, big-endian and cut to 32 bits;
		// e.g. 1000 ms gives 00 00 03 E8. Bytes 5 to 8 stay 0.
		long time = System.currentTimeMillis() - connectTime;
		c0c1[1] = (byte)(time >> 24);
		c0c1[2] = (byte)(time >> 16);
		c0c1[3] = (byte)(time >> 8);
		c0c1[4] = (byte)time;
		byte[] random = new byte[1528];
		// A fresh Random on each call fills bytes 9 to 1536, so every handshake differs.
		new Random().nextBytes(random);
		System.arraycopy(random, 0, c0c1, 9, random.length);
		return c0c1;
	}

	public int getIdleFrequency()
	{
		// Read from the vhost on every call rather than cached.
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	/**
	 * Runs the session's idle handling now: the session handler then sends what is pending.
	 */
	public void doIdle()
	{
		if (session != null)
			session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
	}

	/**
	 * Sends the connect command: its command object goes in the place after the transaction id.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj)
	{
		// Made like any other call, with the callback registered first, but no further arguments
		// follow the command object.
		ResponseFunction respFunction = createCall("connect", null, result);
		respFunction.setBody(2, connectObj);
		respFunctions.add(respFunction);
	}

	public void call(String methodName, INetConnectionCallResult result, Object... params)
	{
		callInternal(methodName, null, result, AMFUtils.convertParams(params));
	}

	public void call(String methodName, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		callInternal(methodName, stream, result, AMFUtils.convertParams(params));
	}

	private final void callInternal(String methodName, IMediaStream stream, INetConnectionCallResult result, AMFData[] params)
	{
		ResponseFunction respFunction = createCall(methodName, stream, result);
		// A null converted array adds no arguments.
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				respFunction.addBody(params[i]);
		}
		respFunctions.add(respFunction);
	}

	// a command on the connection's channel, or on the stream's channel with the stream's id; with a result it gets a transaction id
	private final ResponseFunction createCall(String methodName, IMediaStream stream, INetConnectionCallResult result)
	{
		// Without a result callback no id is registered and 0 is sent.
		double callId = 0;
		if (result != null)
			callId = callResults.add(result);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(methodName, callId);
		respFunction.setRetAMFNumber(stream == null ? 3 : 8);
		respFunction.setSrc(stream == null ? 0 : stream.getSrc());
		// Commands go out with timecode 0.
		respFunction.setTimecode(0);
		return respFunction;
	}

	public CallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		// Callbacks from the far side are only logged here, with the connection id and the
		// message's first value.
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: " + netConnectionId + ": " + function.getMessage().getString(0));
	}

	/**
	 * Sends a ping request (user control event 6) carrying its number; the answer comes to handlePingResult.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// The ping number is the milliseconds since construction, e.g. 5000 at five seconds. A
		// number still pending steps up until it is free, so two pings in the same millisecond get
		// 5000 and 5001.
		int responseNumber = (int)(now - connectTime);
		synchronized (pingResults)
		{
			while (pingResults.containsKey(new Integer(responseNumber)))
				responseNumber++;
			PendingPing pending = new PendingPing();
			pending.sent = now;
			pending.result = pingResult;
			pingResults.put(new Integer(responseNumber), pending);
		}

		byte[] ping = new byte[18];
		ping[0] = 2;
		ping[6] = 6;
		ping[7] = 4;
		ping[13] = 6;
		// The last four bytes hold the ping number big-endian: the key that handlePingResult later
		// looks up.
		ping[14] = (byte)(responseNumber >> 24);
		ping[15] = (byte)(responseNumber >> 16);
		ping[16] = (byte)(responseNumber >> 8);
		ping[17] = (byte)responseNumber;
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(ping);
		// Queued like any command rather than written at once.
		respFunctions.add(respFunction);
		return responseNumber;
	}

	public void handlePingResult(int responseNumber, boolean valid)
	{
		PendingPing pending;
		synchronized (pingResults)
		{
			pending = pingResults.remove(new Integer(responseNumber));
		}
		// A number that is unknown or already expired finds nothing and is ignored. Keep-alive
		// pings have no callback to tell.
		if (pending != null && pending.result != null)
			pending.result.onResult(this, pending.sent, (int)(System.currentTimeMillis() - pending.sent), valid);
	}

	/**
	 * Fails the pings that have waited longer than the vhost's ping timeout.
	 */
	public void checkPingTimeout()
	{
		long now = System.currentTimeMillis();
		long timeout = appInstance.getVHost().getPingTimeout();
		// Expired pings are collected under the lock and reported after it, so callbacks run
		// without holding pingResults. For example, with a 10000 ms timeout, a ping sent 12000 ms
		// ago fails with a time of 12000.
		List<PendingPing> expired = new ArrayList<PendingPing>();
		synchronized (pingResults)
		{
			Iterator<PendingPing> iter = pingResults.values().iterator();
			while (iter.hasNext())
			{
				PendingPing pending = iter.next();
				if (now - pending.sent > timeout)
				{
					expired.add(pending);
					iter.remove();
				}
			}
		}
		for (PendingPing pending : expired)
		{
			if (pending.result != null)
				pending.result.onResult(this, pending.sent, (int)(now - pending.sent), false);
		}
	}

	/**
	 * Keeps the connection alive: a ping without a result every validation period of the vhost.
	 */
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// lastIdlePingTime starts at 0, so the first call normally pings at once. After that a
		// ping goes out at most once per validation period.
		if (now - lastIdlePingTime >= appInstance.getVHost().getValidationFrequency())
		{
			lastIdlePingTime = now;
			// With no callback, neither an answer nor a timeout of this ping reports anything.
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the given range, so the caller can reuse its buffer. A len of 0 leaves an empty
		// array, not null.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@SuppressWarnings("unchecked")
	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public void incrementBytesIn(long len)
	{
		// Byte counts go only into ioPerformance; addIOPerformance reports them.
		ioPerformance.incrementBytesIn(len);
	}

	public void incrementBytesOut(long len)
	{
		ioPerformance.incrementBytesOut(len);
	}

	public synchronized void incrementMediaInBytes(long len)
	{
		// Synchronized so that concurrent additions are not lost.
		mediaInBytes += len;
	}

	/**
	 * Adds what this connection moved since the last call to the given counter.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// Snapshot first, so bytes counted during the report fall into the next one. For example,
		// a total of 5000 now and 3000 at the last report adds 2000 to the counter.
		IOPerformanceCounter current = ioPerformance.clone();
		counter.addDifference(current, ioPerformanceReported);
		ioPerformanceReported = current;
	}
}
