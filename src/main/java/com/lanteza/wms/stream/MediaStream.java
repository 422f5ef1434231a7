/*
 * Provides the shared base for a media stream. It holds the stream's identity, its play and
 * publish flags, per-type packet sizes and timecodes, and it builds the status and control replies
 * sent to the stream's client. Each send method assembles AMF objects into ResponseFunction
 * messages. When no OutputStream is given they are queued on the client's response list; otherwise
 * they are written at once, and only directly written bytes are counted. Direct messages are
 * serialized and queued under a lock, then replayed through the data-packet hooks by
 * processSendDirectMessages, while send broadcasts through the parent MediaStreamMap. The
 * listener, transcoder and DVR registries each guard their state with their own lock, and
 * subclasses supply publish, trim and the empty hooks.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base: subclasses must implement publish and trim, and may override the empty hooks such
 * as reset, startDataPacket and packetComplete to act on the state kept here.
 */
public abstract class MediaStream implements IMediaStream
{
	/**
	 * Pending direct message: the fully serialized call bytes plus the encoding version, which
	 * processSendDirectMessages turns into data type 15 when above zero and 18 otherwise.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;

		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}

	public static final String BASE_STREAM_EXT = "";

	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";

	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Mode values accepted by sendControlBytes; any other mode sends nothing and returns 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";
	/**
	 * Stream number on the client's connection; it is stamped onto every reply through setSrc and
	 * is part of getUniqueStreamIdStr.
	 */
	protected int src = 0;

	protected String name = STREAM_DEFAULTNAME;
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;

	/**
	 * Declared byte lengths of the packet currently being assembled for each media type;
	 * audioBytes, videoBytes and dataBytes count how much of it has arrived so far.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Running timecodes per media type; the two-argument setters either replace them or add a
	 * delta to them.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;

	protected long baseTC = 0;

	/**
	 * processSendDirectMessages switches this between 15 and 18 for each queued message before
	 * starting its data packet.
	 */
	protected int dataType = 18; // message type

	/**
	 * Owning stream map; init sets it, and naming, shutdown, broadcasting, file mapping, cache
	 * names and context strings all reach the application instance through it.
	 */
	protected MediaStreamMap parent = null;

	protected IClient client = null;
	protected INetConnection netConnection = null;

	/**
	 * isPlay decides whether setName and shutdown register and release the name in the parent map;
	 * only streams with isPlay false do so.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	/**
	 * Play window stored by setName; the one- and two-argument setName overloads pass -2 for the
	 * start and -1 for the length.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1;
	protected String ext = Base64.copyValueOf("", 39 * 53);
	protected int playTransition = 0;
	protected boolean isPlaying = true;

	protected boolean isOpen = false;

	/**
	 * Kept here and pushed to the player by setBufferTime; setPlayer does not forward it, so a
	 * player attached later gets it only on the next setBufferTime call.
	 */
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;

	/**
	 * Per-stream property set filled by init; getProperties hands out this same object, so changes
	 * made through it affect the stream.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = FileChunk.getChars(1005 / 159, "");

	/**
	 * When non-null, createFastPlayObj adds multiplier, start timecode and direction to the status
	 * replies; clearFastPlaySettings sets it back to null.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Maps a callback name to its IMediaStreamCallback; a plain HashMap with no lock, holding one
	 * callback per name, so registering again under a name replaces the earlier one.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Listeners of the three notify interfaces share this one list; every access locks on the list
	 * itself, and notifications iterate over a copy.
	 */
	protected List actionListeners = new ArrayList();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes received so far for the current audio, video and data packet; each drops back to 0
	 * when it exactly reaches the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = ""; // a=1&b=2

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;

	protected RTPStream rtpStream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Queue of direct messages guarded by sendDirectLock; null means nothing is pending, it is
	 * created on the first add and set back to null each time it is drained.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	protected Object transcoderLock = new Object();
	/**
	 * Transcoder and DVR registries, each created lazily and touched only while holding its own
	 * lock object.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Hook run as the last step of close; empty here, so subclasses can clear their own state
	 * after the player has been closed.
	 */
	protected void reset()
	{
	}

