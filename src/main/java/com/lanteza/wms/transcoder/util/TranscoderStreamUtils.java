/*
 * Loads transcoder templates from XML into the transcoder model, and holds helpers that convert
 * codec, fit-mode and encoder-implementation names to ids and back. loadTemplate parses the file
 * and passes each stream element to loadTemplateStream, which registers a destination and then
 * fills in its video and audio parts. It passes each name-group element to
 * loadTemplateStreamNameGroup, which builds members and their renditions. After that it reads
 * source-video settings and properties, and initialises the source last. A failure inside one
 * stream or name group is logged there and the loop goes on to the next. The other helpers publish
 * an AMF metadata packet through a Publisher and turn a raw four-bytes-per-pixel frame into a
 * BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds static members only and has no fields, so calls share no state beyond the model objects
 * passed in; each loader builds its own XPath instance.
 */
public class TranscoderStreamUtils
{
	/**
	 * Turns a packed four-character code into a string, with the lowest byte as the first
	 * character.
	 */
	public static String fourccToString(int variantId)
	{
		// Returned unchanged when the id is zero or negative, so any value with the high bit set
		// skips the conversion.
		String variantName = Base64.copyValueOf("", 23 - -61);

		byte[] rawString = new byte[4];
		if (variantId > 0)
		{
			// Unpacks low byte first: 0x44434241 gives bytes 0x41, 0x42, 0x43, 0x44, which read as
			// "ABCD".
			rawString[3] = (byte) ((variantId >> 24) & 0xFF);
			rawString[2] = (byte) ((variantId >> 16) & 0xFF);
			rawString[1] = (byte) ((variantId >> 8) & 0xFF);
			rawString[0] = (byte) (variantId & 0xFF);

			try
			{
				// The String(byte[]) constructor decodes with the platform default charset; if it
				// fails, the default name set above is kept.
				variantName = new String(rawString);
			}
			catch (Exception e)
			{
			}
		}

		return variantName;

	}

