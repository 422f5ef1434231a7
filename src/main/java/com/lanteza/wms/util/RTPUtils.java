/*
 * Static helpers for RTP sessions, session-description text, stream setup and H.264 codec
 * configuration. startRTPPull creates an RTPSession and RTPStream in the virtual host's RTPContext
 * and sets up and plays its tracks. It registers an idle handler that stopRTPPull later
 * unregisters before shutting the session down. updateSDPDestination and decodeStreamInfo work
 * line by line on description text: the first rewrites ports and hosts for a destination, the
 * second builds an RTPStream with its tracks. The writeCodecConfig methods and
 * formatH264CodecConfig produce header-prefixed configuration bytes, and loadConfigFile fills the
 * context's depacketizer list from XML.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields and only static methods, so nothing here is shared between calls except what the
 * passed-in context, session and stream objects hold.
 */
public class RTPUtils
{

	public RTPUtils()
	{
	}

	/**
	 * Returns null when the input is null. Otherwise it splits the text, trims each line and drops
	 * empty lines. Lines with one fixed prefix are removed, and lines with a second prefix get
	 * their port rewritten and are followed by a connection line built from the destination. Every
	 * kept line is re-terminated. Because sdpData is only reassigned after the loop finishes, an
	 * exception mid-way returns the original text unchanged.
	 */
	public static String updateSDPDestination(RTPDestination _destination, String _sdpData)
	{
		String sdpData = _sdpData;
		try
		{
			if (sdpData != null)
			{
				String lines[] = sdpData.split(FileChunk.getChars(887 / 192, ""));

				StringBuffer outSDPData = new StringBuffer();

				// In stream mode the single stream port stands in for the video port, so every
				// media line not classed as audio gets that port.
				int videoPort = _destination.isStream() ? _destination.getStreamPort() : _destination.getVideoPort();
				int audioPort = _destination.getAudioPort();
				boolean multicast = _destination.isMulticast();

				String connectionString = null;

				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();
					if (line.length() > 0)
					{
						boolean writeLine = true;
						// Lines with this prefix never reach the output; the only lines of this
						// kind in the result are the ones built below.
						if (line.startsWith(FileChunk.getChars(27 - 33, "")))
						{
							writeLine = false;
						}
						else if (line.startsWith(Base64.copyValueOf("", 51 * 47)))
						{
							// Only lines that also carry the audio prefix are treated as audio;
							// every other media line, whatever its type, takes the video port.
							boolean isVideo = !line.startsWith(Base64.copyValueOf("", 863 / 163));
							int localPort = isVideo ? videoPort : audioPort;
							// When the marker is found at index p, the three characters starting
							// at p are replaced by a space, the local port and a space; with port
							// 5004 they become " 5004 ". If the marker is absent the line keeps
							// its original port.
							int portPosition = line.indexOf(FileChunk.getChars(-8 - -43, ""));
							if (portPosition >= 0)
								line = line.substring(0, portPosition) + " " + localPort + " " + line.substring(portPosition + 3);

							// The TTL is only appended for multicast destinations, and it is
							// concatenated straight after the host text.
							if (!isVideo)
								connectionString = FileChunk.getChars(61 * 35, "") + _destination.getHostType() + " " + _destination.getAudioHost() + (multicast ? ("" + _destination.getTTL()) : "");
							else
								connectionString = Base64.copyValueOf("", -42 - -47) + _destination.getHostType() + " " + _destination.getVideoHost() + (multicast ? ("" + _destination.getTTL()) : "");
						}
						// The pending connection line is written directly after the media line
						// that produced it and then cleared, so each media line gets exactly one.
						if (writeLine)
						{
							outSDPData.append(line + Base64.copyValueOf("", 27 + 48));
							if (connectionString != null)
							{
								outSDPData.append(connectionString + Base64.copyValueOf("", 23 * 9));
								connectionString = null;
							}
						}
					}
				}
				sdpData = outSDPData.toString();
			}
		}
		catch (Exception e)
		{
			// The exception is only logged; the caller still receives the unmodified input text.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(7 + 104, "" + "") + e.toString());
		}

