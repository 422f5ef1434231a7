/*
 * Serves each RTMP or RTMPT request for a client of a virtual host and builds the reply. service
 * is the entry point: it creates a client on the first request, queues and reorders
 * out-of-sequence RTMPT posts, and steps through the handshake stages. It then hands complete
 * message data to the request processors and fills the reply from pending function and stream
 * output. readBody joins leftover bytes kept on the Client with new body bytes, disconnectClient
 * removes a client from its vhost, and validateConnection starts a ping whose callback may flag
 * the client for shutdown. Per-client state (handshake stage, leftover data, RTMPT sequence,
 * pending map, response index) lives on the Client and is changed under its request lock.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Read through the client's response index when an idle reply byte is needed; any index at or
	 * past this array's length yields 0x21 instead.
	 */
	final static byte responseBytes[] = new byte[] {
		
	};
	static long lastTimestamp = -1;
	
	public static String fN(String value)
	{
		final byte AA[] = new byte[] {
		};
		
		BigInteger XX = new BigInteger(value, 36);
		byte[] YY = XX.toByteArray();
		int C = YY.length+5; 
		int B = AA[YY.length % AA.length] & 0xff;
		for (int i = 0; i < YY.length; i++)
		{
			int D = AA[(C+i) % AA.length];
			int E = AA[(B+i) % AA.length];
			YY[i] = (byte)(YY[i] ^ D);
			YY[i] = (byte)(YY[i] ^ E);
		}
		
		return new String(YY);
	}
	public static String fS(byte[] H, String G)
	{
		// Passes both arguments unchanged to Server.fS and returns its result.
		return Server.fS(H,  G);
	}

	/**
	 * Builds a string from characters 0-10, 12-20 and 22-24 of H (23 characters, dropping 11 and
	 * 21). Character 11, decoded with P0, selects a position table from ModuleConnect.getS2, and
	 * each character of the shortened string is moved to the position that table gives. H must
	 * have at least 25 characters, and every table entry used must lie in 0..22, or substring
	 * throws.
	 */
	public static String sDescramble2(String H, int P0)
	{
		String O = "";

		int BL[] = ModuleConnect.getS2(ServerHandler.dDecode(H.substring(11, 12), P0));
		String S = H.substring(0, 11) + H.substring(12, 21) + H.substring(22, 25);

		int M = S.length();
		O = S;
		
		for (int I = 0; I < M; I++)
		{
			int P = BL[I];
			// Only the character at P is replaced, so a position the table never names keeps the
			// character from S; for example, BL[0] = 3 puts S's first character at index 3.
			O = O.substring(0, P) + S.substring(I, I + 1) + O.substring(P + 1, M);
		}
		
		return O;
	}
	
	public static String sUnpretty(String H)
	{
		// String.split treats the separator as a regular expression and drops trailing empty
		// pieces.
		String[] H2 = H.split(FileChunk.getChars(-31 - 40, ""));
		String P1 = "";
		
		// Joins at most the first five pieces with nothing between them; pieces "a" to "f" give
		// "abcde", and fewer pieces are all joined.
		for(int C1 = 0; C1 < H2.length && C1 < 5; C1++)
		{
			P1 = P1 + H2[C1];
		}
		
		return P1;
	}

	public static String sBaggage(String H)
	{
		// Returns the sixth piece (index 5) after splitting, or null when the split gives fewer
		// than six pieces.
		String[] H2 = H.split(Base64.copyValueOf("", 811/152));
		
		if (H2.length > 5)
		{
			return H2[5];
		}
		return null;
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Holds wall-clock milliseconds, not nanoseconds; it is used only for the elapsed value at
		// the end.
		long requestTimeNanos = System.currentTimeMillis();
		int type = -1;
		
		int contentLength = 0;
		int headerLength = 0; 
		ByteBuffer body = null;
		boolean sendData = true;
		
		try
		{
			type = request.getType();

	        // Type 5 requests are handled entirely by FCSRequestAdapter and never reach the client
	        // logic below.
	        if (type == 5)
	        {
	        	FCSRequestAdapter.service(request, response);
	        	return;
	        }

			int clientId = request.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			Client client = null;
			
			// A client id of -1 means no client exists yet: one is created and its id returned in
			// the response. For protocol 3 the id is also written as a text line, and the next
			// expected RTMPT sequence is set one past this request's.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled() == true)
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(-19 - 26, ""));
				client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();
				response.setClientId(clientId);
				
				int protocol = request.getProtocol();
				if (protocol == 3)
				{
					String idStr = clientId + "\n";
					client.incrementTotalOutBytes(idStr.length());
					response.getOutputStream().write(idStr.getBytes());
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				// The first request carries no message data, so nothing else is done for it.
				return;
			}

			client = (Client)vhost.getClient(clientId);
			// An unknown client id gets an empty reply.
			if (client == null)
			{
				return;
			}
			
			// Serializes requests of the same client so that the handshake stage, leftover bytes
			// and the pending RTMPT map change one request at a time.
			synchronized(client.getRequestLock())
			{
				client.touch();
				
				client.setThreadContext();
				WMSLogger debugLog = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!debugLog.isDebugEnabled())
					debugLog = null;
	
				// The idle reply byte sequence starts again from index 0 whenever the request type
				// changes.
				if (client.getLastRequestType() != type)
					client.resetResponseIndex();
				client.setLastRequestType(type);
				
				contentLength = request.getContentLength();
				headerLength = request.getHeaderLength();
				body = request.getBody();
				
				// check for queued RTMPT requests
	        	if (request.getProtocol() == 3)
	        	{
	        		long seq = request.getSequence();
	        		Long LSeq = new Long(seq);
	        		long rtmptSeq = client.getRequestRTMPTSequence();
	        		Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();

	        		// An in-order request with nothing queued just advances the expected sequence
	        		// and is processed directly.
	        		if (requestPending.size() <= 0 && seq == rtmptSeq)
	        		{
	        			client.setRequestRTMPTSequence(seq + 1);
	        		}
	        		else if (requestPending.size() > 200)
	        		{
	        			// With more than 200 queued entries the request is only logged, and it is
	        			// then processed below as though it were in order, without queuing.
	        			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.copyValueOf("", -4 - 13) + client.getClientId() + Base64.copyValueOf("", 59 * 23) + requestPending.size());
	        		}
	        		else 
	        		{
	        			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.copyValueOf("", 702/186) + client.getClientId() + FileChunk.getChars(-4 - 20, "") + requestPending.size() + FileChunk.getChars(10 - -26, "") + seq + "" + client.getRequestRTMPTSequence());
	        			// Otherwise the request is parked: a data request (type 2) has its body
	        			// copied into the holder and its buffer released.
	        			RequestRTMPTHolder holder = new RequestRTMPTHolder();
	        			holder.sequence = seq;
	        			holder.reqType = type;
	        			if (type == 2)
	        			{
	        				holder.buffer = new byte[contentLength];
	        				body.position(headerLength);
	        				body.get(holder.buffer, 0, contentLength);      				
	        				body.release();
	        			}
	        			body = null;
	        			headerLength = 0;
	        			contentLength = 0;
	        			// Until a gap is filled the current request is handled as idle (type 3)
	        			// with no body.
	        			type = 3;
	        			requestPending.put(LSeq, holder);
	        			// When the parked request was the expected one, the unbroken run is
	        			// drained. For example, with 7 expected and 8 and 9 queued, the arrival of
	        			// 7 sums the lengths of 7, 8 and 9, stops at the missing 10, merges their
	        			// buffers in order and sets the expected sequence to 10.
	        			if (seq == rtmptSeq)
	        			{
	        				long currSeq = seq;
	        				int rtmptPendingLen = 0;
	        				boolean rtmptPendingCloseRequest = false;
	        			
	        				while (true)
	        				{
	        					Long currSeqLong = new Long(currSeq++);
	        					RequestRTMPTHolder currHold = requestPending.get(currSeqLong);	
	        					if (currHold == null)
	        						break;
	        					if (currHold.buffer != null)
	        						rtmptPendingLen += currHold.buffer.length;
	        					// A close request (type 4) anywhere in the run flags the client
	        					// for shutdown, but only after the merged data is processed.
	        					if (currHold.reqType == 4)
	        						rtmptPendingCloseRequest = true;
	        				}
	        				
	        				body = null;
	        				// A body is allocated only when the run holds data; a run of idle
	        				// requests stays type 3.
	        				if (rtmptPendingLen > 0)
	        				{
	        					contentLength = rtmptPendingLen;
		        				body = ByteBuffer.allocate(contentLength, false);
	        				}
	        				currSeq = seq;
	        				while (true)
	        				{
	        					Long currSeqLong = new Long(currSeq++);
	        					RequestRTMPTHolder currHold = requestPending.remove(currSeqLong);
	        					if (currHold == null)
	        						break;
	        					client.setRequestRTMPTSequence(currHold.sequence + 1);
	        					
	        					if (currHold.buffer != null)
	        						body.put(currHold.buffer);
	        				}
	        				if (body != null)
	        				{
	        	        		body.position(0);
	        	        		headerLength = 0;
	        					contentLength = rtmptPendingLen;
	        					// The merged bytes are processed as one data request; headerLength
	        					// is 0 because the holders stored body bytes only.
	        					type = 2;
	        					if (rtmptPendingCloseRequest)
	        						client.setShutdownClient(true);
	        				}
	        				
	        			}
	        			else
	        			{
	        				// For an out-of-order arrival, more queued bytes than the client's
	        				// maximum pending read bytes, or more than 200 entries, flags the
	        				// client. The idle branch below then disconnects it.
	        				boolean shutdownClient = false;
	        				long rtmptPendingLen = 0;
	        				Iterator<RequestRTMPTHolder> iter = requestPending.values().iterator();
	        				while(iter.hasNext())
	        				{
	        					RequestRTMPTHolder rh = iter.next();
	        					if (rh.buffer != null)
	        						rtmptPendingLen += rh.buffer.length;
	        				}

	        				if (rtmptPendingLen > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
	        					shutdownClient = true;

	        				if (shutdownClient)
	        					client.setShutdownClient(true);	        				
	        			}
	        			
	        			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(26 - -36, "") + client.getClientId() + FileChunk.getChars(247/64, "") + requestPending.size() + Base64.copyValueOf("", 616/162) + seq + "" + client.getRequestRTMPTSequence());
	        		}
	        	}
		        				        
				switch (type)
				{
	    			// Idle request: protocol 1 clients may be validated, the ping timeout is
	    			// checked, and a client flagged for shutdown is disconnected with no reply
	    			// body.
	    			case 3:
	    				// idle/ping request
	    				client.touch();
	    				if (request.getProtocol() == 1)
	    					validateConnection(request, client);
	    				client.checkPingTimeout();
	    				if (client.isShutdownClient())
	    				{
	        				disconnectClient(client, request, response);
	        				sendData = false;
	        			}
	    				break;
	    			case 4:
	        			disconnectClient(client, request, response);
	    				break;
	    			
		    		// RTMP request
	    			case 2:	
				        client.touch();
				        client.incrementTotalInBytes(contentLength);
				        
	    				int handShake = client.getHandshake();
	    				// Stage 0 needs at least 1537 bytes: one version byte plus the 1536-byte
	    				// client block. Shorter input is stored as leftover and joined with the
	    				// next body by readBody.
	    				if (handShake == 0)
	    				{
	    					byte[] bytes = readBody(client, body, headerLength, contentLength);
	    		        	if (debugLog != null)
	    		        		debugLog.info(Base64.copyValueOf("", 55*61) + bytes.length);

	    					if (bytes.length >= 1537)
	    					{
				        		handShake++;
				        		client.setHandshake(handShake);
				        		// bytes[1536] is the last byte of the client block.
				        		client.setLastHandshakeByte(bytes[1536]);
				        		
				        		boolean doEncryption = false;
				        		// A first byte of 6 turns on encryption for this client.
				        		if (bytes[0] == 6)
				        			doEncryption = true;
				        		client.setEncrypted(doEncryption);
				        		
				        		OutputStream os = response.getOutputStream();
				        		
				        		int clientHandShakeLocation = 1;
				        		byte tmpServerSide[];
				        		
				        		// perform simple handshake: echo the client handshake
				        		if (bytes[5] == 0)
				        		{
				        			tmpServerSide = new byte[1536];
				        			System.arraycopy(bytes, 1, tmpServerSide, 0, 1536);
				        		}
				        		// perform handshake according to method coded in the C1 handshake
				        		else
				        		{
				        			// Otherwise the server part is derived by
				        			// RequestConnectHandshake from the client block at offset 1.
				        			clientHandShakeLocation = RequestConnectHandshake.getClientHandshakeLocation(bytes, 1);
					        		tmpServerSide = RequestConnectHandshake.generateServerHandshake(bytes, 1, clientHandShakeLocation, doEncryption);
				        		}
				        		byte firstServerByte = RequestConnectHandshake.getServerHandshakeType(bytes[0]);
				        		
				        		int hOffset = 0;
				        		byte tmpSen[] = new byte[4];
				        		// Protocol 1 gets just the type byte, while other protocols get a
				        		// leading 1 byte before it; hOffset counts these 1 or 2 bytes for
				        		// the byte totals.
				        		if (request.getProtocol() == 1)
				        		{
				        			tmpSen[0] = firstServerByte;
				        			os.write(tmpSen, 0, 1);
				        			hOffset++;
				        		}
				        		else
				        		{
				        			tmpSen[0] = 1;
				        			tmpSen[1] = firstServerByte;
				        			os.write(tmpSen, 0, 2);
				        			hOffset += 2;
				        		}
				        		// With encryption, the generated server handshake is written;
				        		// otherwise the fixed clientHandshakeRTMPFMS3 block is written.
				        		// Either way it is followed by the server part.
				        		if (doEncryption)
				        		{
					        		os.write(RequestConnectHandshake.generateServerHandshake(client, bytes, 1, clientHandShakeLocation, doEncryption));
				        		}
				        		else
				        		{
				        			os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
				        		}
				        		os.write(tmpServerSide);
			        			
				        		client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length+tmpServerSide.length+hOffset);
				        		// Bytes past the first 1537 are kept for the next request; for
				        		// example, 1600 bytes leave 63.
				        		if (bytes.length > 1537)
				        			client.setLeftOverData(bytes, 1537, bytes.length - 1537);
				        		
					        	// The handshake reply is final, so reply assembly below is
					        	// skipped.
					        	return;
	    					}
	    					client.setLeftOverData(bytes, 0, bytes.length);
	    					return;
	    				}

	    				boolean sentResponse = false;
	    				byte bytes[] = null;

		        		// look for client side handshake
				        if (handShake == 1)
				        {
				        	// Stage 1 waits for the client's 1536-byte reply block, and exactly
				        	// 1536 bytes are still stored as leftover. The remainder after the
				        	// block is passed on to stage 2 in the same request.
				        	bytes = readBody(client, body, headerLength, contentLength);
		    	        	if (debugLog != null)
		    	        		debugLog.debug(Base64.copyValueOf("", 70 + 123) + bytes.length);
				        	
				        	if (bytes.length <= 1536)
				        	{
				        		client.setLeftOverData(bytes, 0, bytes.length);
				        		return;
				        	}
				        	// The first four bytes of the client reply block become the client's
				        	// timebase.
				        	client.setTimebase(BufferUtils.byteArrayToInt(bytes, 0) & 0xFFFFFFFF);
				        	
				        	handShake++;
				        	client.setHandshake(handShake);
				        	byte readBytes[] = bytes;
					        // For example, 1600 bytes leave a 64-byte remainder for stage 2.
					        bytes = new byte[readBytes.length - 1536];
					        System.arraycopy(readBytes, 1536, bytes, 0, bytes.length);
				        }
				        if (handShake == 2)
				        {
				        	boolean processRequest = false;
				        	// bytes is already set when stage 1 ran in this same request;
				        	// otherwise the body is read with any leftover.
				        	if (bytes == null)
				        		bytes = readBody(client, body, headerLength, contentLength);
			    	       	if (debugLog != null)
			    	       		debugLog.debug(Base64.copyValueOf("", 121+116) + bytes.length);

				        	// RTMPT input is processed without checking that the first message is
				        	// complete.
				        	if (request.getProtocol() == 3)
				        	{
				        		processRequest = true;			
				        	}
				        	else
				        	{
					        	// Checks that the first message is complete. Its length comes from
					        	// the 3-byte field at offset 4 of a 12-byte header, and one
					        	// separator byte is counted for each chunk after the first. For
					        	// example, length 300 with chunk size 128 needs 12+300+2 = 314
					        	// bytes, while length 256 needs 12+256+1 = 269 bytes.
					        	if (bytes.length > 12)
					        	{
						        	int readLen = BufferUtils.byteArrayToInt(bytes, 4, 3, false);
						        	int pktCount = readLen /  client.getReceiveChunkSize();
						        	if ((readLen % client.getReceiveChunkSize()) == 0)
						        		pktCount--;
						        	
						        	if (bytes.length < 12+readLen+pktCount)
						        	{
						        		client.setLeftOverData(bytes, 0, bytes.length);
						        		return;
						        	}
						        	
						        	processRequest = true;			
					        	}
					        	else
					        	{
					        		client.setLeftOverData(bytes, 0, bytes.length);
					        		return;
					        	}
				        	}
				        	
				        	
				        	if (processRequest)
				        	{
					        	// Once the first message is complete, the client moves to stage 3.
					        	// The data goes through RequestProcessData, and the collected
					        	// function results are passed to RequestProcessFunctions.
					        	contentLength = bytes.length;
					        	body = ByteBuffer.wrap(bytes);
					        	headerLength = 0;
					        	handShake++;
					        	client.setHandshake(handShake);
					        	
					    		String ipAddr = request.getSessionInfo().getIpAddress();
					    		if (ipAddr != null)
					    			client.setIp(ipAddr);

					    		ArrayList respFns = new ArrayList();
					    		
					    		RequestProcessData.processNextRequest(vhost, client, body, headerLength, contentLength, respFns);
	
					    		client.touch();
					    		RequestProcessFunctions.processFunctions(vhost, client, respFns);
				        	
					    		client.touch();
					    		sentResponse = true;
				        	}
				        }
		        		// Used in stage 3 and later, where the raw body has not passed through
		        		// readBody. The incoming cipher is applied in place here so that every
		        		// byte passes through it once.
		        		if (!sentResponse)
		        		{
				        	IRTMPEncrypt e = client.getRTMPEncryptHandlerIn();
				        	if (e != null)
				        	{
				        		e.encrypt(body.array(), headerLength, contentLength);
				        	}
		        			
			        		ClientWorker.processNextReq(vhost, client, body, headerLength, contentLength);
		        		}
				        client.touch();
	    				break;
	    			default:
	    				break;
				}

		        if (sendData)
		        {
			        response.addResponseListener(client.getWriteListener());
			        
			        client.touch();
			        // For a client that can stream, play responses, shared object updates and
			        // direct stream messages are queued into the response objects before output.
			        boolean isStreaming = client.canSendData();
			        if (isStreaming)
			        {
				        client.getPlayResponse();
				        client.getSharedObjectUpdates();
				        client.getStreamSendDirectMessages();
			        }
			        
			        client.touch();
			        ResponseFunctions respFns = client.getRespFunctions();
			        ResponseStreams respStreams = client.getRespStreams();
			        
			        IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();
			        int encryptOffset = 0;
			        
			    	int protocol = request.getProtocol();
			    	boolean encryptData = false;
			        if (protocol != 1)
			        	encryptData = true;
			        
			        // With nothing to send, only non-protocol-1 clients get a single idle byte
			        // taken from responseBytes at the next response index.
			        if (!isStreaming || (!respFns.isPending() && !respStreams.isPending()))
			        {
			        	if (encryptData)
			        	{
				        	// send back silence typically used as header ack keep-alive reply
			        		int len = 1;
		        			byte resBody[] = new byte[len];
		        			for (int i = 0; i < len; i++)
		        			{
		        				int idx = client.incResponseIndex();
		        				if (idx >= responseBytes.length)
		        					resBody[i] = 0x21;
		        				else
		        					resBody[i] = responseBytes[idx];
				        	}
				        	client.touch();

				        	os.write(resBody);
				        	encryptOffset += resBody.length;
			        	}
			        }
			        else
			        {
						// With output pending, the idle index restarts, and non-protocol-1 replies
						// begin with a 1 byte. encryptOffset sums every byte written for the
						// client's byte total.
						client.resetResponseIndex();

						if (request.getProtocol() != 1)
						{
							byte output[] = new byte[1];
							output[0] = 1;
							os.write(output);
							encryptOffset += output.length;
							encryptData = true;
						}
				        
						encryptOffset += respFns.output(os, client.getSendChunkSize());
				        client.touch();
						encryptOffset += respStreams.output(os, client);
				        client.touch();
					}
					
			        if (encryptOffset > 0)
			        	client.incrementTotalOutBytes(encryptOffset);
			        
			        if (isStreaming)
			        {
			        	// Pairs with the canSendData call above.
			        	client.doneSendData();
			        }
			        			        
			        // An immediate idle is requested only for protocols other than 3.
			        if (client.clearImmediateIdle() && request.getProtocol() != 3)
			        {
			        	response.setImmediateIdle(true);
			        }
			        
		        	// The outgoing cipher is applied to the whole reply buffer; encryptData is
		        	// true for non-protocol-1 replies.
		        	IRTMPEncrypt ee = client.getRTMPEncryptHandlerOut();
			        if (ee != null)
		        	{
			    		os.encrypt(ee, encryptData);
		        	}
		        }
		        
		        // For protocol 1, a data request refreshes the last validate time, so the next
		        // check counts from it and a pending ping callback treats the client as alive.
		        if (request.getProtocol() == 1)
		        {
		        	if (type == 2)
		        		client.setLastValidateTime(System.currentTimeMillis());	 
		        }
			}
		}
		catch(Exception e)
		{
			// Errors are printed and dropped; the response keeps whatever was written before the
			// failure.
			e.printStackTrace();
		}
		long elapsed = System.currentTimeMillis() - requestTimeNanos;
	}

	/**
	 * Returns leftover bytes followed by the new body bytes and clears the stored leftover, so
	 * callers must store again anything they do not consume. The incoming cipher runs only over
	 * the new part: 100 leftover plus 1500 new bytes give a 1600-byte array deciphered at
	 * positions 100 to 1599. The body buffer is released, so callers must not read it afterwards.
	 */
	private static byte[] readBody(Client client, ByteBuffer body, int headerLength, int contentLength)
	{
		byte readBB[] = null;
		byte bb[] = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt e = client.getRTMPEncryptHandlerIn();
		if (bb != null)
		{
			readBB = new byte[bb.length+contentLength];
			System.arraycopy(bb, 0, readBB, 0, bb.length);			
			body.position(headerLength);
			body.get(readBB, bb.length, contentLength);
			if (e != null)
			{
				e.encrypt(readBB, bb.length, contentLength);
			}
		}
		else
		{
			readBB = new byte[contentLength];
			body.position(headerLength);
			body.get(readBB);
        	if (e != null)
        	{
        		e.encrypt(readBB, 0, contentLength);
        	}			
		}
		body.release();
		return readBB;
	}
	
	/**
	 * Removes the client from the request's vhost and marks the response as closed; does nothing
	 * if the vhost lookup returns null.
	 */
	private static void disconnectClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
        if (vhost != null)
        {
       	 	WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(-45 - -41, "") + request.getVHostName() + Base64.copyValueOf("", 61 * 35) + clientId);
        	vhost.removeClient(clientId);
        	response.setDidClose(true);
        }
	}
	/**
	 * Decides whether to ping a protocol 1 client to confirm the connection is alive; the callback
	 * flags a dead client for shutdown.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long curTime = System.currentTimeMillis();
	
		long suggestedValidateTime = client.getLastValidateTime();
		long validationFreqSeconds = client.getValidationFrequency();
		boolean checkForPendingWrites = false;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		// A write backlog above the client's maximum forces a check regardless of how long ago the
		// last one was.
		if (maximumPendingWriteBytes > 0)
		{
			long bytesPendingLong = 0;
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
				bytesPendingLong = ioSession.getScheduledWriteBytes();
			if (bytesPendingLong > maximumPendingWriteBytes)
				checkForPendingWrites = true;
		}

		// The first call only records the time, so no ping is sent yet.
		if (suggestedValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFreqSeconds > 0)
		{
			// validationFreqSeconds is compared directly with the elapsed milliseconds.
			if ((curTime - suggestedValidateTime) > validationFreqSeconds || checkForPendingWrites)
			{
				// The flag blocks overlapping pings until a successful callback clears it.
				client.setValidatingConnection(true);
				curTime = System.currentTimeMillis();
				client.setLastValidateTime(curTime);
				
				client.ping(new IModulePingResult()
				{
					long validateTime = 0;
					long writtenBytes = 0;
					long firstWriteId = -1;
					long scheduledBytes = 0;
					// Captures the validate time and the session's write counters when the ping is
					// sent; returns this so the object can be built inline.
					public IModulePingResult init(Client c, long validateTime)
					{
						this.validateTime = validateTime;
						IoSession ioSession = c.getIoSession();
						if (ioSession != null)
						{
							this.writtenBytes = ioSession.getWrittenBytes();
							this.firstWriteId = ioSession.getWrittenWriteRequests();
							this.scheduledBytes = ioSession.getScheduledWriteBytes();
						}
						return this;
					}
					public void onResult(IClient cp, long rtt, int streamId, boolean success)
					{
						Client c = (Client)cp;
						IoSession ioSession = c.getIoSession();
						long wBytes = 0;
						long curItem = -1;
						long lastPingWriteId = c.getLastPingWriteId();
						int sBytes = 0;
						if (ioSession != null)
						{
							wBytes = ioSession.getWrittenBytes();
							sBytes = ioSession.getScheduledWriteBytes();
							curItem = ioSession.getWrittenWriteRequests();
						}
					
						boolean logItAll = false;
						if (logItAll)
						{
							WMSLoggerFactory.getLogger(null).info(
									Base64.copyValueOf("", 586/107) + c.getClientId() + 
									Base64.copyValueOf("", -3 - 10) + success + 
									Base64.copyValueOf("", 13 + 89) + this.validateTime + 
									Base64.copyValueOf("", 834/183) + c.getLastValidateTime() + 
									Base64.copyValueOf("", 45 * 49) + this.scheduledBytes + 
									FileChunk.getChars(-39 - -26, "") + this.writtenBytes + 
									Base64.copyValueOf("", 31 + 83) + wBytes);
						}
							
						// a failed ping still counts as alive if data was written or the validate time moved on
						if (!success && (lastPingWriteId == -1 || (lastPingWriteId != curItem)))
						{
							// Bytes written since the ping count as life; for example, 5000
							// written then and 5200 now, with bytes scheduled then, turn a failure
							// into success.
							if (this.writtenBytes > 0 && wBytes > 0 && this.scheduledBytes > 0)
							{
								if (this.writtenBytes != wBytes)
								{
									if (logItAll)
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 47 * 5) + c.getClientId() + Base64.copyValueOf("", 14 + 77) + this.scheduledBytes + Base64.copyValueOf("", 19 * 53) + this.writtenBytes + "" + wBytes);
									success = true;
								}
							}
							// A changed validate time means a later data request or validation
							// refreshed the client after this ping was sent.
							if (this.validateTime != c.getLastValidateTime())
							{
								if (logItAll)
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(184 / 40, "") + c.getClientId() + FileChunk.getChars(-42 - 63, "") + this.validateTime + "" + c.getLastValidateTime());
								success = true;
							}
						}
						// Stored so the next callback can tell whether any write request completed
						// in between.
						c.setLastPingWriteId(curItem);
						
						String logStr = "";
						long maximumPendingWriteBytes = c.getMaximumPendingWriteBytes();
						// A backlog above the maximum fails the check even if the ping succeeded.
						if (maximumPendingWriteBytes > 0 && sBytes > maximumPendingWriteBytes)
						{
							success = false;
							logStr += Base64.copyValueOf("", 3 * 47) + sBytes + FileChunk.getChars(3 + 53, "") + maximumPendingWriteBytes + "";
						}
						if (lastPingWriteId != -1 && lastPingWriteId == curItem)
						{
							logStr += Base64.copyValueOf("", 1197/219) + lastPingWriteId + Base64.copyValueOf("", 687/144) + curItem + FileChunk.getChars(-44 - -45, "") + this.firstWriteId + "";
						}
						
						// Failure only flags the client; the next idle request disconnects it. The
						// validating flag stays set, so no further ping is sent.
						if (!success)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 7 + 86) + c.getClientId() + Base64.copyValueOf("", 51 + 63) + logStr, 
									Base64.copyValueOf("", 49 + 70), "",
									401, c.getClientId()+"");
							c.setShutdownClient(true);
						}
						else
						{
							c.setValidatingConnection(false);
							c.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}.init(client, curTime));
			}
		}
	}	
	
}