	/**
	 * Matches the profile name case-insensitively against two keys and returns 2 or 5, or 0 when
	 * neither matches; the argument must be non-null because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String videoProfileStr)
	{
		int videoProfile = 0;

		if (videoProfileStr.equalsIgnoreCase(FileChunk.getChars(11 * 7, "")))
			videoProfile = 2;
		else if (videoProfileStr.equalsIgnoreCase(Base64.copyValueOf("", 29 * 3)))
			videoProfile = 5;

		return videoProfile;
	}

	public static int frameSizeFitModeToId(String frameSizeFitModeStr)
	{
		// 0 means "not recognised"; loadTemplateStreamVideo only applies ids greater than zero.
		int frameSizeFitMode = 0;

		// The keys are tested in order and the first match wins.
		if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.getChars(874 / 224, "")))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", 128 / 33)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", 49 * 57)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", 51 - -8)))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.getChars(47 - 13, "")))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.getChars(90 + 64, "")))
			frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;

		return frameSizeFitMode;
	}

	/**
	 * Inverse of frameSizeFitModeToId; loadTemplateStreamVideo uses it to turn the current mode
	 * into the fallback text for the XML lookup.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		// Kept for any id not listed in the switch, including 0.
		String frameSizeFitModeStr = FileChunk.getChars(519 / 83, "");
		switch (frameSizeFitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				frameSizeFitModeStr = Base64.copyValueOf("", -37 - -22);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				frameSizeFitModeStr = FileChunk.getChars(1361 / 227, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				frameSizeFitModeStr = Base64.copyValueOf("", 37 - 27);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				frameSizeFitModeStr = FileChunk.getChars(-19 - -63, "");
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				frameSizeFitModeStr = Base64.copyValueOf("", 1369 / 243);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				frameSizeFitModeStr = Base64.copyValueOf("", 15 * 59);
				break;
		}
		return frameSizeFitModeStr;
	}

	/**
	 * Lowercases the input first, so the prefix tests below ignore case; a null string throws from
	 * toLowerCase.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodec, String videoImplementationStr)
	{
		String tmpStr = videoImplementationStr.toLowerCase();

		int videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
		// Only codec 7 is mapped; any other codec, including the -1 left by an absent or unknown
		// codec, returns the default implementation.
		switch (videoCodec)
		{
			default:
				break;
			case 7: // h264
				// Prefixes are checked in order and the first hit decides, so a name that matches
				// both an earlier and a later prefix gets the earlier id.
				if (tmpStr.startsWith(FileChunk.getChars(81 - 46, "")))
				{
					videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2;
				}
				else if (tmpStr.startsWith(Base64.copyValueOf("", 14 + 121)) || tmpStr.startsWith(FileChunk.getChars(1686 / 249, "")) || tmpStr.startsWith(Base64.copyValueOf("", 55 * 11)))
				{
					videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
				}
				else if (tmpStr.startsWith(Base64.copyValueOf("", 63 * 37)))
				{
					videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2;
				}
				else if (tmpStr.startsWith(FileChunk.getChars(39 * 49, "")) || tmpStr.startsWith(FileChunk.getChars(13 + 29, "")))
				{
					videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA;
				}
				else if (tmpStr.startsWith(FileChunk.getChars(287 / 57, "")))
				{
					videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL;
				}
				break;
		}
		return videoImplementation;
	}

	/**
	 * Reverse of videoEncoderImplementationStringToId; the default implementation, unknown ids and
	 * codecs other than 7 all fall through to the initial string.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodec, int videoImplementation)
	{
		String videoEncoderImplementationStr = FileChunk.getChars(1 + 121, "");
		switch (videoCodec)
		{
			default:
				break;
			case 7: // h264
				switch (videoImplementation)
				{
					default:
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
						videoEncoderImplementationStr = FileChunk.getChars(3 + 1, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
						videoEncoderImplementationStr = FileChunk.getChars(13 * 55, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
						videoEncoderImplementationStr = FileChunk.getChars(51 - -17, "");
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
						videoEncoderImplementationStr = Base64.copyValueOf("", 83 + 71);
						break;
					case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
						videoEncoderImplementationStr = FileChunk.getChars(1265 / 191, "");
						break;

				}
				break;
		}
		return videoEncoderImplementationStr;
	}

	/**
	 * Builds one overlay frame from an overlay element and registers it with the provider under
	 * the frame's index.
	 */
	public static void loadConfigOverlay(Element node, ITranscoderOverlayProvider overlayProvider)
	{
		// The fresh frame's getters act as fallbacks, so any property missing from the XML keeps
		// the frame's built-in value.
		TranscoderVideoOverlayFrame frame = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			frame.setIndex(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(313 / 84, ""), node, frame.getIndex()));
			frame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("", 29 * 23), node, frame.isEnabled()));
			frame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(3 * 45, ""), node, frame.getImagePath()));
			frame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 41 + 47), node, frame.getOpacity()));
			frame.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 62 + 122), node, frame.getX()));
			frame.setY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(409 / 107, ""), node, frame.getY()));

			// Width has no fallback: it is left untouched when absent, and becomes -1 when the
			// text is present but not an integer.
			String tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(456 / 84, ""), node);
			if (tmpStr != null)
			{
				tmpStr = tmpStr.trim();
				if (!tmpStr.startsWith(""))
				{
					int w = -1;
					try
					{
						w = Integer.parseInt(tmpStr);
					}
					catch (Exception e)
					{
					}
					frame.setWidth(w);
				}
			}

			tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(47 * 61, ""), node);
			if (tmpStr != null)
			{
				tmpStr = tmpStr.trim();
				if (!tmpStr.startsWith(""))
				{
					int h = -1;
					try
					{
						h = Integer.parseInt(tmpStr);
					}
					catch (Exception e)
					{
					}
					frame.setHeight(h);
				}
			}

			// Alignment tokens are ORed into a bit mask: tokens matching the entries for 1 and 16
			// give 17. Unknown tokens add nothing, and a repeated token is harmless because OR is
			// idempotent.
			tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(47 * 3, ""), node);
			if (tmpStr != null)
			{
				String[] parts = tmpStr.trim().split("");

				int alignValue = 0;

				String alignValueStr;
				for (int j = 0; j < parts.length; j++)
				{
					alignValueStr = parts[j].trim();
					if (alignValueStr.length() > 0)
					{
						if (alignValueStr.equalsIgnoreCase(Base64.copyValueOf("", 1184 / 234)))
						{
							alignValue |= (1);
						}
						else if (alignValueStr.equalsIgnoreCase(FileChunk.getChars(90 + 92, "")))
						{
							alignValue |= (4);
						}
						else if (alignValueStr.equalsIgnoreCase(FileChunk.getChars(19 * 7, "")))
						{
							alignValue |= (2);
						}
						else if (alignValueStr.equalsIgnoreCase(FileChunk.getChars(38 - 3, "")))
						{
							alignValue |= (16);
						}
						else if (alignValueStr.equalsIgnoreCase(FileChunk.getChars(1093 / 220, "")))
						{
							alignValue |= (64);
						}
						else if (alignValueStr.equalsIgnoreCase(Base64.copyValueOf("", 1280 / 220)))
						{
							alignValue |= (32);
						}
					}
				}
				frame.setAlign(alignValue);
			}
			// Only reached when every read above succeeded, so an overlay whose parsing threw is
			// logged and never registered.
			overlayProvider.addOverlay(frame.getIndex(), frame);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 99 + 123) + ex.toString());
		}
	}

	/**
	 * Runs the XPath against the given node and loads every matching element as an overlay for the
	 * provider.
	 */
	private static void loadConfigOverlays(Element node, String xpathcmd, ITranscoderOverlayProvider overlayProvider)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			XPathExpression expr = xpath.compile(xpathcmd);

			Object result = expr.evaluate(node, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node cNode = nodes.item(i);
					// A non-element match throws ClassCastException, which the catch below logs,
					// ending the loop for the remaining matches.
					loadConfigOverlay((Element) cNode, overlayProvider);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(43 * 49, "") + ex.toString());
		}
	}

	/**
	 * Reads one video element into a new video destination of the stream. Codec comes first
	 * because the implementation lookup and the passthrough bitrate handling depend on it.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element videoNode, String templateFilePath)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			// The video is attached before parsing, so an exception part way leaves it on the
			// stream without init having run.
			TranscoderStreamDestinationVideo streamVideo = stream.addVideo();

			// Becomes true only for a passthrough codec; the bitrate branches below then keep a
			// bitrate string instead of a number.
			boolean bitrateStrSet = false;

			String videoCodecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 123 + 67), videoNode);
			// Stays -1 when the codec element is absent, which later makes the implementation
			// lookup return the default.
			int videoCodec = -1;
			if (videoCodecStr != null)
			{
				videoCodecStr = videoCodecStr.trim();
				if (videoCodecStr.toLowerCase().startsWith(FileChunk.getChars(-30 - 2, "")))
				{
					videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					bitrateStrSet = true;
					streamVideo.setBitrateStr(FileChunk.getChars(44 - 22, ""));
				}
				else if (videoCodecStr.toLowerCase().startsWith(Base64.copyValueOf("", -44 - 4)))
				{
					videoCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					// An unrecognised name is logged, but the -1 is still stored as the codec.
					videoCodec = FLVUtils.videoCodecStringToId(videoCodecStr);
					if (videoCodec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(98 + 55, "") + templateFilePath + "" + stream.getName() + FileChunk.getChars(950 / 213, "") + videoCodecStr);
					}
				}

				streamVideo.setCodec(videoCodec);
			}

			String implementationName = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 1264 / 252), videoNode);
			if (implementationName != null)
			{
				streamVideo.setImplementation(videoEncoderImplementationStringToId(videoCodec, implementationName));
			}

			// The fallback is the current fit mode's own string, so a missing element round-trips
			// to the same mode.
			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1162 / 189, ""), videoNode, frameSizeFitModeToString(streamVideo.getFrameSizeFitMode()));
			if (frameSizeFitModeStr != null)
			{
				frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase();
				int frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitModeStr);
				// Zero means the name was not recognised: the mode stays as it was and a warning
				// names the template, stream and bad value.
				if (frameSizeFitModeId > 0)
				{
					streamVideo.setFrameSizeFitMode(frameSizeFitModeId);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 99 + 43) + templateFilePath + "" + stream.getName() + FileChunk.getChars(18 + 63, "") + frameSizeFitModeStr);
				}
			}

			// A bitrate that takes the first branch stays as text for a passthrough codec. For any
			// other codec it is replaced by a fixed 250000 with a warning. Other values are parsed
			// as an integer, and text that fails to parse becomes 0. Both numeric paths clear the
			// string form.
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(382 / 108, ""), videoNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(620 / 173, "") + templateFilePath + "" + stream.getName() + Base64.copyValueOf("", 869 / 151) + FileChunk.getChars(600 / 99, "") + Base64.copyValueOf("", -60 - 30) + (bitrate));
						streamVideo.setBitrate(bitrate);
						streamVideo.setBitrateStr(null);
					}
					else
					{
						streamVideo.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					streamVideo.setBitrate(bitrate);
					streamVideo.setBitrateStr(null);
				}
			}
			else if (bitrateStrSet)
			{
				// No bitrate element but a passthrough codec: a default bitrate string is still
				// stored so passthrough keeps one.
				streamVideo.setBitrateStr(Base64.copyValueOf("", -7 - 15));
			}

			// Each of these reads falls back to the video's current value, so absent elements
			// leave defaults in place.
			streamVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(62 - 18, ""), videoNode, streamVideo.getGPUID()));
			streamVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 10 - 7), videoNode, streamVideo.getFrameSizeWidth()));
			streamVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(97 + 58, ""), videoNode, streamVideo.getFrameSizeHeight()));
			streamVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 123 - 62), videoNode, streamVideo.getProfile()));
			streamVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(-43 - -20, ""), videoNode, streamVideo.isKeyFrameIntervalFollowSource()));
			streamVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-4 - -44, ""), videoNode, streamVideo.getKeyFrameIntervalMaxInterval()));
			streamVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(252 / 46, ""), videoNode, streamVideo.getKeyFrameIntervalMinInterval()));
			streamVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", -27 - -36), videoNode, streamVideo.getKeyFrameIntervalInterval()));
			streamVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(659 / 108, ""), videoNode, streamVideo.getSkipFrameCount()));

			// Needs at least four tokens, and only the first four are used; a token that is not an
			// integer becomes 0 instead of rejecting the whole rectangle.
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(14 - 12, ""), videoNode);
			if (cropStr != null)
			{
				String[] cropStrRect = cropStr.trim().split("");
				if (cropStrRect.length >= 4)
				{
					int[] crop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(cropStrRect[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					streamVideo.setCrop(crop);
				}
			}

			// Same four-token rule as the crop rectangle, applied to the source rectangle.
			String srcrectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 59 * 53), videoNode);
			if (srcrectStr != null)
			{
				String[] srcVideoRect = srcrectStr.trim().split("");
				if (srcVideoRect.length >= 4)
				{
					int[] srcrect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcrect[i] = 0;
						try
						{
							srcrect[i] = Integer.parseInt(srcVideoRect[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					streamVideo.setSrcRect(srcrect);
				}
			}

			// Parameters go into the video's own encoding map; overlays register on the video
			// itself as the provider.
			loadParameters(videoNode, FileChunk.getChars(-39 - -41, ""), streamVideo.getEncodingParameters());
			loadConfigOverlays(videoNode, FileChunk.getChars(-7 - 3, ""), streamVideo);

			// Runs last so that init sees every value read above.
			streamVideo.init(stream); // init the parameters
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(57 * 13, "") + templateFilePath + "" + stream.getName() + FileChunk.getChars(-15 - 59, "") + ex.toString());
		}
	}

	/**
	 * Reads one audio element into a new audio destination. It follows the same order and
	 * passthrough bitrate rules as the video loader, with a fallback of 96000.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element audioNode, String templateFilePath)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			TranscoderStreamDestinationAudio streamAudio = stream.addAudio();

			boolean bitrateStrSet = false;

			// The codec is found by direct tag lookup instead of XPath; if it is absent, the audio
			// keeps its default codec.
			Node codecNode = XMLUtils.getNodeByTagName(audioNode, Base64.copyValueOf("", -40 - -34));
			if (codecNode != null)
			{
				int audioCodec = -1;

				String audioCodecStr = XMLUtils.getNodeValue(codecNode).trim();
				if (audioCodecStr.toLowerCase().startsWith(Base64.copyValueOf("", 45 * 35)))
				{
					audioCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					bitrateStrSet = true;
					streamAudio.setBitrateStr(Base64.copyValueOf("", 759 / 113));
				}
				else if (audioCodecStr.toLowerCase().startsWith(FileChunk.getChars(913 / 226, "")))
				{
					audioCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (audioCodec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(47 * 31, "") + templateFilePath + "" + stream.getName() + FileChunk.getChars(81 + 26, "") + audioCodecStr);
					}
				}

				streamAudio.setCodec(audioCodec);
			}

			Node implementationNode = XMLUtils.getNodeByTagName(audioNode, Base64.copyValueOf("", -38 - -7));
			if (implementationNode != null)
			{
				// Any implementation element resets the implementation to 0, whatever its content.
				streamAudio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(69 - 45, ""), audioNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();

				if (bitrateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						// The fallback used when the first bitrate branch is taken for a codec
						// that is not passthrough.
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 29 * 5) + templateFilePath + "" + stream.getName() + FileChunk.getChars(536 / 150, "") + Base64.copyValueOf("", 94 - 45) + Base64.copyValueOf("", 571 / 190) + (bitrate));
						streamAudio.setBitrate(bitrate);
						streamAudio.setBitrateStr(null);
					}
					else
					{
						streamAudio.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					streamAudio.setBitrate(bitrate);
					streamAudio.setBitrateStr(null);
				}
			}
			else if (bitrateStrSet)
			{
				streamAudio.setBitrateStr(FileChunk.getChars(15 * 13, ""));
			}

			// Sample rate falls back to the current value when absent.
			streamAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(44 - -45, ""), audioNode, streamAudio.getSampleRate()));

			streamAudio.init(stream); // init the parameters
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(57 * 3, "") + templateFilePath + "" + stream.getName() + Base64.copyValueOf("", 57 - -31) + ex.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element dataNode, String templateFilePath)
	{
	}

	/**
	 * Builds one destination from a stream element and adds it to the transcoder stream, then
	 * fills in its video and audio parts.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamNode, String templateFilePath)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamNode, Base64.copyValueOf("", 996 / 202));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, Base64.copyValueOf("", 3 + 101));
			Node videoNode = XMLUtils.getNodeByTagName(streamNode, Base64.copyValueOf("", 94 + 108));
			Node audioNode = XMLUtils.getNodeByTagName(streamNode, Base64.copyValueOf("", 1276 / 229));
			Node dataNode = XMLUtils.getNodeByTagName(streamNode, FileChunk.getChars(860 / 179, ""));
			Node enabledNode = XMLUtils.getNodeByTagName(streamNode, Base64.copyValueOf("", 63 * 35));

			// A name, an output stream name and at least one of video or audio are required;
			// otherwise the element is skipped with a warning.
			if (nameNode == null || streamNameNode == null || (videoNode == null && audioNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(879 / 217, "") + templateFilePath + Base64.copyValueOf("", 768 / 163));
				return;
			}

			String streamName = XMLUtils.getNodeValue(nameNode);
			String streamNameOut = XMLUtils.getNodeValue(streamNameNode);

			TranscoderStreamDestination stream = new TranscoderStreamDestination();
			stream.setName(streamName);
			stream.setStreamName(streamNameOut);

			// On a name clash, the name is joined with a counter starting at 1 until it is free:
			// if the name and its "1" form are taken, the "2" form is used. Only the destination
			// name changes, not its output stream name.
			if (transcoderStream.getDestination(streamName) != null)
			{
				String newstreamName = streamName;
				int idx = 1;
				while (transcoderStream.getDestination(newstreamName + "" + idx) != null)
				{
					idx++;
				}
				streamName = newstreamName + "" + idx;
				stream.setName(streamName);
			}

			// With no enabled element, the destination keeps its default enable state.
			if (enabledNode != null)
			{
				String enabledStr = XMLUtils.getNodeValue(enabledNode);
				if (enabledStr != null)
				{
					enabledStr = enabledStr.trim().toLowerCase();
					stream.setEnable(enabledStr.startsWith("") || enabledStr.startsWith(""));
				}
			}

			XMLUtils.loadConfigProperies(streamNode, Base64.copyValueOf("", 15 * 27), stream.getProperties());

			// Registered before video and audio load, so those loaders change the stored object,
			// and a failure in them leaves the destination in place.
			transcoderStream.putDestination(streamName, stream);

			if (videoNode != null)
				loadTemplateStreamVideo(stream, (Element) videoNode, templateFilePath);
			if (audioNode != null)
				loadTemplateStreamAudio(stream, (Element) audioNode, templateFilePath);
			if (dataNode != null)
				loadTemplateStreamData(stream, (Element) dataNode, templateFilePath);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 93 - 17) + templateFilePath + Base64.copyValueOf("", 47 + 113) + ex.toString());
		}
	}

	/**
	 * Adds one name/value pair and silently skips the element if either child is missing; Map.put
	 * lets a later duplicate name overwrite an earlier one.
	 */
	private static void loadParameter(Element node, Map<String, String> parameters)
	{
		Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(-58 - -20, ""));
		Node valueNode = XMLUtils.getNodeByTagName(node, Base64.copyValueOf("", 705 / 163));
		if (nameNode != null && valueNode != null)
		{
			String name = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			parameters.put(name, value);
		}
	}

	/**
	 * Collects every parameter element matched by the XPath under the node into the given map, in
	 * document order.
	 */
	private static void loadParameters(Element node, String xpathcmd, Map<String, String> parameters)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			XPathExpression expr = xpath.compile(xpathcmd);

			Object result = expr.evaluate(node, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node cNode = nodes.item(i);
					// A non-element match throws ClassCastException, which the catch below logs,
					// stopping the remaining matches.
					loadParameter((Element) cNode, parameters);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(49 - -30, "") + ex.toString());
		}
	}

	/**
	 * Copies optional rendition fields from XML. A field is changed only when its element is
	 * present, and integer fields only when the value is above zero.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element node, String templateFilePath)
	{
		// Created outside the try, so a failure here reaches the caller instead of being logged.
		XPathFactory xPathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathFactory.newXPath();

		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(23 * 43, ""), node, null);
			if (nameStr != null)
				rendition.setName(nameStr);

			nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-39 - -46, ""), node, null);
			if (nameStr != null)
			{
				// The first matching type name sets code 8, 9 or 18; an unmatched name leaves the
				// type unchanged.
				if (nameStr.equalsIgnoreCase(Base64.copyValueOf("", 11 * 29)))
					rendition.setType(8);
				else if (nameStr.equalsIgnoreCase(FileChunk.getChars(65 - 47, "")))
					rendition.setType(9);
				else if (nameStr.equalsIgnoreCase(FileChunk.getChars(692 / 216, "")))
					rendition.setType(18);
			}

			// -1 is the "absent" marker, so 0 and negative values are ignored as well.
			int value = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1125 / 241), node, -1);
			if (value > 0)
				rendition.setBitrateTotal(value);

			value = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 884 / 223), node, -1);
			if (value > 0)
				rendition.setBitrateAudio(value);

			value = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 51 * 47), node, -1);
			if (value > 0)
				rendition.setBitrateVideo(value);

			nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(39 + 48, ""), node, null);
			if (nameStr != null)
				rendition.setVideoCodecId(nameStr);

			nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(58 - 35, ""), node, null);
			if (nameStr != null)
				rendition.setAudioCodecId(nameStr);

			nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-28 + 53, ""), node, null);
			if (nameStr != null)
				rendition.setWowzaAudioOnly(nameStr.toLowerCase().startsWith("") || nameStr.toLowerCase().startsWith(""));

			value = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(34 - 52, ""), node, -1);
			if (value > 0)
				rendition.setWidth(value);

			value = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(57 - 37, ""), node, -1);
			if (value > 0)
				rendition.setHeight(value);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 66 + 3) + templateFilePath + FileChunk.getChars(51 * 47, "") + ex.toString());
		}

	}

	/**
	 * Creates a group member only when it has a name element, loads its renditions, and adds it to
	 * the group.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup streamNameGroup, Element streamMemberNode, String templateFilePath)
	{
		XPathFactory xPathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathFactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamMemberNode, Base64.copyValueOf("", 77 + 47));

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);

				TranscoderStreamNameGroupMember streamNameGroupMember = new TranscoderStreamNameGroupMember();
				streamNameGroupMember.setName(name);

				XPathExpression expr;
				Object result;
				NodeList list;

				expr = xpath.compile(Base64.copyValueOf("", 47 * 43));
				result = expr.evaluate(streamMemberNode, XPathConstants.NODESET);
				Node cNode;
				list = (NodeList) result;
				if (list != null)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						cNode = list.item(i);
						// Every rendition element loads into the member's single
						// MediaListRendition, so with several elements a later one overrides the
						// fields it sets.
						loadTemplateStreamNameGroupMemberRendition(streamNameGroupMember.getMediaListRendition(), (Element) cNode, templateFilePath);
					}
				}

				// The member is added only after all renditions load; an exception before this
				// point drops the member and logs the error.
				streamNameGroup.addMember(streamNameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 5 * 25) + templateFilePath + FileChunk.getChars(82 + 126, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(31 - 18, "") + templateFilePath + FileChunk.getChars(43 - -61, "") + ex.toString());
		}

	}

	/**
	 * Creates a name group from an element with a name, loads each member element into it, then
	 * registers the group on the transcoder stream.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element streamNameGroupNode, String templateFilePath)
	{
		XPathFactory xPathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathFactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamNameGroupNode, Base64.copyValueOf("", 5 * 51));

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);

				TranscoderStreamNameGroup streamNameGroup = new TranscoderStreamNameGroup();
				streamNameGroup.setName(name);

				XPathExpression expr;
				Object result;
				NodeList list;

				expr = xpath.compile(Base64.copyValueOf("", 23 * 57));
				result = expr.evaluate(streamNameGroupNode, XPathConstants.NODESET);
				Node cNode;
				list = (NodeList) result;
				if (list != null)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						cNode = list.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, streamNameGroup, (Element) cNode, templateFilePath);
					}
				}

				// Registered only after its members are loaded, so a failure in the XPath step
				// leaves no partial group.
				transcoderStream.getNameGroups().addNameGroup(streamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(113 + 56, "") + templateFilePath + Base64.copyValueOf("", 81 + 111));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(50 - 43, "") + templateFilePath + FileChunk.getChars(45 - -7, "") + ex.toString());
		}

	}

	/**
	 * Parses the template file and applies streams, name groups, source-video settings and
	 * properties, in that order. The source is initialised last so that it sees everything loaded.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(87 + 60, "") + templateFilePath);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs are resolved while parsing the template
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI; a missing file or parse
			// error throws, and the catch below logs it, so nothing is applied.
			Document doc = dBuilder.parse(templateFilePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element rootElement = doc.getDocumentElement();

				XPathExpression expr;
				Object result;
				NodeList list;
				expr = xpath.compile(FileChunk.getChars(1317 / 219, ""));
				result = expr.evaluate(rootElement, XPathConstants.NODESET);
				Node cNode;
				list = (NodeList) result;
				if (list != null)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						cNode = list.item(i);
						// loadTemplateStream catches its own errors, so a bad stream is logged and
						// the loop continues.
						loadTemplateStream(transcoderStream, (Element) cNode, templateFilePath);
					}
				}

				expr = xpath.compile(Base64.copyValueOf("", 101 + 83));
				result = expr.evaluate(rootElement, XPathConstants.NODESET);
				list = (NodeList) result;
				if (list != null)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						cNode = list.item(i);
						// Name groups are loaded after all streams.
						loadTemplateStreamNameGroup(transcoderStream, (Element) cNode, templateFilePath);
					}
				}

				// Source-video settings are read from the root element and go into the source's
				// video object.
				TranscoderStreamSourceVideo streamSourceVideo = transcoderStream.getSource().getVideo();

				loadParameters(rootElement, FileChunk.getChars(18 + 7, ""), streamSourceVideo.getEncodingParameters());

				// deinterlacing
				streamSourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("", 19 * 49), rootElement, streamSourceVideo.isDeinterlace()));

				// overlays
				loadConfigOverlays(rootElement, Base64.copyValueOf("", 31 - -41), transcoderStream.getSource().getVideo());
				// Source properties and transcoder-wide properties come from separate property
				// keys and go into separate maps.
				XMLUtils.loadConfigProperies(rootElement, Base64.copyValueOf("", 117 - 1), transcoderStream.getSource().getProperties());

				// Properties
				XMLUtils.loadConfigProperies(rootElement, FileChunk.getChars(89 + 1, ""), liveStreamTranscoder.getProperties());

				// initialize the stream source
				transcoderStream.getSource().init(transcoderStream);
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged with the template path; settings applied before the failure
			// stay in place.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 45 * 37) + templateFilePath + FileChunk.getChars(11 * 33, "") + ex.toString());
		}
	}

	/**
	 * Builds an AMF data packet with an optional frame-count track and an optional video track,
	 * and adds it to the publisher at timecode tc.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoFrameCount, long videoLength, byte[] videoId, long width, long height, double frameRate, long tc)
	{
		try
		{
			AMFDataMixedArray level1 = new AMFDataMixedArray();
			AMFDataArray level1Array = new AMFDataArray();

			// The frame-count track and its keys are added only for a positive frame count.
			if (videoFrameCount > 0)
			{
				AMFDataObj trackObj = new AMFDataObj();

				trackObj.put(FileChunk.getChars(31 * 27, ""), new AMFDataItem(videoLength));
				trackObj.put(FileChunk.getChars(129 / 33, ""), new AMFDataItem(Base64.copyValueOf("", 269 / 51)));

				AMFDataArray subArray = new AMFDataArray();

				AMFDataObj trackIdObj = new AMFDataObj();
				trackIdObj.put(Base64.copyValueOf("", 61 * 11), new AMFDataItem(FileChunk.getChars(513 / 95, "")));
				subArray.add(trackIdObj);

				trackObj.put(Base64.copyValueOf("", -47 - 39), "");

				// The cast keeps only the low 32 bits of the count.
				int videoFrameCountInt = (int) videoFrameCount;
				// Math.round with a long argument resolves to the float overload, which returns
				// int.
				int videoLengthInt = Math.round(videoLength);

				String subKey = FileChunk.getChars(37 * 13, "");

				if (videoId != null)
					trackObj.put(FileChunk.getChars(69 + 46, ""), BufferUtils.encodeHexString(videoId));

				level1.put(FileChunk.getChars(-18 - -48, ""), new AMFDataItem(videoFrameCountInt));
				level1.put(Base64.copyValueOf("", 531 / 93), new AMFDataItem(videoLengthInt));
				level1.put(FileChunk.getChars(63 - 31, ""), new AMFDataItem(subKey));

				level1Array.add(trackObj);
			}

			// Only width is checked; height is cast and stored as given, even when zero.
			if (width > 0)
			{
				AMFDataObj trackObj = new AMFDataObj();

				trackObj.put(FileChunk.getChars(99 - 96, ""), "");

				int widthInt = (int) width;
				int heightInt = (int) height;
				String videoCodecId = Base64.copyValueOf("", 57 * 31);

				level1.put(Base64.copyValueOf("", 43 + 121), new AMFDataItem(videoCodecId));
				level1.put(Base64.copyValueOf("", 758 / 128), new AMFDataItem(widthInt));
				level1.put(Base64.copyValueOf("", -3 - 39), new AMFDataItem(heightInt));
				level1.put(FileChunk.getChars(25 + 115, ""), new AMFDataItem(frameRate));

				level1Array.add(trackObj);
			}

			// The track array is stored even when neither track was added, leaving it empty.
			level1.put(Base64.copyValueOf("", 43 - -21), level1Array);

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars(13 - 42, "")));
			// The list holds a name item followed by the mixed array, and is serialized as one
			// data payload.
			dataList.add(level1);

			byte[] dataBytes = dataList.serialize();

			WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.class).info(FileChunk.getChars(-36 - 44, "") + publisher.getAppInstance().getContextStr() + Base64.copyValueOf("", 47 * 59));

			// The full serialized length is passed together with the caller's timecode.
			publisher.addDataData(dataBytes, dataBytes.length, tc);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.class).error(FileChunk.getChars(51 + 38, "") + ex.toString());
		}
	}

	/**
	 * Converts a native frame to an RGB image, using four bytes per pixel. Returns null when the
	 * size checks fail or an exception is logged.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bufferedImage = null;

		try
		{
			// Requires positive dimensions and at least width*height*4 bytes: a 2x2 frame needs 16
			// bytes.
			if ((nativeImage.width > 0) && (nativeImage.height > 0) && (nativeImage.bytes != null) && (nativeImage.bytes.length >= (nativeImage.width * nativeImage.height) << 2))
			{
				bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				if (bufferedImage != null)
				{
					int width = nativeImage.width;
					int height = nativeImage.height;

					byte[] frameData = nativeImage.bytes;
					int[] intFrameData = new int[width * height];

					int intPixelIdx = 0;

					for (int y = 0; y < height; y++)
					{
						for (int x = 0; x < width; x++)
						{
							// The pixel starts at 0, so the decrement makes it 0xFFFFFFFF.
							// Shifting in bytes 2, 1 and 0 of the pixel gives, for bytes
							// 0x10,0x20,0x30,x, the value 0xFF302010. The fourth byte is never
							// read.
							intFrameData[intPixelIdx]--;
							intFrameData[intPixelIdx] <<= 8;
							intFrameData[intPixelIdx] += (frameData[(intPixelIdx << 2) + 2] & 0xff);
							intFrameData[intPixelIdx] <<= 8;
							intFrameData[intPixelIdx] += (frameData[(intPixelIdx << 2) + 1] & 0xff);
							intFrameData[intPixelIdx] <<= 8;
							intFrameData[intPixelIdx] += (frameData[(intPixelIdx << 2) + 0] & 0xff);
							intPixelIdx++;
						}
					}

					// A scansize equal to the width writes all rows in one call.
					bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, intFrameData, 0, nativeImage.width);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(53 * 29, "") + ex.toString());
		}
		return bufferedImage;
	}

	/**
	 * Returns the value of a boolean flag under the template's root element, not just whether the
	 * file exists.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
		boolean templateExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(16 - 59, "") + templateName);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs are resolved while parsing the template
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(templateName);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				// A missing flag gives false; any parse or I/O error also ends with false, through
				// the catch below.
				templateExists = XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(52 + 33, ""), rootElement, false);
			}
		}
		catch (Exception ex)
		{
			// Logs the error and also prints the stack trace before returning false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.copyValueOf("", 702 / 157) + templateName + FileChunk.getChars(635 / 112, "") + ex.toString());
			ex.printStackTrace();
		}
		return templateExists;
	}

}
