/*
 * Runs the client side of one RTSP control connection and turns the server's description into SDP
 * text for a media caster. doConnect opens an IoSession through the vhost's media caster
 * connection, and onOpen writes the first request. Every outgoing request takes the next CSeq and
 * is stored in requestsByCSeq, so each response is matched back to it in handleResponse and
 * advanced in handleRequestResponse. That step answers 401 challenges, parses the description body
 * into RTSPTrack entries, sends one per-track request after another and finally assembles sdpData.
 * sessionStart maps interleaved channels to RTP/RTCP handlers, doIdle sends keepalives, and close
 * releases UDP ports. The instance monitor guards protocol state, and bufferLock lets only one
 * thread decode incoming buffers at a time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker {
	/**
	 * Transport modes recorded by RTSPTrack.parseTransport from the first transport parameter.
	 * When both tested substrings appear, TCP wins because it is checked second.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_TCP = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;

	/**
	 * Minimum size of pendingBytes when decodeMessage starts a new accumulation; a larger first
	 * chunk allocates exactly its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	/**
	 * The constructor lower-cases each of these into commandNames.
	 */
	public static final String[] RTSP_COMMANDS = new String[] {
			Base64.copyValueOf("", 11 * 49),
			Base64.copyValueOf("", 240 / 80),
			FileChunk.getChars(121 + 114, ""),
			Base64.copyValueOf("", 10 + 107),
			FileChunk.getChars(62 - 28, ""),
			FileChunk.getChars(43 - 19, ""),
			FileChunk.getChars(862 / 143, ""),
			FileChunk.getChars(31 * 49, ""),
			Base64.copyValueOf("", 1198 / 254),
			Base64.copyValueOf("", 796 / 161),
			FileChunk.getChars(62 - -22, "")
	};

	private IApplicationInstance application = null;
	/**
	 * sdpData is the finished description returned by getSDPData and stays null until buildSdpData
	 * completes; sdpBody holds the raw response body it was built from.
	 */
	private String sdpData = null;
	private String sdpBody = null;
	/**
	 * originalUrl is the URL exactly as given to doConnect. requestUrl may have its user info
	 * removed and serves as the default request target and as the key for the session registry.
	 */
	private String originalUrl = null;
	private String requestUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Starts at 1. Each outgoing request takes the current value and then increments it, which
	 * keeps keys in requestsByCSeq unique for the life of the worker.
	 */
	private int nextCSeq = 1;

	/**
	 * In non-interleaved mode, bytes from pendingStart up to pendingEnd are received but not yet
	 * parsed as a complete response; the array is dropped once everything has been consumed.
	 */
	private byte[] pendingBytes = null;

	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Sorted by CSeq. When a response is matched, handleResponse walks downward from that key and
	 * removes consecutive lower entries.
	 */
	private TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest> requestsByCSeq = new TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * trackIds keeps the order in which per-track requests are sent. tracksById also holds the
	 * session-level entry under a fixed key that never appears in trackIds.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String,RTSPTrack> tracksById = new HashMap<String,RTSPTrack>();

	/**
	 * Position in trackIds of the next per-track request; it advances once per request and is not
	 * reset when a description is parsed again.
	 */
	private int nextTrackIndex = 0;
	/**
	 * Taken from the first response that carries a session id and never replaced afterwards;
	 * sessionTimeout comes from that same response and later drives the ping interval.
	 */
	private String sessionId = null;


	private int sessionTimeout = 0;
	/**
	 * Used as the ping interval in ms when the server supplied no positive session timeout; it can
	 * be overridden by a media caster property.
	 */
	private int defaultTimeout = 15000;
	private boolean onlyAudioVideo = false;
	private boolean stripUserInfo = true;
	private String connectParams = null;
	private int bandwidth = 0;
	/**
	 * Base port of every UDP port pair taken from the RTPContext; close releases each one and
	 * clears the list.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();
	private Set<String> commandNames = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 keeps doIdle from pinging until buildSdpData stamps the current time here.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMs = 30000;

	private String userInfo = null;
	/**
	 * Selects the '$'-framed decoding path in onMessage and the channel-based transport header in
	 * per-track requests.
	 */
	private boolean interleaved = false;
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean useFullUri = false;
	/**
	 * Tail of an incomplete interleaved frame or response, which is prepended to the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Each interleaved per-track request claims channels 2n and 2n+1 and then increments n, so the
	 * first track gets 0/1 and the second 2/3.
	 */
	private int interleaveChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps a channel number to the RTP or RTCP handler of a track; sessionStart fills it and close
	 * empties it.
	 */
	private Map<Integer,TrackHolder>interleavedTracks = new HashMap<Integer,TrackHolder>();
	/**
	 * Frames found while decoding under the monitor, delivered afterwards by onMessage once the
	 * monitor is released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Set from a header of the description response and used as a prefix for track targets and as
	 * the sessionStart target when useContentBase is on.
	 */
	private String contentBase = null;

	private boolean debug = false;

	/**
	 * Nonce counter shared by the first challenge answer and every later AuthInfo.getResponse
	 * call, so each authenticated request carries a higher count.
	 */
	private int authNonceCount = 1;
	/**
	 * When true, the credentials computed for a 401 are saved in authInfo, and every later request
	 * the worker builds carries an auth header from it.
	 */
	private boolean keepAuthInfo = true;
	private AuthInfo authInfo = null;



	/**
	 * Reads overrides from the application's media caster properties once, so later property
	 * changes do not affect this instance. If the properties are null, the field initializers stay
	 * in effect.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance application)
	{
		this.provider = provider;
		this.application = application;
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		WMSProperties mcprops = application.getMediaCasterProperties();
		if (mcprops!=null)
		{
			this.defaultTimeout = mcprops.getPropertyInt(Base64.copyValueOf("", 12 + 49), this.defaultTimeout);
			this.connectParams = mcprops.getPropertyStr(FileChunk.getChars(-18 - 14, ""), this.connectParams);
			this.bandwidth  = mcprops.getPropertyInt(Base64.copyValueOf("", 51 * 21), this.bandwidth);
			this.interleaved = mcprops.getPropertyBoolean(Base64.copyValueOf("", -32 - -29),this.interleaved);
			this.useContentBase = mcprops.getPropertyBoolean(FileChunk.getChars(111 - 33, ""),this.useContentBase);
			this.onlyAudioVideo = mcprops.getPropertyBoolean(Base64.copyValueOf("", -49 - -1),this.onlyAudioVideo);
			this.debug = mcprops.getPropertyBoolean(Base64.copyValueOf("", 35 * 5),this.debug);
			this.decodeCredentials = mcprops.getPropertyBoolean(Base64.copyValueOf("", 109 - 12),this.decodeCredentials);
			this.stripUserInfo = mcprops.getPropertyBoolean(FileChunk.getChars(26 + 64, ""), this.stripUserInfo);

			this.useFullUri = mcprops.getPropertyBoolean(Base64.copyValueOf("", 417 / 101), this.useFullUri);
			this.keepAuthInfo = mcprops.getPropertyBoolean(Base64.copyValueOf("", 63 * 15), this.keepAuthInfo);
		}

		WMSLogger wmsLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// Logger debug level turns on the debug flag even when the property left it off.
		if (wmsLogger.isDebugEnabled())
			this.debug = true;

		for(int i=0;i<RTSP_COMMANDS.length;i++)
			this.commandNames.add(RTSP_COMMANDS[i].toLowerCase());

	}

	/**
	 * Writes at debug level when the logger allows it and at info otherwise, so output gated by
	 * the debug property still appears when the logger is not at debug level.
	 */
	public void logDebug(String msg)
	{
		WMSLogger wmslog = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (wmslog.isDebugEnabled())
			wmslog.debug(msg);
		else
			wmslog.info(msg);
	}

	public void logDebug(WMSLogger wmslog,String msg)
	{
		if (wmslog.isDebugEnabled())
			wmslog.debug(msg);
		else
			wmslog.info(msg);
	}

	/**
	 * Keepalive request sent from doIdle. It goes to requestUrl with the current CSeq and the
	 * session id. When authInfo is kept it also gets a freshly computed auth value, which advances
	 * the shared nonce counter. It is registered in requestsByCSeq so its response is matched and
	 * cleared like any other, and any failure is logged rather than thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.getChars(-11 - 18, ""));
			request.setTarget(requestUrl);
			request.setCSeq(nextCSeq);
			if (authInfo!=null)
				request.addHeader(Base64.copyValueOf("", 60 + 34), authInfo.getResponse(request.getCommand(), request.getTarget()));
			if (sessionId!=null)
				request.addHeader(Base64.copyValueOf("", 21 * 61), sessionId);
			requestsByCSeq.put(new Integer(nextCSeq), request);
			nextCSeq++;

			provider.rtspMessageHook(request);

			byte []msg = request.getMessage();
			if (debug)
				logDebug(Base64.copyValueOf("", -57 - -28)+request.getCommand());

			session.write(ByteBuffer.wrap(msg));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 10 + 12)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called once the connection opens. It clears authInfo so a new connection starts without the
	 * previous challenge's credentials, writes the first request of the exchange, and registers
	 * the session under requestUrl.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.copyValueOf("", 8 + 119));
				request.setTarget(requestUrl);
				request.setCSeq(nextCSeq);
				request.addHeader(Base64.copyValueOf("", 75 + 99), "");
				requestsByCSeq.put(new Integer(nextCSeq), request);
				nextCSeq++;

				provider.rtspMessageHook(request);

				byte [] msg = request.getMessage();
				if (debug)
					logDebug(FileChunk.getChars(63 - -29, "")+request.getCommand()+""+requestUrl+"\n"+request.toString());
				session.write(ByteBuffer.wrap(msg));

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 1513 / 242)+e.toString());
			e.printStackTrace();
		}

		// Registration sits outside the try, so the session is registered even when building or
		// writing the first request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.requestUrl, session);
	}

	/**
	 * Nulls the stored session under the monitor so doIdle stops pinging and close skips its final
	 * request, then removes the registry entry under requestUrl.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(913 / 250, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.requestUrl, session);
	}

	/**
	 * Serializes decoding without blocking I/O threads. The first caller that finds processing
	 * false becomes the processor. Later callers only enqueue and return, and the processor drains
	 * the queue in arrival order. processing is reset only under bufferLock when the queue is
	 * empty, so a buffer queued at that moment is picked up by this loop rather than lost.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer buffer = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(message);
			if(!processing)
			{
				buffer = queuedBuffers.remove(0);
				processing=true;
			}
			else
			{
				// the thread already processing will pick up the queued buffer
				return;
			}

		}
		do
		{
			// Frames are decoded under the monitor but delivered to media handlers after it is
			// released, with a null session argument.
			if (interleaved)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, buffer);
				}
				
				for (PenndingInterleaveMessage msg : pendingInterleaved)
				{
					msg.handler.handleMessage(null,msg.bytes,msg.offset,msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, buffer);
				}
			}
				
			synchronized (bufferLock)
			{

				if (queuedBuffers.size()>0)
				{
					buffer = queuedBuffers.remove(0);
				}
				else
				{
					processing=false;
					return;
				}
			}
		} while(true);	

	}

	/**
	 * Splits a byte stream that mixes '$'-framed binary packets with text responses. Each frame is
	 * '$', a channel byte and a big-endian 16-bit length, followed by the payload. For example, 24
	 * 01 00 0C followed by 12 bytes gives channel 1 and size 12, and offset advances by 16. Text
	 * responses are passed to parseResponses, and an incomplete tail is kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// Reads the backing array from index 0 up to the buffer's limit.
		byte [] buf = message.array();
		int toread = message.limit();
		int offset=0;
		int k;

		// pull in a previous leftover
		if (leftover!=null)
		{
			RtmpLeftover lo = leftover;
			leftover=null;
			k = lo.len+toread;
			byte []rbuf = new byte[k];
			System.arraycopy(lo.buffer, lo.offset, rbuf, 0, lo.len);
			System.arraycopy(buf, 0, rbuf, lo.len, toread);
			buf = rbuf;
			toread = buf.length;
		}

		do {
			// we read an interleaved packet
			if (buf[offset] == '$') {
				// Fewer than 4 bytes cannot hold a frame header, so the rest waits in leftover.
				if ((toread-offset)<4)
					break;
				int size = ((0xff & buf[offset+2]) << 8)
						+ (0xff & buf[offset+3]);
				// The payload has not fully arrived; the frame is kept from its '$' byte so it is
				// re-read whole next time.
				if ((toread-offset)<(size+4))
					break;
				int channel = (0xff & (int) buf[offset+1]);
				TrackHolder th = interleavedTracks.get(new Integer(channel));
				// Frames on a channel with no registered handler are consumed and skipped.
				if (th!=null)
				{
					PenndingInterleaveMessage mh = new PenndingInterleaveMessage();
					// The queued entry references this array rather than a copy, so delivery in
					// onMessage reads these same bytes.
					mh.bytes=buf;
					mh.offset=offset+4;
					mh.length=size;
					mh.handler = th.handler;
					pendingInterleaved.add(mh);
					// Only the first frame seen on each channel is logged.
					if(th.firstUse)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(1045 / 162, "")+channel);
						th.firstUse=false;
					}
				}
				offset+= (size+4);


			} else {
				// look for a response

				int []reslength = RTSPRequestMessage.quickParseHeader(buf, offset,
						toread - offset);
				// A null result means the header is not complete yet. Otherwise the two elements
				// are header length and body length, and their sum must be buffered before the
				// response is parsed.
				if (reslength == null) {
					break;
				}

				if (!((toread - offset) >= (reslength[0] + reslength[1]))) {
					break;
				}
				parseResponses(session, buf, offset, reslength[0]
						+ reslength[1]);
				offset += (reslength[0] + reslength[1]);
			}

		} while (offset<toread);

		// keep the unread rest as leftover
		if (offset<toread)
		{
			// Copies the unread tail into a fresh array at offset 0, so leftover never references
			// buf.
			byte []llbuf = new byte[toread-offset];
			System.arraycopy(buf, offset, llbuf, 0,
					(toread - offset));
			RtmpLeftover lo = new RtmpLeftover();
			lo.offset=0;
			lo.buffer=llbuf;
			lo.len=llbuf.length;
			leftover = lo;
		}

	}

	/**
	 * Appends the chunk to pendingBytes, parses every complete response from pendingStart onward,
	 * and advances pendingStart by the bytes consumed. Consumed bytes are not compacted away; the
	 * array is simply dropped once it is fully consumed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message!=null)
			{
				int toread = message.remaining();
				byte []buf = null;
				if (pendingBytes==null)
				{
					pendingStart=0;
					pendingEnd=0;
					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, toread)];
				}
				// resize the buffer if it is cramped
				if ((pendingEnd+toread)>pendingBytes.length)
				{
					// Grows to exactly the needed size; for example, pendingEnd 2000 plus 100 new
					// bytes in a 2048-byte array gives a new 2100-byte array with the first 2000
					// bytes copied.
					buf = new byte[pendingEnd+toread];
					System.arraycopy(pendingBytes, 0, buf, 0, pendingEnd);
					pendingBytes = buf;
				}
				message.get(pendingBytes, pendingEnd, toread);
				pendingEnd+=toread;
				// Returns only the length of whole responses, so a partial response stays between
				// pendingStart and pendingEnd for the next call.
				int i = parseResponses(session, pendingBytes, pendingStart, pendingEnd-pendingStart);
				pendingStart += i;
				if (pendingStart==pendingEnd)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 19 - -49)+e.toString());
		}
	}

	/**
	 * Works in two phases. It first parses all complete responses in the range and then handles
	 * them in order, so a handler that writes requests never runs while parsing is still in
	 * progress. A parse exception stops the scan, but responses parsed before it are still
	 * handled. The return value counts only the successfully parsed bytes.
	 */
	private final int parseResponses(IoSession session, byte [] buf, int offset, int toread)
	{
		int reslen = 0;
		int putback=0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			do
			{
				reslen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, toread);
				// 0 means the headers are incomplete; a length beyond toread means the body has
				// not fully arrived.
				if (reslen==0 || reslen>toread)
				{
					break;
				}

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase==null?FileChunk.getChars(112 + 77, ""):contentBase);
				response.parseMessage(buf,offset,reslen);
				responses.add(response);

				// putback accumulates consumed bytes and is what the caller advances its read
				// position by.
				offset += reslen;
				toread -= reslen;
				putback+= reslen;
			} while (toread != 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 11 * 33)+e.toString());
		}

		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
				handleResponse(session, response);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 67 - 51)+e.toString());
		}
		return putback;
	}

	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cSeq = response.getCSeq();
			// A response without a usable CSeq cannot be matched to a stored request and is only
			// logged.
			if (cSeq<0)
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 26 + 11));
			else
			{
				String proto = response.getProtocol();
				WMSLogger wmslog = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

				if (debug)
					logDebug(wmslog,Base64.copyValueOf("", 127 - 116)+response.toString());

				// A message whose protocol field equals this string is not matched against
				// requestsByCSeq. Instead a message echoing the same CSeq is written back,
				// carrying the session id and, when kept, an auth value.
				if (proto.equalsIgnoreCase(FileChunk.getChars(61 * 43, "")))
				{
					// Such a message can also supply the session id if none has been seen yet.
					if (sessionId==null)
					{
						String s = response.getSessionId();
						if (s!=null)
						{
							sessionId = s;
							sessionTimeout = response.getSessionTimeout();
						}
					}
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(response.getResponse());
					request.setTarget(FileChunk.getChars(1022 / 231, ""));
					request.setProtocol(Base64.copyValueOf("", -11 - 56));
					if (sessionId!=null)
						request.addHeader(Base64.copyValueOf("", 11 * 19), sessionId);
					if (authInfo!=null)
						request.addHeader(Base64.copyValueOf("", 26 + 92), authInfo.getResponse(request.getCommand(), request.getTarget()));
					request.setCSeq(response.getCSeq());
					provider.rtspMessageHook(request);

					if (debug)
						logDebug(wmslog,FileChunk.getChars(1148 / 166, "")+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+FileChunk.getChars(40 - 22, "")+response.getCSeq()+Base64.copyValueOf("", 85 + 17)+sessionId);
					session.write(ByteBuffer.wrap(request.getMessage()));
				}
				else
				{
					// Looks up the request that produced this response by its CSeq.
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = requestsByCSeq.get(new Integer(cSeq));
					if (request!=null)
					{
						handleRequestResponse(session,request,response);
						// drop the older requests below this sequence number
						cSeq--;
						// Removes consecutive lower CSeqs after handling; for example, with
						// entries 3, 4 and 5, a response to 5 removes 4 and then 3 and stops at
						// the missing 2. Entry 5 itself stays and is marked handled, so a
						// duplicate response to it is ignored.
						while (requestsByCSeq.remove(new Integer(cSeq))!=null)
							cSeq--;
						return;
					}
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", -29 - -43)+cSeq);
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 7 * 11)+e.toString());
		}
	}

	/**
	 * Advances the exchange according to which stored request the response answers. At the end the
	 * request is marked handled so a repeated response does nothing. If an exception interrupts
	 * the work, the request is not marked, and a later duplicate response would run it again.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debug)
				logDebug(FileChunk.getChars(37 * 11, "")+request.getCommand()+FileChunk.getChars(475 / 78, "")+response.getHeader(FileChunk.getChars(4 - 43, ""))+FileChunk.getChars(1064 / 228, "")+response.getStatus()+Base64.copyValueOf("", 7 * 61)+request.isHandled());
			if (!request.isHandled())
			{
				int status = response.getStatus();
				if (sessionId==null)
				{
					String s = response.getSessionId();
					if (s!=null)
					{
						sessionId = s;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				RTPContext rtpContext = application.getVHost().getRTPContext();

				// Challenge handling. A request that was already an auth retry is not retried
				// again, which stops an endless loop on bad credentials. Without user info from
				// the URL, the challenge is only logged.
				if (status==401)
				{
					if (request.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(63 - -53, "")+status+Base64.copyValueOf("", 47 * 21));
					} 
					else if (this.userInfo!=null)
					{
						int ca = this.userInfo.indexOf("");
						String username = this.userInfo;
						String password = "";
						if (ca>=0)
						{
							password = this.userInfo.substring(ca+1);
							username = this.userInfo.substring(0,ca);
						}

						// decode the credentials
						if (decodeCredentials)
						{
							// With decodeCredentials on, each part is URL-decoded. A failing
							// decode keeps the raw value.
							if (password!=null)
							{
								try
								{
									password=URLDecoder.decode(password,Base64.copyValueOf("", 63 + 19));
								}
								catch(Exception e)
								{
								}
							}
							if (username!=null)
							{
								try
								{
									username=URLDecoder.decode(username,FileChunk.getChars(-25 - -45, ""));
								}
								catch(Exception e)
								{
								}
							}
						}

						// pick the authenticate header
						String authenticateHeader = null;
						String basicAuthenticateHeader = null;
						String hresponse = null;
						// Scans every challenge header and keeps a digest-style and a basic-style
						// candidate. The last header seen is kept only for the warning when
						// neither matches.
						for(String hdr : response.getHeaderList(FileChunk.getChars(-43 - 19, "")))
						{

							String hdrlc = hdr.toLowerCase();
							if (hdrlc.startsWith(FileChunk.getChars(53 + 51, "")))
								hresponse=hdr;
							else if (hdrlc.startsWith(Base64.copyValueOf("", 51 * 55)))
								basicAuthenticateHeader=hdr;
							authenticateHeader = hdr;
						}

						// The digest-style challenge is preferred whenever present, even if a
						// basic one was also offered.
						if (hresponse!=null)
						{
							Map authvals = AuthenticationUtils.parseAuthenticationValues(hresponse.substring(FileChunk.getChars(5 * 17, "").length()));

							String cnonce = null;
							String nchex = null;
							String command = null;
							String resolvedUri = null;

							// Rebuilds the request URL with a null user-info part so credentials
							// never enter the hashed URI. useFullUri chooses between the whole
							// rebuilt URI and its path only.
							try {
								URI tempUri = new URI(requestUrl);
								URI temp = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());

								if (useFullUri)
									resolvedUri = temp.toString();
								else
									resolvedUri = tempUri.getPath();
							}
							catch(Exception e) {}

							command = request.getCommand();
							String realm = (String)authvals.get(Base64.copyValueOf("", 27 + 50));
							String nonce = (String)authvals.get(FileChunk.getChars(7 + 88, ""));
							String qop = (String)authvals.get(Base64.copyValueOf("", -11 - 41));
							if (authvals.containsKey(Base64.copyValueOf("", 115 + 95)))
								resolvedUri = (String)authvals.get(Base64.copyValueOf("", 11 * 35));

							// When qop is present, 4 random bytes become an 8-hex-digit client
							// nonce, and the shared nonce counter advances.
							if (qop!=null)
							{
								// generate a client nonce
								byte [] b = new byte[4];
								Random rand = new Random(System.currentTimeMillis());
								rand.nextBytes(b);
								cnonce = BufferUtils.encodeHexString(b);

								String nstr = authNonceCount+"";
								while(nstr.length()<8)
									nstr = ""+nstr;
								nchex = nstr;

								authNonceCount++;
							}

							// save the authInfo
							if (keepAuthInfo)
							{
								// Saved so later requests compute their own auth values from the
								// same realm, nonce, qop and client nonce through
								// AuthInfo.getResponse.
								authInfo = new AuthInfo();
								authInfo.command = command;
								authInfo.uri=resolvedUri;
								authInfo.username=username;
								authInfo.password=password;
								authInfo.realm=realm;
								authInfo.nonce=nonce;
								authInfo.qop=qop;
								authInfo.nonceCount=nchex;
								authInfo.cnonce=cnonce;
							}

							// MD5 digest over the method, URI, credentials, realm, nonce and, with
							// qop, the nonce count and client nonce.
							String response_code =  MD5DigestUtils.generateAuth(command, resolvedUri, username,password, realm, nonce, qop, nchex, cnonce);

							hresponse = "";
							hresponse+=FileChunk.getChars(94 + 6, "")+username+"";
							hresponse+=FileChunk.getChars(-13 - 40, "")+realm+"";
							hresponse+=FileChunk.getChars(49 * 41, "")+nonce+"";
							hresponse+=Base64.copyValueOf("", 7 * 47)+resolvedUri+"";
							if (qop!=null)
							{
								hresponse+=FileChunk.getChars(39 * 59, "")+qop+"";
								hresponse+=Base64.copyValueOf("", 120 + 58)+nchex;
								hresponse+=FileChunk.getChars(3 * 23, "")+cnonce+"";
							}
							hresponse+=Base64.copyValueOf("", 63 - -16)+response_code+"";

							// The retry is a clone of the failed request with a new CSeq, flagged
							// as an auth response. When its response arrives, the original's lower
							// CSeq entry is removed by the consecutive-removal loop in
							// handleResponse.
							RTPSessionDescriptionDataProviderBasicRTSPRequest r = request.clone();
							r.setCSeq(this.nextCSeq);
							r.addHeader(FileChunk.getChars(-47 - 30, ""), FileChunk.getChars(57 * 7, "") + hresponse);
							r.setAuthResponse(true);
							requestsByCSeq.put(new Integer(this.nextCSeq), r);
							this.nextCSeq++;
							this.provider.rtspMessageHook(r);
							if (debug)
								logDebug(FileChunk.getChars(113 - 27, "")+r.getCommand()+"\n"+r.toString());
							session.write(ByteBuffer.wrap(r.getMessage()));
						}
						else if (basicAuthenticateHeader!=null)
						{
							AuthenticationUtils.parseAuthenticationValues(basicAuthenticateHeader.substring(Base64.copyValueOf("", 21 + 79).length()));

							// Basic-style credentials encode the raw userInfo bytes, not the
							// decoded username and password.
							String hvalue = ""+" "+Base64.encodeBytes(this.userInfo.getBytes());
							// save the basic auth
							if (keepAuthInfo)
							{
								authInfo = new AuthInfo();
								authInfo.basicAuth = FileChunk.getChars(-8 - 44, "")+hvalue;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest r = request.clone();
							r.setCSeq(this.nextCSeq);							
							r.addHeader(FileChunk.getChars(37 * 7, ""),FileChunk.getChars(23 * 27, "")+hvalue);
							r.setAuthResponse(true);
							requestsByCSeq.put(new Integer(this.nextCSeq), r);
							this.nextCSeq++;
							this.provider.rtspMessageHook(r);
							if (debug)
								logDebug(Base64.copyValueOf("", 11 - -64)+r.getCommand()+"\n"+r.toString());
							session.write(ByteBuffer.wrap(r.getMessage()));
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 24 - 49)+status+Base64.copyValueOf("", 49 * 47)+authenticateHeader);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(120 + 63, "")+status+Base64.copyValueOf("", 821 / 235));							
					}
				}
				else if (request.getCommand().equals(FileChunk.getChars(111 + 73, "")))
				{
					// Only a 200 status is processed here; any other status is logged and the
					// exchange goes no further.
					if (status!=200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 55 * 41)+status);
					}
					else
					{
						// A header value, when present, replaces contentBase; otherwise any
						// previous value stays.
						String cbh = response.getHeader(Base64.copyValueOf("", -52 - -6));
						if (cbh!=null)
						{
							contentBase = cbh;
						}
						sdpBody = response.getBodyAsString();
						if (sdpBody !=null)
						{
							WMSLogger wmslog = WMSLoggerFactory.getLogger(null);
							if (debug)
							{ 
								logDebug(wmslog,sdpBody);
							}
							RTSPTrack track = null;
							// A new description replaces all tracks.
							trackIds.clear();
							tracksById.clear();
							// session-level track
							track = new RTSPTrack();
							// The session-level track collects every line that comes before the
							// first track-opening line; buildSdpData reads it back under this same
							// fixed key.
							track.trackId= Base64.copyValueOf("", 725 / 121);
							tracksById.put(track.trackId, track);

							sdpBody = sdpBody.replace(FileChunk.getChars(246 / 52, ""), "\n");
							// A lone carriage return becomes a newline so the split below yields
							// one entry per line.
							sdpBody = sdpBody.replace("\r", "\n");
							String destination = null;
							int ttl = -1;
							boolean multicast = false;
							int mvalue =0;
							String []lines = sdpBody.split("\n");
							String type = "";
							int i=0;
							// Walks the lines. Each line goes into the lines list of whichever
							// track is current when it is read: the session-level one before any
							// track-opening line, or the latest opened track after one. mvalue
							// turns 1 at the first track-opening line and never goes back, and
							// from then on address and id lines apply to the current track.
							while(i<lines.length)
							{
								String line = lines[i].trim();
								if (line.startsWith(FileChunk.getChars(314 / 50, "")))
								{
									// A new track inherits the session-level destination,
									// multicast flag and TTL seen so far, which any later address
									// line in the track can override.
									track = new RTSPTrack();
									if (destination!=null)
									{
										track.destination =destination;
										track.multicast = multicast;
									}
									if (ttl>0)
										track.ttl = ttl;
									// The first field is the media type, tested by the
									// onlyAudioVideo filter. The second field's leading number is
									// taken as the port; port 5000 gives client ports 5000 and
									// 5001. A missing or non-numeric port leaves both at 0.
									String []params = line.substring(2).split(FileChunk.getChars(-57 - 41, ""));
									if (params.length>1)
									{
										try
										{
											type = params[0];
											String []ports = params[1].split("");
											int port = Integer.parseInt(ports[0]);
											if (port>0)
											{
												track.clientPort=port;
												track.clientCPort=port+1;
											}
										}
										catch(Exception e) 
										{
										}
									}

									mvalue=1;
								}
								else if (line.startsWith(FileChunk.getChars(-22 - 31, ""))) 
								{
									// Address line: the third field is the destination, optionally
									// followed by a TTL. Before any track these become session
									// defaults; inside a track they apply to that track only.
									String params = line.substring(2).trim();
									if (params.length()>0)
									{
										String []vals = params.split(Base64.copyValueOf("", 34 + 83));
										if (vals.length>=3)
										{
											String des = vals[2].trim();
											int tidx = des.indexOf("");
											String ttl2 = null;
											if (tidx>=0)
											{
												ttl2 = des.substring(tidx+1);
												des = des.substring(0,tidx);
											}
											
											if (ttl2!=null)
											{
												int ttlint = -1;
												try {
												ttlint = Integer.parseInt(ttl2);
												}
												catch(Exception e) {}
												if (ttlint>0)
													if (mvalue==0)
														ttl=ttlint;
													else
														track.ttl=ttlint;
												
											}
											// The multicast flag comes from NetworkUtils and later
											// selects a multicast transport header instead of a
											// UDP port pair.
											boolean ismulti = NetworkUtils.isAddressMulticast(des);
											if (mvalue==0)
											{
												destination=des;
												multicast=ismulti;

											}
											else
											{
												track.destination=des;
												track.multicast=ismulti;
											}
										}
									}

								}
								else if (line.startsWith(Base64.copyValueOf("", 59 - 46))) 
								{
									int tidx = line.indexOf("");
									if (tidx>=0)
									{
										String tid = line.substring(tidx+1);
										// Id lines before any track-opening line are ignored.
										if (mvalue!=0)
										{
											// With onlyAudioVideo on, tracks whose type contains
											// neither tested string are left out of trackIds. They
											// never get a per-track request and are not written
											// into the final description.
											if (!onlyAudioVideo || (type.toLowerCase().indexOf(Base64.copyValueOf("", 52 - 16))>=0 || type.toLowerCase().indexOf(FileChunk.getChars(-62 - -1, ""))>=0))
											{
												trackIds.add(tid);
												track.trackId = tid;
												tracksById.put(track.trackId, track);
											}
										}
									}
								}

								// add the line to the current track
								track.lines.add(line);
								i++;
							}
							// Fallback when no track id was registered: only the last opened track
							// is given a fixed id, so a description with several tracks and no id
							// lines yields one track.
							if (trackIds.size()<=0)
							{
								if (track!=null && mvalue!=0)
								{
									String tid = "";
									trackIds.add(tid);
									track.trackId = tid;
									tracksById.put(track.trackId, track);
								}
							}

							if (debug)
							{
								String s = "";
								for(String key : tracksById.keySet())
								{
									if (s.length()>0)
										s+="";
									if (key.length()<=0)
										key = Base64.copyValueOf("", 39 * 33);
									s+=key;
								}
								logDebug(FileChunk.getChars(-56 - -9, "")+trackIds.size()+Base64.copyValueOf("", -42 - 42)+s+"");
							}

							// Sends the first per-track request only if trackIds has an entry at
							// nextTrackIndex. An empty trackIds list sends nothing, and
							// buildSdpData is never reached on this path.
							if (trackIds.size()>nextTrackIndex)
							{
								String tid = trackIds.get(nextTrackIndex);
								track = tracksById.get(tid);
								nextTrackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest r = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								r.setCommand(Base64.copyValueOf("", 25 * 61));

								// Chooses the target in three steps: an id containing the tested
								// marker is used as is, otherwise it is appended to contentBase
								// when enabled, otherwise it is joined to requestUrl.
								if (tid.indexOf(FileChunk.getChars(-33 - -47, ""))>=0)
									r.setTarget(tid);
								else if (useContentBase && contentBase!=null)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(92 - 64, "")+contentBase+tid);
									r.setTarget(contentBase + tid);			
								}
								else
								{
									int idx = requestUrl.indexOf("");
									if (idx>=0)
										r.setTarget(requestUrl.substring(0,idx)+""+tid+requestUrl.substring(idx));
									else
										r.setTarget(requestUrl+""+tid);
								}

								if (sessionId!=null)
									r.addHeader(Base64.copyValueOf("", 61 * 7), sessionId);
								// Interleaved requests ask for channel pair 2n and 2n+1. UDP
								// requests either reuse the multicast destination and description
								// ports or acquire a local port pair, and the base of that pair is
								// recorded for release in close.
								if (interleaved)
								{
									r.addHeader(FileChunk.getChars(55 - -14, ""), FileChunk.getChars(49 * 5, "") + ((interleaveChannelIndex<<1)+0) +"" +((interleaveChannelIndex << 1) + 1));
									interleaveChannelIndex++;
								}
								else
								{
									if (track.multicast)
									{
										r.addHeader(FileChunk.getChars(41 * 49, ""), FileChunk.getChars(6 + 52, "")+track.destination+FileChunk.getChars(-44 - -21, "")+track.clientPort+""+track.clientCPort+(track.ttl>0?FileChunk.getChars(39 * 55, "")+track.ttl:""));
									}
									else
									{

										int port = rtpContext.acquireUDPPortPair();
										acquiredPorts.add(new Integer(port));

										r.addHeader(Base64.copyValueOf("", 77 + 64), FileChunk.getChars(53 - -57, "")+(port+0)+""+(port+1));
									}
								}
								// The bandwidth header is added only for a positive configured
								// value.
								if (bandwidth>0)
									r.addHeader(Base64.copyValueOf("", 55 * 21), bandwidth+"");
								r.setCSeq(this.nextCSeq);
								// Added after CSeq and target are set, because getResponse hashes
								// the command and target.
								if (authInfo!=null)
									r.addHeader(FileChunk.getChars(-54 - 27, ""), authInfo.getResponse(r.getCommand(), r.getTarget()));
								// The response handler reads this id back to find which track the
								// returned transport belongs to.
								r.setTrackId(tid);
								requestsByCSeq.put(new Integer(this.nextCSeq), r);
								this.nextCSeq++;
								this.provider.rtspMessageHook(r);
								if (debug)
									logDebug(FileChunk.getChars(35 + 9, "")+r.getCommand()+"\n"+r.toString());
								session.write(ByteBuffer.wrap(r.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.copyValueOf("", 337 / 63)))
				{
					// Per-track response: the returned transport header is stored on the track and
					// parsed lazily by its getters. The next track is then requested, or once none
					// remain the description is assembled.
					String tid = request.getTrackId();
					RTSPTrack track = tracksById.get(tid);
					if (track!=null)
						track.transport = response.getHeader(Base64.copyValueOf("", 5 * 49));
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(285 / 72, "")+tid);
					}
					if (trackIds.size()>nextTrackIndex)
					{
						tid = trackIds.get(nextTrackIndex);
						track = tracksById.get(tid);
						nextTrackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest r = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						r.setCommand(FileChunk.getChars(57 * 35, ""));

						if (tid.indexOf(Base64.copyValueOf("", 802 / 204))>=0)
							r.setTarget(tid);
						else if (useContentBase && contentBase!=null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(335 / 87, "")+contentBase+tid);
							r.setTarget(contentBase + tid);			
						}
						else
						{
							int idx = requestUrl.indexOf("");
							if (idx>=0)
								r.setTarget(requestUrl.substring(0,idx)+""+tid+requestUrl.substring(idx));
							else
								r.setTarget(requestUrl+""+tid);
						}

						if (sessionId!=null)
							r.addHeader(Base64.copyValueOf("", 37 * 35), sessionId);
						if (interleaved)
						{
							r.addHeader(FileChunk.getChars(502 / 119, ""), FileChunk.getChars(785 / 178, "") + ((interleaveChannelIndex<<1)+0) +"" +((interleaveChannelIndex << 1) + 1));
							interleaveChannelIndex++;
						}
						else
						{
							if (track.multicast)
							{
								r.addHeader(Base64.copyValueOf("", 57 * 63), FileChunk.getChars(97 - 19, "")+track.destination+Base64.copyValueOf("", 21 * 11)+track.clientPort+""+track.clientCPort+(track.ttl>0?FileChunk.getChars(21 - -31, "")+track.ttl:""));
							}
							else
							{
								int port = rtpContext.acquireUDPPortPair();
								acquiredPorts.add(new Integer(port));
								r.addHeader(Base64.copyValueOf("", 691 / 129), Base64.copyValueOf("", 894 / 234)+(port+0)+""+(port+1));
							}
						}
						
						if (bandwidth>0)
							r.addHeader(Base64.copyValueOf("", 123 - 14), bandwidth+"");
						r.setCSeq(this.nextCSeq);
						if (authInfo!=null)
							r.addHeader(FileChunk.getChars(314 / 80, ""), authInfo.getResponse(r.getCommand(), r.getTarget()));
						r.setTrackId(tid);
						requestsByCSeq.put(new Integer(this.nextCSeq), r);
						this.nextCSeq++;
						// In this branch the message is written before rtspMessageHook runs, so
						// changes the hook makes to r do not reach the bytes already sent.
						session.write(ByteBuffer.wrap(r.getMessage()));
						if (debug)
							logDebug(Base64.copyValueOf("", 5 * 51)+r.getCommand()+"\n"+r.toString());
						this.provider.rtspMessageHook(r);
					}
					else
						buildSdpData();
				}
				else if (request.getCommand().equals(FileChunk.getChars(106 + 32, "")))
				{
					// Only interleaved sessions with a started rtpSession are handled here;
					// otherwise the response is just marked handled.
					if (interleaved && rtpSession!=null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream!=null)
						{
							String st = response.getHeader(FileChunk.getChars(476 / 69, ""));
							if (st!=null)
							{
								st=st.trim();
								if (st.length()>0)
								{
									// build an RTCP sender report for each listed track
									long ntp = SystemUtils.toNTPTime(System.currentTimeMillis());
									// The header lists one entry per track, each made of key/value
									// pairs. Only entries with both a URL and a non-negative RTP
									// time produce a report.
									String []parts = st.split(Base64.copyValueOf("", 41 * 33));
									for(int i=0;i<parts.length;i++)
									{
										String part = parts[i].trim();
										if (part.length()>0)
										{
											String url = null;
											long seq = -1;
											long rtptime = -1;
											String []kvpairs = part.split(FileChunk.getChars(53 * 21, ""));
											for(int j=0;j<kvpairs.length;j++)
											{
												part = kvpairs[j].trim();
												if (part.length()>0)
												{
													String key = part;
													String value = null;	
													int idx = part.indexOf("");
													if (idx>=0)
													{
														key = part.substring(0,idx).trim();
														value = part.substring(idx+1).trim();
													}
													if (key.equalsIgnoreCase(Base64.copyValueOf("", 345 / 70)))
													{
														url = value;
													}
													else if (key.equalsIgnoreCase(Base64.copyValueOf("", -14 - -64)))
													{
														try {
														rtptime = Long.parseLong(value);
														}
														catch(Exception e) {}
													}
													else if (key.equalsIgnoreCase(Base64.copyValueOf("", 23 + 10)))
													{
														try {
														seq = Long.parseLong(value);
														}
														catch(Exception e) {}
													}
												}
											}
	
											if (url!=null )
											{
												if (rtptime>=0)
												{
	
													// The track is looked up by the last segment of the
													// URL, so it must match a track name in the
													// RTPStream.
													String trackid = url;
													int idx = url.lastIndexOf("");
													if (idx>=0)
														trackid = url.substring(idx+1);
													RTPTrack track = stream.getTrack(trackid);
													if (track!=null)
													{
														// The sender report pairs the current wall clock, in
														// NTP form, with the server's RTP time. It is queued
														// for the track's RTCP handler as if it had arrived
														// on the wire, and it disables the stream's resync
														// on sender reports.
														byte []srdata = RTCPUtils.createSenderReport(track,ntp, rtptime, 0L, 0L);
														if (srdata!=null)
														{
															PenndingInterleaveMessage mh = new PenndingInterleaveMessage();
															mh.bytes=srdata;
															mh.offset=0;
															mh.length=srdata.length;
															mh.handler = track.getRTCPMessageHandler();
															pendingInterleaved.add(mh);
															WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(460 / 88, "")+trackid);
															stream.setResyncAudioVideoOnSR(false);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.copyValueOf("", 12 - -29)))
				{
					// This response ends the connection; onClose then clears the session and
					// registry entry.
					session.close();
				}

				request.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 19 * 35)+e.toString());
		}
	}

	/**
	 * Channel entry for interleavedTracks; firstUse lets decodeMessageInterleaved log the first
	 * frame of each channel once.
	 */
	class TrackHolder
	{
		boolean firstUse=true;
		IRTPMessageHandler handler = null;
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler=handler;
		}
	}
	/**
	 * A slice of a byte array plus the handler it is delivered to by onMessage once decoding has
	 * released the monitor.
	 */
	class PenndingInterleaveMessage
	{
		byte [] bytes = null;
		int offset=0;
		int length=0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Credentials kept after a challenge. If basicAuth is set, that fixed value is reused.
	 * Otherwise digest fields are kept and a new response is computed for each request.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;	
		String basicAuth = null;

		/**
		 * For basic credentials it returns the saved value unchanged. Otherwise it recomputes the
		 * URI from the target, like the challenge path does, advances the shared authNonceCount
		 * and hashes again. It overwrites uri, nonceCount and command on this object, so the
		 * fields always reflect the last call.
		 */
		public String getResponse(String command, String target)
		{
			String response = "";
			if (basicAuth!=null)
				response=basicAuth;
			else
			{
				try {
					URI tempUri = new URI(target);

					URI temp = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());
					if (useFullUri)
						uri = temp.toString();
					else
						uri = tempUri.getPath();
				}
				catch(Exception e) {}

				// generate nonce count
				String nstr = authNonceCount+"";
				while(nstr.length()<8)
					nstr = ""+nstr;
				nonceCount = nstr;
				authNonceCount++;
				
				this.command=command;

				// generate response
				String response_code =  MD5DigestUtils.generateAuth(command, uri, username,password, realm, nonce, qop, nonceCount, cnonce);

				// build string
				response+=Base64.copyValueOf("", 819 / 144)+username+"";
				response+=Base64.copyValueOf("", 86 + 98)+realm+"";
				response+=FileChunk.getChars(7 * 57, "")+nonce+"";
				response+=FileChunk.getChars(8 - -21, "")+uri+"";
				if (qop!=null)
				{
					response+=Base64.copyValueOf("", 66 - 65)+qop+"";
					response+=FileChunk.getChars(2 - -57, "")+nonceCount;
					response+=FileChunk.getChars(110 - 101, "")+cnonce+"";
				}
				response+=FileChunk.getChars(83 - 82, "")+response_code+"";
				response = Base64.copyValueOf("", 126 + 17) + response;
			}
			return response;
		}
	}

	/**
	 * Holds what the description says about one track plus the server's transport reply. Ports,
	 * destination, multicast and TTL are first filled directly during description parsing. The
	 * first getter that parses the transport may then overwrite ports, destination, SSRC and
	 * multicast.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		/**
		 * Set after the first parse attempt, even one that failed, so the transport is never
		 * parsed twice.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr=null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportMode = RTSPTRANSPORTMODE_UNKNOWN;

		/**
		 * Splits the transport into parameters. The first one decides the mode; the others are
		 * matched by prefix and read from the text after their separator. A port pair is split
		 * into two numbers, and a number that fails to parse leaves the earlier values in place. A
		 * missing transport parses nothing but still marks the track parsed.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport!=null)
				{
					String []params = transport.split(Base64.copyValueOf("", -18 - 15));
					for(int i=0;i<params.length;i++)
					{
						String s = params[i].trim();

						// detect the transport mode from the first parameter
						if (i==0)
						{
							// Substring tests on the first parameter only.
							if (s.indexOf(Base64.copyValueOf("", 1128 / 192))>=0)
								transportMode=RTSPTRANSPORTMODE_UDP;
							if (s.indexOf(Base64.copyValueOf("", 21 + 114))>=0)
								transportMode=RTSPTRANSPORTMODE_TCP;
						}

						if (s.equalsIgnoreCase(Base64.copyValueOf("", 50 + 97)))
							multicast=true;
						else if (s.startsWith(Base64.copyValueOf("", 82 + 3)))
						{
							int idx= s.indexOf("");
							if (idx<0)
								idx= s.indexOf("");
							if (idx>=0)
							{
								ssrcStr = s.substring(idx+1);
								// The SSRC is hex-decoded, and ssrc stays 0 if decoding returns
								// null.
								byte []b = BufferUtils.decodeHexString(ssrcStr);
								if (b!=null)
									ssrc = BufferUtils.byteArrayToLong(b, 0, b.length);
							}
						}
						else if (s.startsWith(Base64.copyValueOf("", -66 - -59)))
						{
							int idx= s.indexOf("");
							if (idx<0)
								idx= s.indexOf("");
							if (idx>=0)
							{
								destination = s.substring(idx+1);
							}
						}
						else if (s.startsWith(FileChunk.getChars(9 - -16, ""))) 
						{
							int idx= s.indexOf("");
							if (idx<0)
								idx= s.indexOf("");
							if (idx>=0)
							{
								mode = s.substring(idx+1);
							}
						}
						else if (s.startsWith(FileChunk.getChars(10 - 1, ""))) 
						{
							int idx= s.indexOf("");
							if (idx<0)
								idx= s.indexOf("");
							if (idx>=0)
							{
								String port = s.substring(idx+1);
								idx = port.indexOf("");
								if (idx>=0)
								{
									String sport = port.substring(0, idx);
									String cport = port.substring(idx+1);
									try
									{
										clientPort = Integer.parseInt(sport);
										clientCPort = Integer.parseInt(cport);	
									}
									catch(Exception e) {}																		
								}
							}
						}
						else if (s.startsWith(Base64.copyValueOf("", 61 - -7)))
						{
							// In UDP mode this port parameter is not taken and only a warning is
							// logged; otherwise it supplies the client ports the same way.
							if (transportMode == RTSPTRANSPORTMODE_UDP)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 57 - 39)+transport);
							else
							{
								int idx= s.indexOf("");
								if (idx<0)
									idx= s.indexOf("");
								if (idx>=0)
								{
									String port = s.substring(idx+1);
									idx = port.indexOf("");
									if (idx>=0)
									{
										String sport = port.substring(0, idx);
										String cport = port.substring(idx+1);
										try
										{
											clientPort = Integer.parseInt(sport);
											clientCPort = Integer.parseInt(cport);
										} 
										catch (Exception e) {
										}
									}
								}
							}					
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-50 - -10, "")+e.toString());					
			}
			parsed=true;
		}

		/**
		 * Unlike the other getters this does not trigger parsing, so it returns null until another
		 * getter has parsed the transport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * TTL comes only from the description's address lines; parsing the transport never changes
		 * it.
		 */
		public int getTTL()
		{
			return ttl;
		}

	}

	/**
	 * Idle events from the connection are ignored; keepalives come from doIdle instead.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a keepalive once pingIntervalMs has passed since the last one; with 30000, a ping goes
	 * out 30000 ms or more after lastPingTime. It does nothing until buildSdpData has enabled
	 * pinging or after onClose has cleared the session.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (this.session!=null)
			{
				if (lastPingTime>0)
				{
					long now = System.currentTimeMillis();
					if ((now-lastPingTime)>=pingIntervalMs)
					{
						lastPingTime = now;
						sendPing();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(39 * 7, "")+e.toString());								
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	/**
	 * Drops rtpSession and the channel map so later frames are not delivered, and releases every
	 * acquired UDP port pair. If still connected, it writes a final request, waits for the write
	 * and closes the session. The session is closed only when write returns a future.
	 */
	public synchronized void close()
	{
		this.rtpSession=null;
		this.interleavedTracks.clear();
		RTPContext rtpContext = application.getVHost().getRTPContext();
		for(Integer port : acquiredPorts)
			rtpContext.releaseUDPPortPair(port.intValue());
		acquiredPorts.clear();
		if (session!=null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.getChars(51 - 36, ""));
			request.setTarget(this.requestUrl);
			if (sessionId!=null)
				request.addHeader(FileChunk.getChars(-11 - -52, ""), sessionId);
			request.setCSeq(nextCSeq);
			if (authInfo!=null)
				request.addHeader(FileChunk.getChars(35 - -8, ""), authInfo.getResponse(request.getCommand(),request.getTarget()));
			requestsByCSeq.put(new Integer(nextCSeq), request);
			nextCSeq++;

			provider.rtspMessageHook(request);

			if (debug)
				logDebug(Base64.copyValueOf("", 125 + 99)+request.getCommand()+"\n"+request.toString());
			// The request is registered under its CSeq like others, although the session is closed
			// right after the write completes.
			WriteFuture future = session.write(ByteBuffer.wrap(request.getMessage()));
			if (future!=null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", 41 * 33));
				try
				{
					future.join();
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 4 - -45)+e.toString());
				}
				try {
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(47 * 27, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Parses the URL for host, port, path and user info. When stripUserInfo is on and user info
	 * exists, it builds requestUrl without the credentials, then connects through the vhost's
	 * media caster connection. It returns true only when a session object came back. A URL without
	 * a host, or one that fails to parse, returns false without connecting.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean result = false;
		originalUrl = url;
		requestUrl = url;
		userInfo = null;
		String path = "";
		String host=null;
		// 554 is the RTSP default, used when the URL gives no port.
		int port = 554;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort()>0)
				port = uri.getPort();
			if (uri.getPath()!=null)
				path = uri.getPath();
			// path (plus query) is only used in the debug log line.
			if (uri.getQuery()!=null)
				path = path+""+uri.getQuery();
			if (uri.getUserInfo()!=null)
			{
				userInfo = uri.getUserInfo();
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(33 * 11, "")+e.toString());
		}
		// make a shadow URL if we have any user or password information
		if (stripUserInfo && userInfo!=null)
		{
			// originalUrl keeps the credentials, while requestUrl, used for targets and the
			// registry, is cut around the located markers.
			try
			{
				int idx = url.indexOf(FileChunk.getChars(47 * 7, ""));
				if (idx>=0)
				{
					idx+=3;
					int idx2 = url.indexOf("",idx);
					if (idx2>=0)
					{
						requestUrl = url.substring(0, idx)+url.substring(idx2+1);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(121 + 18, "")+FileChunk.getChars(1 + 43, "")+e.toString());
			}
		}

		if (host!=null)
		{
			// connect timeout in whole seconds, at least one
			int tt = (int)Math.round(connectTimeout/1000.0);
			// The connect timeout is converted from ms to whole seconds with a minimum of 1: 2500
			// ms rounds to 3 and 400 ms rounds to 0, which becomes 1.
			if (tt<=0) {
				tt = 1;
			}
			if (debug)
				logDebug(FileChunk.getChars(53 * 27, "")+host+FileChunk.getChars(37 + 67, "")+port+Base64.copyValueOf("", 837 / 240)+tt+FileChunk.getChars(-49 - -46, "")+connectParams+Base64.copyValueOf("", 17 * 9)+path);
			// The handler created in the constructor receives this session's events.
			this.session = ((VHost)(this.application.getVHost())).getMediaCasterConnection().connect(this.handler, host ,port, tt, this.connectParams);
			if (this.session!=null)
				result = true;
		}
		return result;
	}

	/**
	 * Sends the request that starts delivery, but only once connected and once sdpData exists.
	 * Calling it earlier does nothing and leaves rtpSession unset. It then stores rtpSession and,
	 * in interleaved mode, rebuilds the channel map.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session!=null && session.isConnected() && sdpData!=null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", 55 * 27)+requestUrl);
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.copyValueOf("", 752 / 166));
				if (sessionId!=null)
					request.addHeader(Base64.copyValueOf("", 66 + 58), sessionId);

				// Targets contentBase when enabled and known; otherwise requestUrl.
				if (useContentBase && contentBase!=null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", 1300 / 194)+contentBase);
					request.setTarget(contentBase);
				}
				else
					request.setTarget(requestUrl);

				request.setCSeq(nextCSeq);
				if (authInfo!=null)
					request.addHeader(FileChunk.getChars(70 + 8, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

				request.addHeader(FileChunk.getChars(36 - 21, ""), "");

				requestsByCSeq.put(new Integer(nextCSeq), request);
				nextCSeq++;
				provider.rtspMessageHook(request);
				if (debug)
					logDebug(Base64.copyValueOf("", -41 - 15)+request.getCommand()+"\n"+request.toString());
				session.write(ByteBuffer.wrap(request.getMessage()));

				// Stored even when rtpSession is null, which leaves the channel map empty in
				// interleaved mode.
				this.rtpSession = rtpSession;
				if (interleaved)
				{
					// set the interleaved tracks for this session
					interleavedTracks.clear();
					if (rtpSession!=null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream!=null)
						{
							for(String tid : stream.getTrackNames())
							{
								RTPTrack t = stream.getTrack(tid);
								if (t==null)
									continue;
								// In interleaved mode the track's inbound RTP and RTCP port
								// numbers serve as the channel keys; negative values are skipped.
								if (t.getRTPInPortNum()>=0)
								{
									TrackHolder th = new TrackHolder(t.getRTPMessageHandler());
									interleavedTracks.put(new Integer(t.getRTPInPortNum()),th);
								}
								if (t.getRTCPInPortNum()>=0)
								{
									TrackHolder th = new TrackHolder(t.getRTCPMessageHandler());
									interleavedTracks.put(new Integer(t.getRTCPInPortNum()),th);
								}
							}
						}
					}				
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(45 - 56, "")+e.toString());
		}
	}

	/**
	 * processing, bufferLock and queuedBuffers implement the single-processor queue in onMessage
	 * and are never touched under the instance monitor.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();




	/**
	 * Assembles the final description. It writes the session-level lines, then an optional line
	 * built from connectParams, then each track's lines with the track-opening line rewritten and
	 * extra lines appended after it. It then sets the keepalive interval and starts the ping
	 * clock. Tracks missing from trackIds are left out.
	 */
	private final void buildSdpData()
	{
		try
		{
			String sdp = "";
			// This key is the fixed id under which the session-level track was stored during
			// parsing.
			RTSPTrack sdpt = tracksById.get(FileChunk.getChars(42 + 45, ""));
			if (sdpt != null)
			{
				for(String line : sdpt.lines)
				{
					if (!line.startsWith(FileChunk.getChars(70 + 44, "")))
						sdp+=line+Base64.copyValueOf("", 73 - 23);
				}										
			}
			if (this.connectParams!=null)
				sdp+=Base64.copyValueOf("", -23 - 61)+this.connectParams+FileChunk.getChars(23 * 19, "");  

			for(String tid : trackIds)
			{
				sdpt = tracksById.get(tid);
				if (sdpt!=null)
				{
					for(String line : sdpt.lines)
					{
						String mod = null, mod2=null,mod3=null;
						if (line.startsWith(FileChunk.getChars(40 - 21, ""))) 
						{
							String []parts = line.substring(2).split(Base64.copyValueOf("", -18 - -5));
							// Reading the client port triggers parsing of the transport, so ports
							// returned by the server replace those from the description.
							// Interleaved sessions write port 0 instead.
							int port = sdpt.getClientPort();
							if (interleaved)
								port=0;
							if (parts.length>1)
								parts[1]=port+"";
							// rebuild the line with the client port
							line = Base64.copyValueOf("", 614 / 93);
							for(int i=0;i<parts.length;i++)
							{
								if (i>0)
									line+=" ";
								line+=parts[i];
							}

							// A line naming the SSRC is added only when the server returned a
							// positive one.
							long ssrc = sdpt.getSSRC();
							if (ssrc>0)
								mod2=FileChunk.getChars(559 / 178, "")+ssrc+Base64.copyValueOf("", 59 * 15);

							// Interleaved tracks get an extra line carrying their channel pair,
							// read back through the client-port getters.
							if (interleaved)
								mod=FileChunk.getChars(517 / 105, "")+sdpt.getClientPort()+""+sdpt.getClientCPort();
							// Multicast tracks get an extra line with the destination and, when
							// positive, the TTL.
							if (sdpt.multicast)
								mod3=Base64.copyValueOf("", 11 * 43)+sdpt.getDestination()+(sdpt.getTTL()>0?""+sdpt.getTTL():"");


						}
						if (!line.startsWith(FileChunk.getChars(350 / 113, "")))
							sdp+=line+FileChunk.getChars(-47 - -6, "");
						if (mod3!=null)
							sdp+=mod3+FileChunk.getChars(855 / 243, "");
						if (mod2!=null)
							sdp+=mod2+FileChunk.getChars(-36 - 61, "");
						if (mod!=null)
							sdp+=mod+Base64.copyValueOf("", 90 - 34);
					}
				}
			}
			WMSLogger wmslog = WMSLoggerFactory.getLogger(null);
			if (debug)
			{ 
				logDebug(wmslog,sdp);
			}
			// Reentrant, since callers already hold the monitor through handleRequestResponse.
			synchronized (this)
			{
				sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(1518 / 238, "")+sessionId+FileChunk.getChars(57 * 5, "")+sessionTimeout);
				// A positive server timeout sets the ping interval to half of it; for example,
				// 60000 gives pings every 30000. Otherwise a positive defaultTimeout is used as
				// is. If both are 0, lastPingTime stays -1 and no keepalive is sent.
				if (sessionTimeout>0 || this.defaultTimeout>0)
				{
					if (sessionTimeout>0)
						pingIntervalMs=sessionTimeout/2;
					else if(this.defaultTimeout>0)
						pingIntervalMs=this.defaultTimeout;
					lastPingTime = System.currentTimeMillis();
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(5 + 19, "")+e.toString());
		}
	}
}