		return sdpData;
	}

	/**
	 * Returns a two-element array {start, end}, where -1 in either slot means that value is absent
	 * or unparsable. Input that lacks the expected prefix is logged as a warning and yields {-1,
	 * -1}. A null input returns {-1, -1} silently.
	 */
	public static double[] decodeRangeHeader(String _range)
	{
		double range[] = new double[] { -1d, -1d };
		if (_range != null)
		{
			if (_range.startsWith(FileChunk.getChars(42 + 49, "")))
			{
				// Discards the first four characters before splitting into start and end parts.
				_range = _range.substring(4).trim();
				int offset = _range.indexOf("");
				String fromString = _range;
				String toString = null;
				if (offset >= 0)
				{
					toString = _range.substring(offset + 1).trim();
					fromString = _range.substring(0, offset).trim();
					// An empty end part is treated the same as no end part, so range[1] stays -1.
					if (toString.length() <= 0)
						toString = null;
				}
				// A start part beginning with this fixed prefix skips all parsing, leaving both
				// slots at -1 even when an end value is present.
				if (!fromString.startsWith(Base64.copyValueOf("",59*27)))
				{
					try
					{
						// Number format errors are swallowed, and the slot keeps its -1 default.
						range[0] = Double.parseDouble(fromString);
					}
					catch (Exception e)
					{
					}
					if (toString != null)
						try
						{
							range[1] = Double.parseDouble(toString);
						}
						catch (Exception e)
						{
						}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("", 75 - 1) + _range);
			}
		}

		return range;
	}

	/**
	 * Does nothing when the push-publish session has no RTPSession, or that session has no
	 * application instance. Any exception, including a null argument, is logged and printed rather
	 * than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession _pushPublishSession)
	{
		try
		{
			RTPSession rtpSession = _pushPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					// The idle handler registered by startRTPPull is removed from the virtual
					// host's idle workers before the session is shut down.
					RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
					if (rtpIdleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);

					// A fresh status object is passed to shutdown, and its contents are not
					// examined afterwards.
					RTPRequestStatus status = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(status);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(30 + 20, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with a video port of -1, keeping the caller's wrapping flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance _appInstance, String _streamName, boolean _isStream, String _outHost, int _portNum, boolean _rtpWrapped)
	{
		return startRTPPull(_appInstance, _streamName, _isStream, _outHost, _portNum, -1, _rtpWrapped);
	}

	/**
	 * Delegates with a video port of -1 and RTP wrapping enabled.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance _appInstance, String _streamName, boolean _isStream, String _outHost, int _portNum)
	{
		return startRTPPull(_appInstance, _streamName, _isStream, _outHost, _portNum, -1, true);
	}

	/**
	 * Delegates with RTP wrapping enabled.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance _appInstance, String _streamName, boolean _isStream, String _outHost, int _portNum, int _videoPort)
	{
		return startRTPPull(_appInstance, _streamName, _isStream, _outHost, _portNum, _videoPort, true);
	}

	/**
	 * In stream mode _portNum becomes the single stream port and _videoPort is ignored. Otherwise
	 * _portNum is the audio port and _videoPort the video port. For example, (app, "s", false,
	 * "h", 5004) through the five-argument overload yields audio port 5004, video port -1 and
	 * wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance _appInstance, String _streamName, boolean _isStream, String _outHost, int _portNum, int _videoPort, boolean _rtpWrapped)
	{
		RTPDestination dest = new RTPDestination();
		dest.setHost(_outHost);
		if (_isStream)
			dest.setStreamPort(_portNum);
		else
		{
			dest.setAudioPort(_portNum);
			dest.setVideoPort(_videoPort);
		}
		dest.setRTPWrapped(_rtpWrapped);
		return startRTPPull(_appInstance, _streamName, dest);
	}

	/**
	 * Creates and registers a new RTPSession with one RTPStream, describes the stream and creates
	 * it if it does not exist. It then sets up each track with a transport string for its port
	 * pair, plays every track and the stream, and registers an idle handler. The result wraps the
	 * session and the described text whenever the session object was created, even if a later step
	 * threw. Null is returned only when the failure happens before the session is constructed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance _appInstance, String _streamName, RTPDestination _destination)
	{
		RTPPushPublishSession result = null;

		int streamPort = _destination.getStreamPort();
		int audioPort = _destination.getAudioPort();
		int videoPort = _destination.getVideoPort();
		String outHost = _destination.getHost();
		String audioOutHost = _destination.getAudioHost();
		String videoOutHost = _destination.getVideoHost();
		// Stream mode asks describe for track index 1; -1 is passed otherwise.
		int clientTrackIndex = _destination.isStream() ? 1 : -1;
		boolean rtpWrapped = _destination.isRTPWrapped();
		boolean multicast = _destination.isMulticast();
		int ttl = _destination.getTTL();

		// Host fallback order: the general host, then the video host, then the audio host. Each
		// per-media host then defaults to the general one. With only an audio host set, all three
		// end up equal to it.
		if (outHost == null)
			outHost = videoOutHost;
		if (outHost == null)
			outHost = audioOutHost;
		if (audioOutHost == null)
			audioOutHost = outHost;
		if (videoOutHost == null)
			videoOutHost = outHost;

		RTPSession rtspSession = null;
		String sdpData = null;

		try
		{
			IVHost vhost = _appInstance.getVHost();
			RTPContext context = vhost.getRTPContext();
			RTPSessions sessions = context.getSessions();
			// The session is added to the context's session list immediately after getting its id,
			// before the stream is attached.
			String sessionId = sessions.getNextSessionId();
			rtspSession = new RTPSession(sessionId);
			sessions.addSession(rtspSession);

			String streamNameHost = _appInstance.getApplication().getName() + "" + _appInstance.getName() + "" + _streamName;

			RTPStream stream = new RTPStream(context, streamNameHost);
			stream.setRTSP(true);
			stream.setMode(1);
			stream.setOutHost(outHost);
			rtspSession.addRTSPStream(stream);
			rtspSession.setAppInstance(_appInstance);
			stream.setAppName(_appInstance.getApplication().getName());
			stream.setAppInstanceName(_appInstance.getName());

			// Element 0 of the decoded pair becomes the stream name used for lookups and logging;
			// element 1 becomes the stream extension.
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(_streamName, Base64.copyValueOf("",75 + 109));
			String streamName = streamNameAndExt[0];
			String streamTypeStr = streamNameAndExt[1];
			stream.setStreamName(streamName);
			stream.setStreamNameLogging(streamName);
			stream.setStreamExt(streamTypeStr);

			// Incoming packets are not filtered by SSRC, but source-address checking is enabled.
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			sessions.notifySessionCreate(_appInstance, rtspSession);

			RTPRequestStatus status = new RTPRequestStatus();
			// The describe flag is set on the session before describe is called.
			rtspSession.setDescribe(true);
			sdpData = stream.describe(rtspSession, clientTrackIndex, status);
			// describe may leave the stream missing, in which case createStream is tried. The
			// following existence check guards all track setup, so a stream that still does not
			// exist gets no tracks, no play and no idle handler.
			if (!stream.streamExists())
			{
				stream.createStream(status);
			}

			if (stream.streamExists())
			{
				RTPTrack streamTrack = stream.getStreamTrack();

				// The transport prefix depends on whether a single combined stream track exists
				// and on the multicast flag; the port pair is appended to it below.
				String transportPrefix = ((streamTrack != null) ? Base64.copyValueOf("", 33 * 27) : Base64.copyValueOf("",94+121)) + "" + ((multicast ? Base64.copyValueOf("",-24- -20) : Base64.copyValueOf("",5-28))) + "";

				if (streamTrack != null)
				{
					// Each setup string carries a port and the port above it, so stream port 5004
					// requests 5004 and 5005.
					streamTrack.setup(status, transportPrefix + Base64.copyValueOf("",1032/173) + streamPort + "" + (streamPort + 1));
					streamTrack.setRTPWrapped(rtpWrapped);
					// Only multicast destinations override the track's out host and set RTP and
					// RTCP TTLs.
					if (multicast)
					{
						streamTrack.setOutHost(outHost);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a combined stream track, video and audio are set up separately, each
					// with its own port pair and, for multicast, its own host.
					RTPTrack videoTrack = stream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(status, transportPrefix + Base64.copyValueOf("",49-32) + videoPort + "" + (videoPort + 1));
						videoTrack.setRTPWrapped(rtpWrapped);
						if (multicast)
						{
							videoTrack.setOutHost(videoOutHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}
					RTPTrack audioTrack = stream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(status, transportPrefix + FileChunk.getChars(120 + 57, "") + audioPort + "" + (audioPort + 1));
						audioTrack.setRTPWrapped(rtpWrapped);
						if (multicast)
						{
							audioTrack.setOutHost(audioOutHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself is played.
				for (String trackName : stream.getTrackNames())
				{
					RTPTrack trackInstance = stream.getTrack(trackName);
					trackInstance.play(status, false);
				}

				stream.play(status);
				stream.getMetadataPacket();

				// The handler is stored on the session so that stopRTPPull can find and unregister
				// it.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtspSession);
				rtspSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			// The failure is logged, but execution continues so that a partially built session is
			// still returned.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("",23*35) + e.toString());
			e.printStackTrace();
		}

		if (rtspSession != null)
		{
			result = new RTPPushPublishSession();
			result.setRTPSession(rtspSession);
			result.setSDPData(sdpData);
		}

		return result;
	}

	/**
	 * Builds a short header in front of the codec configuration and writes both as one packet to
	 * the track's media stream. Audio uses two bytes: (_frameType << 4) | 0xF, then 0. Video uses
	 * five bytes: 0x10 | _frameType, then four zeros. Audio frame type 10 gives 175 (0xAF), and
	 * video frame type 7 gives 0x17. Nothing is written when the RTP stream has no media stream.
	 */
	public static void writeCodecConfig(RTPTrack _track, int _frameType, long _timecode, byte[] _codecConfig)
	{
		try
		{
			byte[] header = null;
			if (_track.isAudio())
			{
				header = new byte[2];
				// Only the low four bits of _frameType survive the shift into a byte; 17 << 4 is
				// 272, which truncates to the same byte as frame type 1.
				header[0] = (byte) (_frameType << 4 | 0xf);
				header[1] = 0;
			}
			else
			{
				header = new byte[5];
				header[0] = (byte) (0x10 | (_frameType));
				header[1] = 0;
				header[2] = 0;
				header[3] = 0;
				header[4] = 0;
			}

			// The declared size covers header plus configuration, so it matches exactly the bytes
			// added after start*Packet. The calls go in this order: timecode, size, start, then
			// data.
			int configSize = _codecConfig.length + header.length;
			IMediaStream stream = _track.getRTPStream().getStream();
			if (stream != null)
			{
				if (_track.isAudio())
				{
					stream.setAudioTC(_timecode, true);
					stream.setAudioSize(configSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(_codecConfig, 0, _codecConfig.length);
				}
				else
				{
					stream.setVideoTC(_timecode, true);
					stream.setVideoSize(configSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(_codecConfig, 0, _codecConfig.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("",918/135)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the frame-type overload called with 10 for audio (header 0xAF) or 7 for video
	 * (header 0x17).
	 */
	public static void writeCodecConfig(RTPTrack _track, long _timecode, byte[] _codecConfig)
	{
		try
		{
			byte[] header = null;
			if (_track.isAudio())
			{
				header = new byte[2];
				// AAC, 44 kHz, 16 bit, stereo
				header[0] = (byte) 0xaf;
				header[1] = 0;
			}
			else
			{
				header = new byte[5];
				// key frame, AVC
				header[0] = (byte) 0x17;
				header[1] = 0;
				header[2] = 0;
				header[3] = 0;
				header[4] = 0;
			}

			int configSize = _codecConfig.length + header.length;
			IMediaStream stream = _track.getRTPStream().getStream();
			if (stream != null)
			{
				if (_track.isAudio())
				{
					stream.setAudioTC(_timecode, true);
					stream.setAudioSize(configSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(_codecConfig, 0, _codecConfig.length);
				}
				else
				{
					stream.setVideoTC(_timecode, true);
					stream.setVideoSize(configSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(_codecConfig, 0, _codecConfig.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("", 19 - -62)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Evaluates one XPath expression for depacketizer entries under the config node. Each entry
	 * needs both a name child and a class child; entries missing either are skipped. The
	 * description is optional. Two further expressions supply property nodes, loaded in order into
	 * the same WMSProperties of the entry. An entry is added to the context's list only when the
	 * factory returns a non-null instance.
	 */
	private static void loadDePacketizerElements(RTPContext _context, Element _configNode)
	{

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String packetizersExpStr = Base64.copyValueOf("", 78 + 43);
			XPathExpression packetizersExp = xpath.compile(packetizersExpStr);
			XPathExpression propertiesExp = xpath.compile(Base64.copyValueOf("", 51 * 27));
			XPathExpression needCombineIdsExp = xpath.compile(Base64.copyValueOf("",614/189));

			// The expressions are compiled once and evaluated against each entry node in the loop.
			NodeList packetizerNodeList = (NodeList) packetizersExp.evaluate(_configNode, XPathConstants.NODESET);
			if (packetizerNodeList != null)
			{
				for (int i = 0; i < packetizerNodeList.getLength(); i++)
				{
					Element packetizerNode = (Element) packetizerNodeList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(packetizerNode, FileChunk.getChars(17 - -61, ""));
					Node classNode = XMLUtils.getNodeByTagName(packetizerNode, FileChunk.getChars(3 * 41, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(packetizerNode, Base64.copyValueOf("",-36- -43));
					RTPDePacketizerList packetizerList = _context.getDePacketizerList();

					if (nameNode != null && classNode != null)
					{
						String packetizerName = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);

						// A name already in the list gets an increasing counter appended, starting
						// at 1, until exists returns false. An earlier entry is therefore never
						// overwritten.
						if (packetizerList.exists(packetizerName))
						{
							int num = 1;
							String newPacketizerName = null;
							do
							{
								newPacketizerName = packetizerName + "" + num + "";
								num++;
							}
							while (packetizerList.exists(newPacketizerName));
							packetizerName = newPacketizerName;
						}

						RTPDePacketizerItem packetizerEntry = new RTPDePacketizerItem(packetizerName, className);
						if (description != null)
							packetizerEntry.setDescription(description);
						WMSProperties props = packetizerEntry.getProperties();
						NodeList gPropNode = (NodeList) needCombineIdsExp.evaluate(packetizerNode, XPathConstants.NODESET);
						if (gPropNode != null)
							XMLUtils.loadConfigProperies(gPropNode, props);
						NodeList propList = (NodeList) propertiesExp.evaluate(packetizerNode, XPathConstants.NODESET);
						if (propList != null)
							XMLUtils.loadConfigProperies(propList, props);

						// The instance is stored on the entry even when it is null, but such
						// entries never reach the list.
						IRTPDePacketizer packetizer = RTPDePacketizerFactory.createInstance(_context, packetizerEntry);
						packetizerEntry.setInstance(packetizer);

						if (packetizer != null)
						{
							packetizerList.put(packetizerName, packetizerEntry);

							// Debug output for loaded entries goes to the MediaWriterUtils logger,
							// not this class's logger.
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(packetizerEntry.toString());
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(20 - -51, "")+ packetizersExpStr + Base64.copyValueOf("",78-73));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("",90 + 100) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file with external general and parameter entities disabled and hands the root
	 * element to loadDePacketizerElements. Parse or I/O failures are logged with the file name and
	 * printed, and the context is left unchanged.
	 */
	public static void loadConfigFile(RTPContext _context, String _filename)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmldoc = documentBuilderFactory.newDocumentBuilder().parse(_filename);
			XMLUtils.newXPathFactory().newXPath();
			if (xmldoc != null)
				loadDePacketizerElements(_context, (xmldoc.getDocumentElement()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(45 - -44, "")+_filename+Base64.copyValueOf("",74-14)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an RTPStream by scanning description text line by line. Lines before the first media
	 * line set stream-level info, host and TTL. A media line finalizes the previous track, storing
	 * its announce text, replacing a default id with a type-specific one and adding the track,
	 * then opens a new one. Later attribute lines update the open track. After the loop the last
	 * track is finalized the same way, and codec configuration is extracted from the collected
	 * track info. _streamData must not be null.
	 */
	public static RTPStream decodeStreamInfo(RTPContext _rtpContext, String _streamNameStr, String _streamData)
	{
		RTPStream stream = null;

		stream = new RTPStream(_rtpContext, _streamNameStr);

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean debugLog = logger.isDebugEnabled();
		// Dropping the logger when debug is off turns the per-line check into a simple null test.
		if (!debugLog)
			logger = null;

		RTPTrack trackData = null;
		String announceData = "";

		// A positive TTL from a session-level connection line is stored here and applied to every
		// track created after it.
		int rtspttl = -1;

		// First a fixed sequence and then every remaining carriage return are turned into
		// newlines, so the split yields one entry per line.
		String streamData = _streamData.replace(FileChunk.getChars(17 * 55, ""),"\n").replace("\r", "\n");
		String[] lines = streamData.split("\n");

		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();

			if (logger != null)
				logger.debug(FileChunk.getChars(-65 - -34, "") + line);

			if (line.startsWith(FileChunk.getChars(33 - -59, "")))
			{
				if (trackData != null)
				{
					trackData.setAnnounceData(announceData);
					// A track whose id still equals the fixed default gets a type-based id;
					// isVideo and isAudio are tested separately.
					if (trackData.getTrackId().equals(Base64.copyValueOf("",33*19)))
					{
						if (trackData.isVideo())
							trackData.setTrackId(FileChunk.getChars(94 + 64, ""));
						if (trackData.isAudio())
							trackData.setTrackId(Base64.copyValueOf("",1352/213));
					}
					stream.addTrack(trackData);
					announceData = "";
				}

				// Each new track starts with a fixed default id and inherits the session-level TTL
				// if one was seen.
				trackData = new RTPTrack(Base64.copyValueOf("",959/152));
				trackData.setStream(stream);

				if (rtspttl > 0)
				{
					trackData.setRTPTTL(rtspttl);
					trackData.setRTCPTTL(rtspttl);
				}

				String[] mediaAndDate = line.substring(2).split(Base64.copyValueOf("",-10- -13));
				String mediaType = mediaAndDate[0].trim().toLowerCase();
				// The media word selects track type 8 or 9. A third kind only switches RTCP off
				// and leaves the type unset.
				if (mediaType.startsWith(Base64.copyValueOf("",1631/249)))
					trackData.setTrackType(8);
				else if (mediaType.startsWith(Base64.copyValueOf("",45-1)))
					trackData.setTrackType(9);
				else if (mediaType.startsWith(FileChunk.getChars(767/150, "")))
					trackData.setRTCP(false);
				if (mediaAndDate.length > 1)
				{
					try
					{
						// A positive port p sets RTP input p and RTCP input p + 1, so 5004 gives
						// 5004 and 5005. Parse failures or non-positive values leave the ports
						// untouched.
						int portNum = Integer.parseInt(mediaAndDate[1].split("")[0]);
						if (portNum > 0)
						{
							trackData.setRTPInPortNum(portNum);
							trackData.setRTCPInPortNum(portNum + 1);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",23*29)))
			{
				String language = null;
				int offset = line.indexOf("");
				if (offset >= 0)
					language = line.substring(offset + 1).trim();
				if (language != null)
					stream.setMPEGTSAudioLanguage(language);
			}
			else if (line.startsWith(Base64.copyValueOf("",55*55)) || line.startsWith(Base64.copyValueOf("",61*17)) || line.startsWith(Base64.copyValueOf("",122-59)))
			{
				int pid = -1;
				int offset = line.indexOf("");
				if (offset >= 0)
				{
					String pidStr = line.substring(offset + 1).trim();
					int radix = 10;
					if (pidStr.startsWith(Base64.copyValueOf("", 337 / 52)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch (Exception e)
					{
					}
				}
				if (pid >= 0)
				{
					if (line.startsWith(FileChunk.getChars(25 - 42, "")))
						stream.setMPEGTSVideoPID(pid);
					else if (line.startsWith(FileChunk.getChars(60 - 12, "")))
						stream.setMPEGTSAudioPID(pid);
					else if (line.startsWith(Base64.copyValueOf("", 683 / 208)))
						stream.setMPEGTSProgramID(pid);
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",32-38)))
			{
				if (trackData != null)
				{
					int offset = line.indexOf("");
					if (offset >= 0)
						line = line.substring(offset + 1);
					String[] rTPMaps = line.split(" ");
					if (rTPMaps.length > 0)
					{
						// A non-numeric payload type is stored as -1.
						int type = -1;
						try
						{
							type = Integer.parseInt(rTPMaps[0].trim());
						}
						catch (Exception e)
						{
						}
						trackData.setRTPMapType(type);
					}
					if (rTPMaps.length > 1)
					{
						// The last token is split into fields: index 0 is the sample type, index 1
						// the timescale, and index 2 the channel count, which is read for audio
						// tracks only. Each raw field is also kept in the track info.
						String[] trackProperties = rTPMaps[rTPMaps.length - 1].trim().split(FileChunk.getChars(48- -27, ""));

						if (trackProperties.length > 0)
						{
							trackData.addTrackInfo(Base64.copyValueOf("",35*35), trackProperties[0]);
							trackData.setSampleType(trackProperties[0]);
							// Sample types starting with this prefix switch RTCP off for the
							// track.
							if (trackProperties[0].startsWith(FileChunk.getChars(-14- 2, "")))
								trackData.setRTCP(false);
						}

						if (trackProperties.length > 1)
						{
							trackData.addTrackInfo(Base64.copyValueOf("",678/154), trackProperties[1]);
							try
							{
								int timescale = Integer.parseInt(trackProperties[1]);
								trackData.setTimescale(timescale);
							}
							catch (Exception e)
							{
							}
						}

						if (trackData.isAudio())
						{
							if (trackProperties.length > 2)
							{
								trackData.addTrackInfo(Base64.copyValueOf("", 12 - -31), trackProperties[2]);
								try
								{
									int channels = Integer.parseInt(trackProperties[2]);
									trackData.setChannelCount(channels);
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",49*19)))
			{
				if (trackData != null)
				{
					int offset = line.indexOf(" ");
					if (offset >= 0)
					{
						// Each non-empty entry is split into a key, trimmed and lowercased, and a
						// trimmed value, then added to the track info.
						String fmtpinfo[] = line.substring(offset + 1).trim().split(Base64.copyValueOf("", -47 - -35));
						for (int j = 0; j < fmtpinfo.length; j++)
						{
							String val = fmtpinfo[j].trim();
							if (val.length() != 0)
							{
								offset = val.indexOf("");
								if (offset >= 0)
								{
									String propName = val.substring(0, offset).trim().toLowerCase();
									String propVal = val.substring(offset + 1).trim();
									trackData.addTrackInfo(propName, propVal);
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("", 14 - 23)))
			{
				if (trackData != null)
				{
					int offset = line.indexOf("");
					if (offset >= 0)
						trackData.setTrackId(line.substring(offset + 1));
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",41*35)))
			{
				if (trackData != null)
				{
					int offset = line.indexOf("");
					if (offset >= 0)
					{
						String tvalue = line.substring(offset + 1).trim();
						trackData.addTrackInfo(FileChunk.getChars(39 * 39, ""), tvalue);
					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("", 5 - -33)))
			{
				if (trackData != null)
				{
					int offset = line.indexOf("");
					if (offset >= 0)
					{
						String specialppacketinfo[] = line.substring(offset + 1).trim().split(Base64.copyValueOf("", 60 - 38));
						if (specialppacketinfo.length >= 2)
						{
							String sizeparts[] = specialppacketinfo[1].split(Base64.copyValueOf("", 36 + 15));
							if (sizeparts.length >= 2)
							{
								try
								{
									int tw = Integer.parseInt(sizeparts[0]);
									int th = Integer.parseInt(sizeparts[1]);
									trackData.setFrameWidth(tw);
									trackData.setFrameHeight(th);
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(45 - -27, "")))
			{
				// Three attributes combine into the 64-bit SSRC field. This one replaces the high
				// 32 bits and keeps the low 32. With an existing 0xABCD and a parsed 5, the result
				// is (5 << 32) + 0xABCD. A failed parse leaves longParam at 0 and still clears the
				// high half.
				long longParam = 0;
				int offset = line.indexOf("");
				if (offset >= 0)
				{
					String ssrcinfo[] = line.substring(offset + 1).trim().split(Base64.copyValueOf("", 1 - 55));
					if (ssrcinfo.length > 0)
					{
						int radix = 10;
						// A fixed two-character prefix switches parsing to hexadecimal and is
						// stripped first; otherwise the value is read as decimal.
						if (ssrcinfo[0].startsWith(Base64.copyValueOf("", 82 + 101)))
						{
							radix = 16;
							ssrcinfo[0] = ssrcinfo[0].substring(2);
						}
						try
						{
							longParam = Long.parseLong(ssrcinfo[0], radix);
						}
						catch (Exception e)
						{
						}
						if (trackData != null)
							trackData.setSSRC((trackData.getSSRC() & 0xFFFFFFFFL) + (longParam << 32));
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(9 * 55, "")))
			{
				// Keeps the high 32 bits and adds the parsed value as the low part. Because it is
				// added rather than masked, a value wider than 32 bits carries into the high half.
				long longParam = 0;
				int offset = line.indexOf("");
				if (offset >= 0)
				{
					String concatinfo[] = line.substring(offset + 1).trim().split(FileChunk.getChars(43 * 61, ""));
					if (concatinfo.length > 0)
					{
						int radix = 10;
						if (concatinfo[0].startsWith(Base64.copyValueOf("", 1245 / 244)))
						{
							radix = 16;
							concatinfo[0] = concatinfo[0].substring(2);
						}
						try
						{
							longParam = Long.parseLong(concatinfo[0], radix);
						}
						catch (Exception e)
						{
						}
						if (trackData != null)
							trackData.setSSRC((trackData.getSSRC() & 0xFFFFFFFF00000000L) + (longParam));
					}
				}
			}
			else if (line.startsWith(FileChunk.getChars(2 + 107, "")))
			{
				// Replaces the whole SSRC value, discarding anything set by the two half-setting
				// attributes before it.
				long longParam = 0;
				int offset = line.indexOf("");
				if (offset >= 0)
				{
					String fileinfo[] = line.substring(offset + 1).trim().split(FileChunk.getChars(41 * 61, ""));
					if (fileinfo.length > 0)
					{
						int radix = 10;
						if (fileinfo[0].startsWith(FileChunk.getChars(140/45, "")))
						{
							radix = 16;
							fileinfo[0] = fileinfo[0].substring(2);
						}
						try
						{
							longParam = Long.parseLong(fileinfo[0], radix);
						}
						catch (Exception e)
						{

						}
						if (trackData != null)
							trackData.setSSRC(longParam);
					}
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(47 - 5, "")))
			{
				String title = line.substring(2).trim();
				if (title.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(61 * 31, ""), title);
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(60 - -19, "")))
			{
				// The origin is split into fields: index 1 is the session id, index 2 the version
				// and index 5 the address. Unparsable numbers are stored as -1, and missing fields
				// are not set at all.
				String origin = line.substring(2).trim();
				if (origin.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(63 * 41, ""), origin);

					String parts[] = origin.split(Base64.copyValueOf("", -13 - -27));
					if (parts.length > 1)
					{
						long id = -1;
						try
						{
							id = Long.parseLong(parts[1]);
						}
						catch (Exception e)
						{

						}
						stream.setStreamSessionId(id);
					}

					if (parts.length > 2)
					{
						long streamSessionVersion = -1;
						try
						{
							streamSessionVersion = Long.parseLong(parts[2]);
						}
						catch (Exception e)
						{

						}
						stream.setStreamSessionVersion(streamSessionVersion);
					}

					if (parts.length > 5)
					{
						String origAddress = parts[5];
						stream.setStreamSessionIp(origAddress);
					}
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(34 + 118, "")))
			{
				String emailproperty = line.substring(2).trim();
				if (emailproperty.length() > 0)
				{
					stream.addStreamInfo(Base64.copyValueOf("",7*45), emailproperty);
				}
			}
			else if (trackData == null && line.startsWith(Base64.copyValueOf("",19*13)))
			{
				String phoneproperty = line.substring(2).trim();
				if (phoneproperty.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(47 * 47, ""), phoneproperty);
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(710 / 114, "")))
			{
				String pt2property = line.substring(2).trim();
				if (pt2property.length() > 0)
				{
					stream.addStreamInfo(Base64.copyValueOf("",239/50), pt2property);
				}
			}
			else if (trackData == null && line.startsWith(Base64.copyValueOf("", 29 - 22)))
			{
				String informationproperty = line.substring(2).trim();
				if (informationproperty.length() > 0)
				{
					stream.addStreamInfo(Base64.copyValueOf("", 37 * 23), informationproperty);
				}
			}
			else if (trackData == null && line.startsWith(Base64.copyValueOf("",970/236)))
			{
				String bandwidthproperty = line.substring(2).trim();
				if (bandwidthproperty.length() > 0)
				{
					stream.addStreamInfo(Base64.copyValueOf("", 33 * 21), bandwidthproperty);
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",59*27)))
			{
				// Before any track, the connection value sets the stream host and, through
				// rtspttl, the TTL for later tracks. Inside a track it sets that track's host and
				// TTLs directly and is also kept in the track info. Only positive TTLs are
				// applied.
				String cUserInfo = line.substring(2).trim();
				if (trackData == null)
				{
					if (cUserInfo.length() > 0)
					{
						stream.addStreamInfo(FileChunk.getChars(32 - 1, ""), cUserInfo);

						String[] cUserParts = cUserInfo.split(FileChunk.getChars(58 + 34, ""));
						if (cUserParts.length >= 3)
						{
							String clientaddress = cUserParts[2].trim();
							int offset = clientaddress.indexOf("");
							String clientttl = null;
							if (offset >= 0)
							{
								clientttl = clientaddress.substring(offset + 1);
								clientaddress = clientaddress.substring(0, offset);
							}
							if (clientttl != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(clientttl);
								}
								catch (Exception e)
								{

								}
								if (ttl > 0)
									rtspttl = ttl;
							}
							stream.setHost(clientaddress);
						}
					}
				}
				else
				{
					String[] cUserParts = cUserInfo.split(Base64.copyValueOf("",-46- -15));
					if (cUserParts.length >= 3 )
					{
						String clientaddress = cUserParts[2].trim();
						int offset = clientaddress.indexOf("");
						String clientttl = null;
						if (offset >= 0)
						{
							clientttl = clientaddress.substring(offset + 1);
							clientaddress = clientaddress.substring(0, offset);
						}
						if (clientttl != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(clientttl);
							}
							catch (Exception e)
							{

							}
							if (ttl > 0)
							{
								trackData.setRTPTTL(ttl);
								trackData.setRTCPTTL(ttl);
							}
						}
						trackData.setHost(clientaddress);
					}
					if (cUserInfo.length() > 0)
						trackData.addTrackInfo(Base64.copyValueOf("",40- -59), cUserInfo);
				}
			}
			else if (line.startsWith(FileChunk.getChars(9 - 38, "")))
			{
				if (trackData != null)
				{
					int offset = line.indexOf("");
					if (offset >= 0)
					{
						line = line.substring(offset + 1).trim();
					}
					try
					{
						// The value is multiplied by 1024 through the shift, so 128 is stored as
						// 131072. Non-numeric values leave the bitrate unset.
						trackData.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{

					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",60- -2)))
			{
				// The same line type is stored as stream info or track info, depending on whether
				// a track is open.
				String zInfo = line.substring(2).trim();
				if (zInfo.length() > 0)
				{
					if (trackData == null)
						stream.addStreamInfo(Base64.copyValueOf("", 67 - 42), zInfo);
					else
						trackData.addTrackInfo(FileChunk.getChars(20 - -47, ""), zInfo);
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(35 * 17, "")))
			{
				String rProperty = line.substring(2).trim();
				if (rProperty.length() > 0)
				{
					stream.addStreamInfo(Base64.copyValueOf("", 37 * 63), rProperty);
				}
			}
			else if (trackData == null && line.startsWith(Base64.copyValueOf("",33-4)))
			{
				String tProperty = line.substring(2).trim();
				if (tProperty.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(-9 - -2, ""), tProperty);
				}
			}
			else if (trackData == null && line.startsWith(FileChunk.getChars(-58 - 5, "")))
			{
				String kinfo = line.substring(2).trim();
				if (kinfo.length() > 0)
				{
					stream.addStreamInfo(FileChunk.getChars(-89 + 108, ""), kinfo);
				}
			}
			else if (line.startsWith(Base64.copyValueOf("",7*39)))
			{
				// Only applies inside a track. When the first parameter ends with a fixed suffix,
				// the track is marked interleaved. The matching key's value is then read as an RTP
				// channel and an RTCP channel when a separator follows at least one character;
				// otherwise only the RTP channel is set.
				if (trackData != null)
				{
					String cinfo = line.substring(2).trim();
					int offset = cinfo.indexOf("");
					if (offset >= 0)
					{
						String tcpParams[] = cinfo.substring(offset + 1).trim().split(FileChunk.getChars(23 * 43, ""));
						if (tcpParams[0].endsWith(FileChunk.getChars(261 / 46, "")))
						{
							trackData.setInterleaved(true);
							for (int j = 1; j < tcpParams.length; j++)
							{
								String keyValue = tcpParams[j].trim();
								if (keyValue.startsWith(Base64.copyValueOf("", 102 + 97)))
								{
									int offsetj = keyValue.indexOf("");
									if (offsetj >= 0)
									{
										String keyValueVal = keyValue.substring(offsetj + 1);
										int offsetk = keyValueVal.indexOf("");
										if (offsetk > 0)
										{
											try
											{
												int rtpport = Integer.parseInt(keyValueVal.substring(0, offsetk));
												int rtcpport = Integer.parseInt(keyValueVal.substring(offsetk + 1));

												trackData.setRTPInPortNum(rtpport);
												trackData.setRTCPInPortNum(rtcpport);
											}
											catch (Exception e)
											{
											}
										}
										else
										{
											try
											{
												// a single channel without separator uses the whole value
												int rtpport = Integer.parseInt(offsetk < 0 ? keyValueVal : keyValueVal.substring(0, offsetk));
												trackData.setRTPInPortNum(rtpport);
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.copyValueOf("", 59 + 113)))
			{
				// Generic attributes are split into key and value. Without a separator the whole
				// text is the key and the value is null. They go to the open track, or to the
				// stream before any track exists.
				String otherinfo = line.substring(2).trim();
				if (otherinfo.length() != 0)
				{
					int offset = otherinfo.indexOf("");
					String key = null;
					String value = null;
					if (offset >= 0)
					{
						key = otherinfo.substring(0, offset).trim();
						value = otherinfo.substring(offset + 1).trim();
					}
					else
						key = otherinfo;
					if (trackData != null)
						trackData.addTrackInfo(key, value);
					else
						stream.addStreamAttribute(key, value);
				}
			}
			// Every line, matched or not, is appended. The buffer is reset only when a track is
			// added, so the first track's announce text also contains all session-level lines.
			// Each later track's text starts at its own media line.
			announceData += line + "\n";
		}

		// Finalizes the last open track with the same default-id replacement used when a new media
		// line arrives.
		if (trackData != null)
		{
			trackData.setAnnounceData(announceData);
			if (trackData.getTrackId().equals(FileChunk.getChars(37 * 31, "")))
			{
				if (trackData.isVideo())
					trackData.setTrackId(FileChunk.getChars(39 * 3, ""));
				if (trackData.isAudio())
					trackData.setTrackId(Base64.copyValueOf("",112-14));
			}

			stream.addTrack(trackData);
		}

		// Runs only after all tracks are attached, so codec configuration can be derived from
		// their accumulated track info.
		stream.extractCodecConfigFromTrackInfo();

		return stream;
	}

	/**
	 * Prefixes the configuration from formatH264CodecConfig with five bytes: 7 + 16 = 23 (0x17),
	 * followed by four zeros. This is the same video header writeCodecConfig uses. The result is
	 * five bytes longer than the configuration.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] _sps, List<byte[]> _pps, byte[] _profile)
	{
		byte[] result = null;
		byte[] codecConfig = formatH264CodecConfig(_sps, _pps, _profile);
		if (codecConfig != null)
		{
			result = new byte[5 + codecConfig.length];
			// key frame, AVC
			result[0] = (byte) (7 + (1 << 4));
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;
			result[4] = 0;

			System.arraycopy(codecConfig, 0, result, 5, codecConfig.length);
		}
		return result;
	}

	/**
	 * Byte 0 is 1, and bytes 1 to 3 hold profile bytes. Then come two fixed bytes, a two-byte
	 * big-endian SPS length, the SPS itself, a one-byte PPS count, and each PPS preceded by its
	 * own two-byte big-endian length. With a 10-byte SPS and two 4-byte PPS entries, the length is
	 * 8 + 10 + 1 + 2 * (2 + 4) = 31 bytes. _sps and _pps must not be null.
	 */
	public static byte[] formatH264CodecConfig(byte[] _sps, List<byte[]> _pps, byte[] _profile)
	{
		byte[] codecConfig = null;

		int length = 8 + _sps.length + 1;
		for (byte[] pps : _pps)
			length += 2 + pps.length;

		codecConfig = new byte[length];

		codecConfig[0] = 1;

		boolean hasProfile = false;
		// A profile array shorter than three bytes is ignored, and bytes 1 to 3 of the SPS are
		// used instead, so the SPS must then be at least four bytes long.
		if (_profile != null && _profile.length >= 3)
		{
			codecConfig[1] = _profile[0];
			codecConfig[2] = _profile[1];
			codecConfig[3] = _profile[2];
			hasProfile = true;
		}
		if (!hasProfile)
		{
			codecConfig[1] = _sps[1];
			codecConfig[2] = _sps[2];
			codecConfig[3] = _sps[3];
		}

		codecConfig[4] = (byte) (255);
		// 224 | 1 = 225; its low five bits give a count of one SPS, matching the single SPS
		// written below.
		codecConfig[5] = (byte) (224 | 1);
		// The SPS length is stored big-endian in two bytes, so lengths above 65535 lose their high
		// bits.
		codecConfig[6] = (byte) ((_sps.length >> 8) & 255);
		codecConfig[7] = (byte) ((_sps.length) & 255);

		System.arraycopy(_sps, 0, codecConfig, 8, _sps.length);

		// Only the low eight bits of the PPS count are stored; 256 entries would be recorded as 0
		// while all of them are still written.
		codecConfig[8 + _sps.length] = (byte) (_pps.size() & 255);

		// The write position starts right after the count byte and advances by 2 + length per PPS,
		// which fills the array exactly to the computed length.
		int bufWritePos = 9 + _sps.length;
		for (byte[] pps : _pps)
		{
			codecConfig[bufWritePos + 0] = (byte) ((pps.length >> 8) & 255);
			codecConfig[bufWritePos + 1] = (byte) ((pps.length & 255));

			System.arraycopy(pps, 0, codecConfig, bufWritePos + 2, pps.length);

			bufWritePos += 2 + pps.length;
		}

		return codecConfig;
	}
}