	/**
	 * Copies the given properties into this stream's own WMSProperties, then copies the
	 * application instance's stream properties into the same object, so both sets are present
	 * before isAppend is read. The isAppend lookup uses the current value as its default, so an
	 * absent property leaves it false. parent must be non-null, because getAppInstance is called
	 * on it without a check.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;

		WMSProperties.cloneProperties(properties, this.properties);
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		}

		// update properties from stream properties
		isAppend = this.properties.getPropertyBoolean(FileChunk.getChars(11 + 59, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and forwards it to the player when one is attached; with no player only
	 * the field changes.
	 */
	public void setBufferTime(int bufferTime)
	{
		int prevBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Packet-start hooks with no behaviour here; processSendDirectMessages calls startDataPacket
	 * before handing each queued message to addDataData, so a subclass override sees every direct
	 * message as its own packet.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Delegates to the seven-argument setName with no source path, start -2, length -1 and
	 * transition 1, taking the extension from a fixed value.
	 */
	public void setName(String name)
	{
		setName(name, null, Base64.copyValueOf("", 40 - -9), "", -2, -1, 1);
	}

	/**
	 * Same defaults as setName(name), except that sourceName is passed in the ext position of the
	 * seven-argument setName.
	 */
	public void setName(String name, String sourceName)
	{
		setName(name, null, sourceName, "", -2, -1, 1);
	}

	/**
	 * Changes only the name field: unlike setName it neither registers the name in the parent map
	 * nor tells the player.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwarded to the player unchanged; with no player attached the call does nothing and no
	 * field of this stream is updated. stopName below follows the same rule.
	 */
	public void switchName(String src, String queryStr, String ext, String srcPath, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(src, queryStr, ext, srcPath, playStart, playLen, playTransition);
	}

	public void stopName(String src, String queryStr, String ext, String dst, double length, double offset, int transition)
	{
		if (player != null)
			player.stopName(src, queryStr, ext, dst, length, offset, transition);
	}

	/**
	 * For a stream with isPlay false the name is first registered in the parent map, which must
	 * therefore be set. Then the name, extension, play window, transition and query string are
	 * stored, and finally the player, if attached, receives the same arguments. Calling
	 * setPlay(true) beforehand keeps the name out of the map.
	 */
	public void setName(String name, String srcPath, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
		{
			parent.setStreamName(this, name);
		}

		this.name = name;
		this.ext = ext;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;

		if (player != null)
			player.setName(name, srcPath, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Tears down in order: removes this stream from the application instance's play streams when
	 * parent and instance exist, shuts down and drops the player, then, for a non-play stream,
	 * releases the name registered by setName. That last step uses parent without a check, so a
	 * non-play stream needs its parent set.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	/**
	 * With replaceTimestamp false the argument is a delta: audioTC 1000 and an argument of 40 give
	 * 1040; with true the timecode simply becomes 40.
	 */
	public void setAudioTC(long audioTC, boolean replaceTimestamp)
	{
		if (replaceTimestamp)
			this.audioTC = audioTC;
		else
			this.audioTC += audioTC;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	/**
	 * Same replace-or-add rule as setAudioTC; processSendDirectMessages always calls it in replace
	 * mode.
	 */
	public void setDataTC(long dataTC, boolean replaceTimestamp)
	{
		if (replaceTimestamp)
			this.dataTC = dataTC;
		else
			this.dataTC += dataTC;
	}

	public void setDataTC(long dataTC)
	{
		this.dataTC = dataTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	/**
	 * Same replace-or-add rule as setAudioTC, applied to the video timecode.
	 */
	public void setVideoTC(long videoTC, boolean replaceTimestamp)
	{
		if (replaceTimestamp)
			this.videoTC = videoTC;
		else
			this.videoTC += videoTC;
	}

	public void setVideoTC(long videoTC)
	{
		this.videoTC = videoTC;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	/**
	 * Does no work and always reports true in this class.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached, otherwise the client's own id.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message whose body has four entries: two fixed values, a text that embeds
	 * streamName, and the client id as a number. A null outputStream queues it on the client's
	 * response list and returns 0. Otherwise it is written at once in chunks of the client's send
	 * chunk size, and its byte count is returned. getClient() must return a client either way, and
	 * the direct path needs the Client implementation.
	 */
	public int sendPlayReset(OutputStream outputStream, String streamName)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(792 / 254, ""), 0);
		respFunc.setSrc(src);

		AMFDataObj nsResetObj = new AMFDataObj();
		nsResetObj.put(FileChunk.getChars(5 * 7, ""), new AMFDataItem(Base64.copyValueOf("", 23 - -31)));
		nsResetObj.put(Base64.copyValueOf("", 5 + 32), new AMFDataItem(FileChunk.getChars(1017 / 220, "")));
		nsResetObj.put(FileChunk.getChars(30 - -61, ""), new AMFDataItem(FileChunk.getChars(45 * 19, "") + streamName + ""));
		nsResetObj.put(FileChunk.getChars(583 / 100, ""), new AMFDataItem(clientId));
		respFunc.addBody(nsResetObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		return length;
	}

	/**
	 * Returns a new byte array on every call.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		int cmd = isStart ? 32 : 31;

		byte ctrl[] = new byte[] {};
		return ctrl;
	}

	/**
	 * Picks the byte sequence for the given mode. A mode other than the four constants leaves
	 * bytes null, so nothing is sent and 0 is returned. On the queue path a missing client is
	 * skipped quietly, whereas the send methods that call this one need a client anyway.
	 */
	public int sendControlBytes(int mode, OutputStream outputStream)
	{
		int length = 0;
		byte[] bytes = null;

		switch (mode)
		{
			case SEND_CONTROL0:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL1:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL3:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL4:
				bytes = new byte[] {};
				break;
		}

		// Each control sequence travels in its own ResponseFunction built from the client, not
		// from this stream's AMF data object, so it needs no stream body.
		if (bytes != null)
		{
			ResponseFunction respFunc = new ResponseFunction(getClient());
			respFunc.addBytes(bytes);

			if (outputStream == null)
			{
				IClient tClient = getClient();
				if (tClient != null)
					tClient.getRespFunctions().add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Follows the same queue-or-write rule as sendPlayReset, with no control bytes sent first. The
	 * body has five entries: two fixed values, a text wrapping streamName between fixed pieces,
	 * the client id, and streamName on its own.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String streamName)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(1362 / 224, ""), 0);
		respFunc.setSrc(src);

		AMFDataObj nsNotFoundObj = new AMFDataObj();
		nsNotFoundObj.put(Base64.copyValueOf("", -42 - 62), new AMFDataItem(FileChunk.getChars(-27 - -10, "")));
		nsNotFoundObj.put(Base64.copyValueOf("", 177 / 39), new AMFDataItem(Base64.copyValueOf("", 725 / 174)));
		nsNotFoundObj.put(Base64.copyValueOf("", -19 - -48), new AMFDataItem(Base64.copyValueOf("", 61 * 5) + streamName + Base64.copyValueOf("", 117 - 70)));
		nsNotFoundObj.put(Base64.copyValueOf("", 57 * 7), new AMFDataItem(clientId));
		nsNotFoundObj.put(FileChunk.getChars(72 + 29, ""), new AMFDataItem(streamName));
		respFunc.addBody(nsNotFoundObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return length;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends the SEND_CONTROL1 bytes first and the stop status second, so a reader of the stream
	 * sees them in that order. A negative timecode leaves the message timecode unset, and the same
	 * timecode >= 0 test is passed as the boolean to write. The result adds the control bytes and
	 * the message, counting only bytes written directly.
	 */
	public int sendPlayStop(OutputStream outputStream, long timecode, String streamName)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(63 * 3, ""), 0);
		respFunc.setSrc(src);
		if (timecode >= 0)
			respFunc.setTimecode(timecode);

		AMFDataObj nsStopObj = new AMFDataObj();
		nsStopObj.put(Base64.copyValueOf("", 9 * 19), new AMFDataItem(Base64.copyValueOf("", 36 + 25)));
		nsStopObj.put(FileChunk.getChars(607 / 117, ""), new AMFDataItem(Base64.copyValueOf("", 57 + 80)));
		nsStopObj.put(FileChunk.getChars(116 + 125, ""), new AMFDataItem(FileChunk.getChars(288 / 63, "") + streamName + ""));
		nsStopObj.put(Base64.copyValueOf("", 49 * 3), new AMFDataItem(clientId));
		nsStopObj.put(Base64.copyValueOf("", 122 + 77), new AMFDataItem(""));
		nsStopObj.put(Base64.copyValueOf("", 47 * 59), new AMFDataItem(streamName));
		respFunc.addBody(nsStopObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, timecode >= 0, ((Client) client).getSendChunkSize());
		}

		return length;
	}

	/**
	 * Builds the status object shared by the play, seek and unpause replies: two fixed values, a
	 * text embedding streamName, and the client id, which requires a client. A boolean entry
	 * always records whether fastPlaySettings is set. Only when it is set are the multiplier,
	 * start timecode and direction added.
	 */
	private final AMFDataObj createFastPlayObj(String streamName)
	{
		AMFDataObj fastPlayObj = new AMFDataObj();
		double clientId = getClient().getClientId();

		fastPlayObj.put(FileChunk.getChars(-74 + 78, ""), new AMFDataItem(FileChunk.getChars(461 / 153, "")));
		fastPlayObj.put(FileChunk.getChars(9 * 19, ""), new AMFDataItem(FileChunk.getChars(37 - 51, "")));
		fastPlayObj.put(FileChunk.getChars(39 * 25, ""), new AMFDataItem(Base64.copyValueOf("", 13 * 5) + streamName + ""));
		fastPlayObj.put(FileChunk.getChars(7 * 39, ""), new AMFDataItem(clientId));

		boolean isFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode is the setting's start plus its offset: a start of 5000 with an
		// offset of 250 gives 5250.
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		fastPlayObj.put(Base64.copyValueOf("", 1357 / 240), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			fastPlayObj.put(FileChunk.getChars(10 + 42, ""), new AMFDataItem(multiplier));
			fastPlayObj.put(Base64.copyValueOf("", 743 / 192), new AMFDataItem(startTC));
			fastPlayObj.put(Base64.copyValueOf("", 41 + 61), new AMFDataItem(direction));
		}

		return fastPlayObj;
	}

	public int sendPlaySeek(long seekTime, long timecode, String streamName)
	{
		return sendPlaySeek(null, seekTime, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outputStream, long seekTime, long timecode, String streamName)
	{
		return sendPlaySeek(outputStream, seekTime, timecode, streamName, null);
	}

	/**
	 * Writes or queues control bytes 1, 4 and 0 in that order. Next come either the status entries
	 * of statusList or a single seek notification, then the fast-play status from
	 * createFastPlayObj, and last the play-status reply when createPlayStatusResponse returns one.
	 */
	public int sendPlaySeek(OutputStream outputStream, long seekTime, long timecode, String streamName, List<Integer> statusList)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL1, outputStream);
		length += sendControlBytes(SEND_CONTROL4, outputStream);
		length += sendControlBytes(SEND_CONTROL0, outputStream);

		// A non-null statusList replaces the seek notification; seekTime is passed in the fileSize
		// position, so a status code 1 embeds the seek time in its text.
		if (statusList != null)
		{
			sendSeekStatusList(statusList, outputStream, timecode, seekTime);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.copyValueOf("", 7 - 14), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			AMFDataObj nsSeekObj = new AMFDataObj();
			nsSeekObj.put(FileChunk.getChars(37 - -56, ""), new AMFDataItem(Base64.copyValueOf("", 44 - -32)));
			nsSeekObj.put(FileChunk.getChars(83 - 2, ""), new AMFDataItem(Base64.copyValueOf("", 96 + 88)));
			// The description text is assembled from fixed pieces around seekTime and src; for
			// seekTime 4000 and src 1, the text carries 4000 followed later by 1.
			nsSeekObj.put(FileChunk.getChars(-21 - -28, ""), new AMFDataItem(Base64.copyValueOf("", 122 + 50) + seekTime + FileChunk.getChars(933 / 215, "") + src + Base64.copyValueOf("", 70 - 51)));
			nsSeekObj.put(FileChunk.getChars(27 * 31, ""), new AMFDataItem(streamName));
			nsSeekObj.put(Base64.copyValueOf("", 522 / 121), new AMFDataItem(clientId));
			respFunc.addBody(nsSeekObj);

			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
			}
		}

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(44 + 90, ""), 0);
		respFunc.setSrc(src);
		respFunc.addBody(createFastPlayObj(streamName));
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Queues instead of writing, with doSeek and doPlay both false, so SEND_CONTROL4 and then
	 * SEND_CONTROL0 precede the start status. sendPlaySwitch(streamName, timecode) takes exactly
	 * the same path.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outputStream, String streamName, boolean doSeek, long timecode)
	{
		return sendPlayStart(outputStream, streamName, doSeek, timecode, null);
	}

	public int sendPlayStart(OutputStream outputStream, String streamName, boolean doSeek, long timecode)
	{
		return sendPlayStart(outputStream, streamName, doSeek, timecode, null);
	}

	/**
	 * Passes doPlay false, so SEND_CONTROL4 is always part of what this overload sends.
	 */
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean doSeek, long timecode, List<Integer> statusList)
	{
		return sendPlayStart(outputStream, streamName, doSeek, false, timecode, statusList);
	}

