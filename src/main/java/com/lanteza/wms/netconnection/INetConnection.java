/*
 * The contract of an outgoing server connection as NetConnection implements it. It covers identity
 * and the application's streams, idle handling, commands with result callbacks, pings with timeout
 * checks, and the receive-side state kept between reads.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	/**
	 * Idle handling: the idle frequency sets how often doIdle is meant to run.
	 */
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void close();

	/**
	 * A call with a non-null result gets a transaction id, and the answer is routed to that result
	 * through getCallResults.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj);
	public void call(String methodName, INetConnectionCallResult result, Object... params);
	public void call(String methodName, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public NetConnection.CallResults getCallResults();
	public void handleCallback(RequestFunction function);

	/**
	 * ping returns the number placed in the ping packet. handlePingResult with that number fires
	 * and removes its callback, and checkPingTimeout fails pings that are overdue.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int responseNumber, boolean valid);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * Left-over bytes, partial functions and the receive chunk size hold incoming state carried
	 * from one read to the next.
	 */
	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer wmsNumber, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getObjectEncoding();
	public ResponseFunctions getRespFunctions();
}