	/**
	 * Chooses control bytes from two flags in a fixed order: CONTROL1 when doSeek, CONTROL4 unless
	 * doPlay, CONTROL0 unless doSeek. For example, doSeek false with doPlay false sends 4 then 0,
	 * doSeek true with doPlay true sends only 1, and doSeek true with doPlay false sends 1 then 4.
	 * Status entries from statusList follow, then the fast-play status and the play-status reply.
	 */
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean doSeek, boolean doPlay, long timecode, List<Integer> statusList)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		if (doSeek)
			length += sendControlBytes(SEND_CONTROL1, outputStream);
		if (!doPlay)
			length += sendControlBytes(SEND_CONTROL4, outputStream);
		if (!doSeek)
			length += sendControlBytes(SEND_CONTROL0, outputStream);

		if (statusList != null)
			sendSeekStatusList(statusList, outputStream, timecode, timecode);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(925 / 191, ""), 0);
		respFunc.setSrc(src);
		respFunc.addBody(createFastPlayObj(streamName));
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Returns null when the client's isFlashVersion90115 check is false, and every caller then
	 * skips the reply. Otherwise it builds a type 18 play-status message. Its two body items are
	 * the audio and video sample access flags that getAccess computes for this stream's current
	 * name.
	 */
	private final ResponseFunction createPlayStatusResponse()
	{
		boolean useRespFunc = true;
		if (client != null)
			useRespFunc = client.isFlashVersion90115();

		ResponseFunction respFunc = null;
		if (useRespFunc)
		{
			boolean[] access = getAccess(client, name);

			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(Base64.copyValueOf("", 55 + 50));
			respFunc.setSrc(src);
			respFunc.setType(18);
			respFunc.addBody(new AMFDataItem(access[2]));
			respFunc.addBody(new AMFDataItem(access[3]));
		}
		return respFunc;
	}

	/**
	 * Sends SEND_CONTROL0 first, then a start notification stamped with timecode. Next comes a
	 * status built from createFastPlayObj with fileSize added, stamped with the same timecode, and
	 * last the play-status reply. Both stamped messages pass true as the boolean to write.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String streamName, long timecode, long fileSize)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL0, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(25 + 87, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		AMFDataObj nsSeekObj = new AMFDataObj();
		nsSeekObj.put(FileChunk.getChars(-29 - -2, ""), new AMFDataItem(FileChunk.getChars(125 - 109, "")));
		nsSeekObj.put(Base64.copyValueOf("", 545 / 161), new AMFDataItem(Base64.copyValueOf("", 53 - -63)));
		nsSeekObj.put(Base64.copyValueOf("", -37 - -38), new AMFDataItem(FileChunk.getChars(720 / 139, "") + streamName + ""));
		nsSeekObj.put(FileChunk.getChars(13 + 42, ""), new AMFDataItem(clientId));
		respFunc.addBody(nsSeekObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
		respFuncStatus.createDefaultMessage(FileChunk.getChars(88 + 126, ""), 0);
		respFuncStatus.setSrc(src);

		AMFDataObj fastPlayObj = createFastPlayObj(streamName);
		// fileSize is stored as its decimal text, so 1048576 goes into the object as a string
		// rather than as a number.
		fastPlayObj.put(FileChunk.getChars(13 * 39, ""), new AMFDataItem(fileSize + ""));
		respFuncStatus.addBody(fastPlayObj);
		respFuncStatus.setTimecode(timecode);
		if (outputStream == null)
		{
			respFunctions.add(respFuncStatus);
		}
		else
		{
			length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Sends no control bytes. First comes a switch notification stamped with timecode, whose six
	 * entries include streamName both inside a text and on its own. Then a type 18 play-status
	 * message carries the fast-play object plus one fixed entry, and the play-status reply comes
	 * last. Each message follows the queue-or-write rule of sendPlayReset.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String streamName, long timecode)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.copyValueOf("", 13 * 57), 0);
		respFunc.setSrc(src);

		respFunc.setTimecode(timecode);

		AMFDataObj nsSwitchObj = new AMFDataObj();
		nsSwitchObj.put(Base64.copyValueOf("", -66 - 40), new AMFDataItem(FileChunk.getChars(1247 / 198, "")));
		nsSwitchObj.put(FileChunk.getChars(324 / 67, ""), new AMFDataItem(Base64.copyValueOf("", -45 - -12)));
		nsSwitchObj.put(FileChunk.getChars(59 * 21, ""), new AMFDataItem(Base64.copyValueOf("", 116 / 34) + streamName + ""));
		nsSwitchObj.put(FileChunk.getChars(570 / 102, ""), new AMFDataItem(streamName));
		nsSwitchObj.put(FileChunk.getChars(3 + 91, ""), new AMFDataItem(Base64.copyValueOf("", -26 - -25)));
		nsSwitchObj.put(FileChunk.getChars(313 / 73, ""), new AMFDataItem(clientId));

		respFunc.addBody(nsSwitchObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
		respFuncStatus.createPlayStatusMessage(FileChunk.getChars(7 * 31, ""));
		respFuncStatus.setSrc(src);

		AMFDataObj fastPlayObj = createFastPlayObj(streamName);
		fastPlayObj.put(FileChunk.getChars(241 / 67, ""), new AMFDataItem(Base64.copyValueOf("", 338 / 72)));
		respFuncStatus.addBody(fastPlayObj);

		respFuncStatus.setTimecode(timecode);
		respFuncStatus.setType(18);
		if (outputStream == null)
		{
			respFunctions.add(respFuncStatus);
		}
		else
		{
			length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Follows the same three-message order and the same queue-or-write rule as sendVODPlaySwitch,
	 * with its own fixed values in the notification and in the extra fast-play entry.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String streamName, long timecode)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.copyValueOf("", -6 - 51), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		AMFDataObj nsSwitchObj = new AMFDataObj();
		nsSwitchObj.put(Base64.copyValueOf("", 31 * 25), new AMFDataItem(Base64.copyValueOf("", 35 - 22)));
		nsSwitchObj.put(FileChunk.getChars(33 * 53, ""), new AMFDataItem(FileChunk.getChars(51 * 23, "")));
		nsSwitchObj.put(Base64.copyValueOf("", 41 * 27), new AMFDataItem(Base64.copyValueOf("", 78 - 63) + streamName + ""));
		nsSwitchObj.put(FileChunk.getChars(31 - -29, ""), new AMFDataItem(streamName));
		nsSwitchObj.put(FileChunk.getChars(3 * 3, ""), new AMFDataItem(Base64.copyValueOf("", 1189 / 215)));
		nsSwitchObj.put(Base64.copyValueOf("", 159 / 39), new AMFDataItem(clientId));

		respFunc.addBody(nsSwitchObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
		respFuncStatus.createPlayStatusMessage(FileChunk.getChars(48 - 27, ""));
		respFuncStatus.setSrc(src);

		AMFDataObj fastPlayObj = createFastPlayObj(streamName);
		fastPlayObj.put(Base64.copyValueOf("", 515 / 80), new AMFDataItem(FileChunk.getChars(37 * 63, "")));
		respFuncStatus.addBody(fastPlayObj);

		respFuncStatus.setTimecode(timecode);
		respFuncStatus.setType(18);
		if (outputStream == null)
		{
			respFunctions.add(respFuncStatus);
		}
		else
		{
			length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Sends SEND_CONTROL0, then a seek notification, then a fast-play status and finally the
	 * play-status reply. All but the last are stamped with the given timecode.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String streamName, long timecode)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL0, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.copyValueOf("", -41 - 42), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		// The seek time embedded in the notification text is always -1000 here, whatever timecode
		// is passed in; src follows it in the same text.
		int seekTime = -1000;

		AMFDataObj nsSeekObj = new AMFDataObj();
		nsSeekObj.put(Base64.copyValueOf("", 53 * 37), new AMFDataItem(FileChunk.getChars(53 * 47, "")));
		nsSeekObj.put(FileChunk.getChars(749 / 143, ""), new AMFDataItem(Base64.copyValueOf("", 284 / 82)));
		nsSeekObj.put(Base64.copyValueOf("", -29 - -30), new AMFDataItem(Base64.copyValueOf("", 116 + 71) + seekTime + Base64.copyValueOf("", -46 - -38) + src + FileChunk.getChars(266 / 54, "")));
		nsSeekObj.put(Base64.copyValueOf("", 11 * 61), new AMFDataItem(clientId));
		respFunc.addBody(nsSeekObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
		respFuncStatus.createDefaultMessage(FileChunk.getChars(-12 - -14, ""), 0);
		respFuncStatus.setSrc(src);
		respFuncStatus.setTimecode(timecode);

		AMFDataObj fastPlayObj = createFastPlayObj(streamName);
		respFuncStatus.addBody(fastPlayObj);
		if (outputStream == null)
		{
			respFunctions.add(respFuncStatus);
		}
		else
		{
			length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	public int sendPlayStatus(long timecode, int resultCode, double seekTime, double seekOffset)
	{
		return sendPlayStatus(null, timecode, resultCode, seekTime, seekOffset);
	}

	/**
	 * Result codes 2 and 3 are preceded by SEND_CONTROL1; code 1 and any other value are not. The
	 * code also selects the result text: 1, 2 and 3 each have their own, and every other value
	 * keeps the default. The body is a type 18 play-status message holding that text plus seekTime
	 * and seekOffset as numbers.
	 */
	public int sendPlayStatus(OutputStream outputStream, long timecode, int resultCode, double seekTime, double seekOffset)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		// Only the response list is fetched here, because this body carries no client id.
		respFunctions = getClient().getRespFunctions();

		if (resultCode == 3 || resultCode == 2)
			length += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(FileChunk.getChars(-5 - -7, ""));
		respFunc.setType(18);
		respFunc.setTimecode(timecode);
		respFunc.setSrc(src);

		String resultStr = FileChunk.getChars(51 + 36, "");
		switch (resultCode)
		{
			case 1:
				resultStr = FileChunk.getChars(-65 - -33, "");
				break;
			case 2:
				resultStr = FileChunk.getChars(757 / 187, "");
				break;
			case 3:
				resultStr = Base64.copyValueOf("", 56 + 79);
				break;
		}

		AMFDataObj playStatusObj = new AMFDataObj();
		playStatusObj.put(FileChunk.getChars(-52 - 42, ""), new AMFDataItem(Base64.copyValueOf("", 33 - 17)));
		playStatusObj.put(Base64.copyValueOf("", 23 * 3), new AMFDataItem(resultStr));
		playStatusObj.put(Base64.copyValueOf("", 379 / 117), new AMFDataItem(seekTime));
		playStatusObj.put(FileChunk.getChars(27 * 63, ""), new AMFDataItem(seekOffset));

		respFunc.addBody(playStatusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		return length;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends SEND_CONTROL1 and then a pause notification with five entries, including streamName
	 * both inside a text and on its own plus the client id. Same queue-or-write rule as
	 * sendPlayReset.
	 */
	public int sendPauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.copyValueOf("", 2 - -51), 0);
		respFunc.setSrc(src);

		AMFDataObj nsPauseObj = new AMFDataObj();
		nsPauseObj.put(Base64.copyValueOf("", 3 * 5), new AMFDataItem(FileChunk.getChars(21 * 13, "")));
		nsPauseObj.put(Base64.copyValueOf("", 126 + 77), new AMFDataItem(FileChunk.getChars(16 - 12, "")));
		nsPauseObj.put(Base64.copyValueOf("", 65 + 10), new AMFDataItem(FileChunk.getChars(-48 - -31, "") + streamName + ""));
		nsPauseObj.put(Base64.copyValueOf("", -27 - 44), new AMFDataItem(streamName));
		nsPauseObj.put(Base64.copyValueOf("", 47 * 49), new AMFDataItem(clientId));
		respFunc.addBody(nsPauseObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return length;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outputStream, timecode, streamName, null);
	}

	/**
	 * Sends SEND_CONTROL4 then SEND_CONTROL0, then one of two things: the statusList entries, with
	 * timecode also used as their fileSize, or an unpause notification stamped with timecode. The
	 * fast-play status and the play-status reply follow, the same tail as in sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName, List<Integer> statusList)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		length += sendControlBytes(SEND_CONTROL4, outputStream);
		length += sendControlBytes(SEND_CONTROL0, outputStream);

		if (statusList != null)
		{
			sendSeekStatusList(statusList, outputStream, timecode, timecode);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.copyValueOf("", 36 + 46), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			AMFDataObj unpauseObj = new AMFDataObj();
			unpauseObj.put(Base64.copyValueOf("", 576 / 87), new AMFDataItem(Base64.copyValueOf("", 57 - 48)));
			unpauseObj.put(FileChunk.getChars(69 + 86, ""), new AMFDataItem(Base64.copyValueOf("", 39 - -49)));
			unpauseObj.put(Base64.copyValueOf("", 33 * 59), new AMFDataItem(FileChunk.getChars(23 * 39, "") + streamName + ""));
			unpauseObj.put(Base64.copyValueOf("", 29 + 87), new AMFDataItem(streamName));
			unpauseObj.put(Base64.copyValueOf("", 45 * 19), new AMFDataItem(clientId));
			respFunc.addBody(unpauseObj);

			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
			}
		}

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.getChars(-3 - -52, ""), 0);
		respFunc.setSrc(src);
		respFunc.addBody(createFastPlayObj(streamName));

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		respFunc = createPlayStatusResponse();
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				length += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return length;
	}

	/**
	 * Emits one message per entry of statusList, in list order, each stamped with timecode. Code 1
	 * builds a status whose text embeds fileSize and src, code 2 builds one whose text embeds this
	 * stream's name, and any other code is skipped. So [1, 2] produces two messages and [3] none.
	 * Returns only the bytes written directly, and the list must not hold null, since each element
	 * is unboxed to int.
	 */
	private final int sendSeekStatusList(List<Integer> statusList, OutputStream outputStream, long timecode, long fileSize)
	{
		int length = 0;

		ResponseFunctions respFunctions = null;
		double clientId = -1;
		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		ResponseFunction respFuncStatus = null;

		Iterator iter = statusList.iterator();
		while (iter.hasNext())
		{
			int status = (Integer) iter.next();
			switch (status)
			{
				case 1:
					respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(Base64.copyValueOf("", 3 * 53), 0);
					respFuncStatus.setSrc(src);
					respFuncStatus.setTimecode(timecode);

					AMFDataObj fastPlayObj = new AMFDataObj();
					fastPlayObj.put(Base64.copyValueOf("", 567 / 187), new AMFDataItem(FileChunk.getChars(60 - 6, "")));
					fastPlayObj.put(Base64.copyValueOf("", 498 / 152), new AMFDataItem(Base64.copyValueOf("", 1589 / 232)));
					fastPlayObj.put(Base64.copyValueOf("", 70 - 23), new AMFDataItem(Base64.copyValueOf("", 43 * 15) + fileSize + FileChunk.getChars(37 * 17, "") + src + Base64.copyValueOf("", 41 * 53)));
					// Uses the name field rather than any argument, so the stream's current name
					// goes into the message.
					fastPlayObj.put(Base64.copyValueOf("", 7 * 37), new AMFDataItem(name));
					fastPlayObj.put(Base64.copyValueOf("", -13 - 18), new AMFDataItem(clientId));
					respFuncStatus.addBody(fastPlayObj);

					if (outputStream == null)
					{
						respFunctions.add(respFuncStatus);
					}
					else
					{
						length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
					}
					break;
				case 2:
					respFuncStatus = new ResponseFunction(this, getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(FileChunk.getChars(3 * 33, ""), 0);
					respFuncStatus.setSrc(src);
					respFuncStatus.setTimecode(timecode);

					AMFDataObj fastPauseObj = new AMFDataObj();
					fastPauseObj.put(Base64.copyValueOf("", 791 / 192), new AMFDataItem(FileChunk.getChars(-66 - -56, "")));
					fastPauseObj.put(FileChunk.getChars(717 / 213, ""), new AMFDataItem(Base64.copyValueOf("", 19 * 39)));
					fastPauseObj.put(Base64.copyValueOf("", 87 + 46), new AMFDataItem(Base64.copyValueOf("", 1447 / 238) + name + ""));
					fastPauseObj.put(FileChunk.getChars(4 - 59, ""), new AMFDataItem(name));
					fastPauseObj.put(FileChunk.getChars(27 * 45, ""), new AMFDataItem(clientId));
					respFuncStatus.addBody(fastPauseObj);

					if (outputStream == null)
					{
						respFunctions.add(respFuncStatus);
					}
					else
					{
						length += respFuncStatus.write(outputStream, true, ((Client) client).getSendChunkSize());
					}
					break;
			}
		}
		return length;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still expected for the current audio packet: with a declared size of 100 and 60 bytes
	 * added it returns 40. The video and data versions below work the same way.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - audioBytes;
	}

	public int getVideoMissing()
	{
		return getVideoSize() - videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize() - dataBytes;
	}

	/**
	 * Only the byte count is tracked here; the array is not read. The count resets exactly when it
	 * equals the declared size, so 60 then 40 bytes of a 100-byte packet bring it back to 0. By
	 * contrast, 60 then 50 leave it at 110, with a missing count of -10. The audio and data
	 * versions behave identically.
	 */
	public void addVideoData(byte[] arr, int pos, int len)
	{
		videoBytes += len;
		if (videoBytes == getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] arr, int pos, int len)
	{
		audioBytes += len;
		if (audioBytes == getAudioSize())
			audioBytes = 0;
	}

	public void addDataData(byte[] arr, int pos, int len)
	{
		dataBytes += len;
		if (dataBytes == getDataSize())
			dataBytes = 0;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * These packet and timecode lookups return null or -1 in this class, so callers get no packet
	 * unless a subclass overrides them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces encoding version 3 whatever the argument types are, whereas sendDirect picks the
	 * version from the parameters through getEncodingFlag.
	 */
	public void sendDirectAMF3(String handlerName, Object... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		sendDirectInternal(handlerName, params, 3);
	}

	public void sendDirect(String handlerName, Object... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		sendDirectInternal(handlerName, params);
	}

	public void sendDirectAMF3(String handlerName)
	{
		sendDirectInternal(handlerName, null, 3);
	}

	public void sendDirect(String handlerName)
	{
		sendDirectInternal(handlerName, null);
	}

	public void sendDirectInternal(String handlerName, AMFData[] params)
	{
		int encodingVersion = getEncodingFlag(params);
		sendDirectInternal(handlerName, params, encodingVersion);
	}

	/**
	 * Serializes a call list made of handlerName followed by every parameter in order. For an
	 * encoding above 0, a one-byte prefix holding 0 is passed to serialize and the target encoding
	 * is set to that version; at 0 no prefix is used. The bytes are only queued here;
	 * processSendDirectMessages later turns them into data packets.
	 */
	public void sendDirectInternal(String handlerName, AMFData[] params, int encodingVersion)
	{
		AMFDataList methodCall = new AMFDataList();
		methodCall.add(new AMFDataItem(handlerName));

		if (params != null)
		{
			for (int p = 0; p < params.length; p++)
				methodCall.add(params[p]);
		}

		byte[] amfInfo = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (encodingVersion > 0)
		{
			amfInfo = new byte[1];
			amfInfo[0] = 0;
			contextSerialize.setTargetEncoding(encodingVersion);
		}

		byte[] sendBytes = methodCall.serialize(contextSerialize, amfInfo);
		SendDirectMessage sendDirectMessage = new SendDirectMessage(sendBytes, encodingVersion);
		addSendDirectMessage(sendDirectMessage);

		// doIdle is called through a cast, so a non-null client must be the Client implementation;
		// with no client the message simply stays queued.
		IClient client = getClient();
		if (client != null)
			((Client) client).doIdle();
	}

	/**
	 * Creates the list on first use inside the lock, so concurrent senders always append to the
	 * same list.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sendDirectMessage);
		}
	}

	/**
	 * Reports whether a queue exists. Because draining sets the list to null, true means at least
	 * one message was added since the last drain.
	 */
	public boolean isSendDirectMessages()
	{
		int dataMissing = 0;
		boolean isSendDirectMessages = false;
		synchronized (sendDirectLock)
		{
			isSendDirectMessages = sendDirectMessages != null;
		}
		return isSendDirectMessages;
	}

	/**
	 * Runs only between data packets. A dataMissing of 0 means the current packet is complete or
	 * has size 0, and dataSize equal to dataMissing means none of its bytes have arrived yet.
	 * Mid-packet, for example 40 of 100 bytes in, it returns at once and leaves the queue for a
	 * later call.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = this.getDataMissing();
		int dataSize = this.getDataSize();

		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> tSendDirectMessages = null;
			// The queue is copied and reset to null under the lock, then processed outside it, so
			// sendDirect calls made during processing start a fresh queue instead of waiting.
			synchronized (sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					tSendDirectMessages = new ArrayList<SendDirectMessage>();
					tSendDirectMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if (tSendDirectMessages != null)
			{
				long audioTC = getAudioTC();
				long videoTC = getVideoTC();
				// Every drained message gets the larger of the audio and video timecodes: audio
				// 2000 and video 1960 give 2000, placing the data at the latest media position.
				long dataTC = Math.max(audioTC, videoTC);
				Iterator<SendDirectMessage> iterator = tSendDirectMessages.iterator();
				while (iterator.hasNext())
				{
					SendDirectMessage sendDirectMessage = iterator.next();
					// Each message becomes one complete data packet: type 15 when it was encoded
					// with a version above 0, otherwise 18, and the size set to its length. All
					// its bytes are then added in one call, which brings dataBytes back to 0 for
					// the next message.
					setDataType(sendDirectMessage.encoding > 0 ? 15 : 18);
					setDataTC(dataTC, true);
					setDataSize(sendDirectMessage.bytes.length);
					startDataPacket();
					addDataData(sendDirectMessage.bytes, 0, sendDirectMessage.bytes.length);
				}
				tSendDirectMessages.clear();
				tSendDirectMessages = null;
			}
		}
	}

	/**
	 * Unlike sendDirect, these serialize the same kind of call list but hand it straight to the
	 * parent map through sendInternal, with no queue.
	 */
	public void sendAMF3(String handlerName, Object... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		sendInternal(handlerName, params, 3);
	}

	public void send(String handlerName, Object... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		sendInternal(handlerName, params);
	}

	public void sendAMF3(String handlerName)
	{
		sendInternal(handlerName, null, 3);
	}

	public void send(String handlerName)
	{
		sendInternal(handlerName, null);
	}

	/**
	 * Returns 3 when any parameter is an AMFDataByteArray and 0 otherwise, including for null or
	 * empty params; once set to 3 the result stays 3 while the loop finishes.
	 */
	private final int getEncodingFlag(AMFData[] params)
	{
		int encodingVersion = 0;
		if (params != null)
		{
			for (int o = 0; o < params.length; o++)
			{
				if (params[o] != null && params[o] instanceof AMFDataByteArray)
				{
					encodingVersion = 3;
				}
			}
		}
		return encodingVersion;
	}

	public void sendInternal(String handlerName, AMFData[] params)
	{
		int encodingVersion = getEncodingFlag(params);
		sendInternal(handlerName, params, encodingVersion);
	}

	/**
	 * Uses the same call-list serialization as sendDirectInternal. The bytes are then wrapped in a
	 * ByteBuffer and passed to the parent map's broadcasePlayMessage together with this stream and
	 * the encoding version, so parent must be set.
	 */
	public void sendInternal(String handlerName, AMFData[] params, int encodingVersion)
	{
		MediaStreamMap streamsMap = this.parent;
		AMFDataList methodCall = new AMFDataList();
		methodCall.add(new AMFDataItem(handlerName));

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				methodCall.add(params[i]);
		}

		byte[] amfInfo = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (encodingVersion > 0)
		{
			amfInfo = new byte[1];
			amfInfo[0] = 0;
			contextSerialize.setTargetEncoding(encodingVersion);
		}

		byte[] sendBytes = methodCall.serialize(contextSerialize, amfInfo);
		streamsMap.broadcasePlayMessage(this, 0, ByteBuffer.wrap(sendBytes), encodingVersion);
	}

	/**
	 * Marks the stream closed before closing the player, then runs the reset hook last, so a
	 * subclass's reset already sees isOpen false.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The receive flags and the video frame rate are read and written while holding this object's
	 * monitor, so a value set on one thread is seen by later readers on other threads.
	 */
	public boolean isReceiveAudio()
	{
		boolean received = true;
		synchronized (this)
		{
			received = receiveAudio;
		}
		return received;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		boolean received = true;
		synchronized (this)
		{
			received = receiveVideo;
		}
		return received;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Dispatches on the first element of the message. Only a type 2 item, whose value is cast to
	 * String, is looked up as a callback name; an unknown name or any other type is ignored. The
	 * callback receives this stream, the request and the full parameter list, with the name still
	 * at index 0.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList parameters = function.getMessage();
		AMFData callbackAMF = parameters.get(0);
		if (callbackAMF.getType() == 2)
		{
			String callbackName = (String) callbackAMF.getValue();
			IMediaStreamCallback cb = (IMediaStreamCallback) callbacks.get(callbackName);
			if (cb != null)
			{
				cb.onCallback(this, function, parameters);
			}
		}
	}

	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}

	public void registerCallback(String callbackName, IMediaStreamCallback cb)
	{
		callbacks.put(callbackName, cb);
	}

	/**
	 * Removes whatever callback is stored under the fixed status name; the cb argument is not
	 * compared, so it need not be the one that was registered. unregisterOnPlayStatus works the
	 * same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.copyValueOf("", 457 / 68));
	}

	/**
	 * Stores cb under a fixed callback name, replacing any earlier one; registerOnPlayStatus below
	 * does the same with its own name.
	 */
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.copyValueOf("", -5 - 55), cb);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(FileChunk.getChars(703 / 148, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(FileChunk.getChars(9 + 117, ""), cb);
	}

	/**
	 * All three overloads append to the same list without checking for duplicates, so adding a
	 * listener twice makes it notified twice.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionNotify3)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify3);
		}
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once after one removal.
	 */
	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionNotify3)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify3);
		}
	}

	/**
	 * Copies the listener list under its lock and calls the listeners outside it. A listener may
	 * therefore add or remove listeners during the call without disturbing this loop; such changes
	 * apply from the next notification. Every notify method below uses the same pattern.
	 */
	public void notifyActionPlay(String streamName, double seekTime, double length, int playTransition)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onPlay(this, streamName, seekTime, length, playTransition);
		}
	}

	public void notifyActionPause(boolean pause, long pauseTime)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onPause(this, pause, pauseTime);
		}
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive onPauseRaw; all others
	 * are skipped.
	 */
	public void notifyActionPauseRaw(boolean pause, long pauseTime)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			if (listener instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2) listener).onPauseRaw(this, pause, pauseTime);
			}
		}
	}

	public void notifyActionSeek(double seekTime)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onSeek(this, seekTime);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Same filtering as notifyActionPauseRaw: metadata packets reach only
	 * IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			if (listener instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2) listener).onMetaData(this, metaDataPacket);
			}
		}
	}

	/**
	 * Codec details reach only IMediaStreamActionNotify3 listeners; the audio version below
	 * filters the same way.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3) listener).onCodecInfoVideo(this, videoCodecInfo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3) listener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}

	public void notifyActionStop()
	{
		ArrayList listListeners = null;
		synchronized (actionListeners)
		{
			listListeners = new ArrayList(actionListeners);
		}

		for (IMediaStreamActionNotify listener : (ArrayList<IMediaStreamActionNotify>) listListeners)
		{
			listener.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Counter updates delegate to mediaIOPerformance and return whatever value it reports for the
	 * change.
	 */
	public long incrementMediaOutBytes(long messageCount, long messagesBytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messageCount, messagesBytes);
	}

	public long incrementMediaLossBytes(long messageCount, long messagesBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messageCount, messagesBytes);
	}

	public long incrementMediaInBytes(long messagesBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(messagesBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, the application name, a marker that differs between play and
	 * non-play streams, the application instance name and the stream name. A player and a
	 * publisher of the same name therefore get different keys.
	 */
	public String getCacheName()
	{
		String cacheName = parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? FileChunk.getChars(533 / 100, "") : Base64.copyValueOf("", 29 * 41)) + "" + parent.getAppInstanceName() + "" + name;
		return cacheName;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Resolves the file through the application instance's stream file mapper, so parent and its
	 * application instance must both be present; the three overloads below do the same.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String baseExt, String notUsed, String newExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, baseExt, notUsed, newExt);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String baseExt, String notUsed, String newExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, baseExt, notUsed, newExt);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Prefers the client's data object for this stream and falls back to the client's response
	 * object 3 when that is null. Without a client it returns null; the audio and video versions
	 * have no such fallback.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Stores the elapsed timer value divided by 1000.0 as a Double, so 12500 becomes 12.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -43 - 60), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes thirteen global logging values, each under its own fixed key.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-20 - 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(59 + 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(715 / 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1064 / 247, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 53 * 49));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1083 / 162, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 119 - 30));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(54 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 828 / 141));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -43 - 44));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(771 / 198, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 24 - -22));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(250 / 55, ""));
	}

	/**
	 * Publishes the byte counters, src and the name as global logging values. It then builds a uri
	 * from the client's uri, or nothing without a client, followed by the name when non-empty; a
	 * null name counts as empty. A non-empty query string is stored under two keys and appended
	 * before the uri is stored again; otherwise two keys are removed. Play streams with a player
	 * then add the player's own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(944 / 211, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 55 * 27), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 383 / 55), getSrc());

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 45 * 25), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 114 - 29), getName());
		IClient client = getClient();
		String linkStr = "";
		String name = getName();
		if (name == null)
			name = linkStr;
		String uri = (client == null ? linkStr : client.getUri()) + (name.length() > 0 ? "" + getName() : linkStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(37 * 19, ""), uri);

		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 33 + 48), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 15 - 35), queryStr);
			uri += linkStr + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 54 + 101));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 522 / 112));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23 - 58, ""), uri);

		if (isPlay() && player != null)
		{
			player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Only a play stream with a player reports a length; every other case returns 0. size below
	 * follows the same rule.
	 */
	public double length()
	{
		double length = 0;
		if (isPlay)
			if (player != null)
				length = player.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (isPlay)
			if (player != null)
				size = player.size();
		return size;
	}

	/**
	 * Deletes the file mapped for reading when it exists; a null mapping or absent file does
	 * nothing, and an exception raised during the delete is logged rather than thrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(35 * 27, "") + e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public abstract void publish();

	public abstract void trim();

	/**
	 * Returns four flags in the order read, write, audio sample, video sample, each decided the
	 * same way from the client's matching access string. When that string passes the first
	 * equality test, the flag is true. Otherwise the string is split into entries, each is
	 * trimmed, blank ones are skipped, and the flag is set as soon as streamName starts with one.
	 * With entries live/ and vod/, live/cam1 matches and archive/x does not. client and all four
	 * strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		// read, write, audio, video
		boolean[] ret = new boolean[4];
		ret[0] = false;
		ret[1] = false;
		ret[2] = false;
		ret[3] = false;

		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();

		// read access
		if (readAccess.equals(""))
		{
			ret[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			ret[0] = false;
			String readOnlyArr[] = readAccess.split(FileChunk.getChars(985 / 171, ""));
			for (int i = 0; i < readOnlyArr.length; i++)
			{
				String readStream = readOnlyArr[i].trim();
				if (readStream.length() > 0 && streamName.startsWith(readStream))
				{
					ret[0] = true;
					break;
				}
			}
		}
		else
			ret[0] = false;

		// write access
		if (writeAccess.equals(""))
		{
			ret[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			ret[1] = false;
			String writeStream[] = writeAccess.split(Base64.copyValueOf("", 865 / 192));
			for (int i = 0; i < writeStream.length; i++)
			{
				String publishStream = writeStream[i].trim();
				if (publishStream.length() > 0 && streamName.startsWith(publishStream))
				{
					ret[1] = true;
					break;
				}
			}
		}
		else
			ret[1] = false;

		// audio sample access
		if (audioSampleAccess.equals(""))
		{
			ret[2] = true;
		}
		else if (!audioSampleAccess.equals(""))
		{
			ret[2] = false;
			String writeStream[] = audioSampleAccess.split(FileChunk.getChars(37 * 61, ""));
			for (int i = 0; i < writeStream.length; i++)
			{
				String audioStream = writeStream[i].trim();
				if (audioStream.length() > 0 && streamName.startsWith(audioStream))
				{
					ret[2] = true;
					break;
				}
			}
		}
		else
			ret[2] = false;

		// video sample access
		if (videoSampleAccess.equals(""))
		{
			ret[3] = true;
		}
		else if (!videoSampleAccess.equals(""))
		{
			ret[3] = false;
			String writeStream[] = videoSampleAccess.split(Base64.copyValueOf("", 170 / 39));
			for (int i = 0; i < writeStream.length; i++)
			{
				String audioStream = writeStream[i].trim();
				if (audioStream.length() > 0 && streamName.startsWith(audioStream))
				{
					ret[3] = true;
					break;
				}
			}
		}
		else
			ret[3] = false;

		return ret;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timeCode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timeCode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timeCode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timeCode, AMFPacket packet)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
		return;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}

	/**
	 * Builds the text from the client id followed by src when a client exists, and from src alone
	 * otherwise.
	 */
	public String getUniqueStreamIdStr()
	{
		String uniqueStreamIdStr = "";
		if (client != null)
			uniqueStreamIdStr += client.getClientId() + "" + src;
		else
			uniqueStreamIdStr += "" + src;
		return uniqueStreamIdStr;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names even when no player is attached; the player is told only when present.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		this.liveStreamPacketizer = liveStreamPacketizerName;
		this.liveStreamRepeater = liveStreamRepeaterName;

		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizerName, liveStreamRepeaterName);
	}

	/**
	 * The publish codec ids read as -1 in this class, and both setters ignore their argument, so a
	 * value set here is not kept.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	/**
	 * Always reports ready in this class, whatever audio or video is required.
	 */
	public boolean isPublishStreamReady(boolean isRequiresVideo, boolean isRequiresAudio)
	{
		return true;
	}

	/**
	 * Prefixes the application instance's context text when an instance exists; parent itself must
	 * be set.
	 */
	public String getContextStr()
	{
		String str = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			str = appInstance.getContextStr() + "" + str;
		return str;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names as initLiveStreamRepeating does, but forwards them to dvrPlayer instead of
	 * player, and only when it is non-null.
	 */
	public void initDvrRepeating(String dvrRecorderName, String dvrRepeaterName)
	{
		this.dvrRecorder = dvrRecorderName;
		this.dvrRepeater = dvrRepeaterName;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorderName, dvrRepeaterName);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Lookup under dvrLock: returns null both when the map was never created and when the id is
	 * absent. getLiveStreamDvr performs the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String transcoderId)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvrRecorder = dvrMap.get(transcoderId);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Callers must hold dvrLock; putDvrRecorder calls it inside that lock.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new HashMap on every call, empty when nothing was registered, so callers can
	 * iterate or modify it without the lock and without touching the registry.
	 */
	@Override
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrCopyMap = null;
		synchronized (dvrLock)
		{
			dvrCopyMap = new HashMap<String, ILiveStreamDvrRecorder>();
			if (dvrMap != null)
				dvrCopyMap.putAll(dvrMap);
		}
		return dvrCopyMap;
	}

	@Override
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrId)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvr = dvrMap.get(dvrId);
		}
		return liveStreamDvr;
	}

	/**
	 * Returns the removed recorder, or null when the id is absent or the map was never created.
	 */
	@Override
	public ILiveStreamDvrRecorder removeDvrRecorder(String transcoderId)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				liveStreamDvrRecorder = dvrMap.remove(transcoderId);
			}
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Creates the map on first use and replaces any recorder already stored under the same id.
	 */
	@Override
	public void putDvrRecorder(String transcoderId, ILiveStreamDvrRecorder liveStreamTranscoder)
	{
		synchronized (dvrLock)
		{
			initDvrMap();
			dvrMap.put(transcoderId, liveStreamTranscoder);
		}
	}

	/**
	 * Callers must hold transcoderLock; putLiveStreamTranscoder calls it inside that lock.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Same copy-on-read behaviour as getLiveStreamDvrs, taken under transcoderLock.
	 */
	@Override
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderCopyMap = null;
		synchronized (transcoderLock)
		{
			transcoderCopyMap = new HashMap<String, ILiveStreamTranscoder>();
			if (transcoderMap != null)
				transcoderCopyMap.putAll(transcoderMap);
		}
		return transcoderCopyMap;
	}

	@Override
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				liveStreamTranscoder = transcoderMap.get(transcoderId);
		}
		return liveStreamTranscoder;
	}

	@Override
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
			{
				liveStreamTranscoder = transcoderMap.remove(transcoderId);
			}
		}
		return liveStreamTranscoder;
	}

	/**
	 * Creates the map on first use; a second put under the same id replaces the earlier
	 * transcoder.
	 */
	@Override
	public void putLiveStreamTranscoder(String transcoderId, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(transcoderId, liveStreamTranscoder);
		}
	}

	@Override
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	@Override
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	@Override
	public long getTss()
	{
		return tss;
	}

	@Override
	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
