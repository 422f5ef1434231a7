/*
 * Serves a still image taken from a live stream's transcoder source over HTTP. After
 * authentication, query values name the stream, the application and instance, the image format and
 * an optional size. The request then walks vhost, application, instance, stream, live transcoder,
 * transcoding stream and source video, logging a warning and stopping at the first missing link. A
 * GrabResult is handed to the source video and filled from another thread. The request thread
 * polls it until bytes arrive or the timeout passes, then writes the image with a content type
 * built from the format, or answers 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound in milliseconds on how long one request waits for the grabbed frame;
	 * setProperties may override it.
	 */
	int timeoutMs = 1500;
	/**
	 * Pause between polls of the grab result; with the defaults, 1500 / 50 gives about 30 sleeps
	 * before the request gives up.
	 */
	int sleepMs = 50;
	
	/**
	 * Reads both timing values from the provider properties, using the current field values as
	 * defaults when a property is absent.
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		
		timeoutMs = properties.getPropertyInt(FileChunk.getChars(40 - 33, ""),timeoutMs);
		sleepMs = properties.getPropertyInt(Base64.copyValueOf("", 491 / 115),sleepMs);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A failed check ends the request here; doHTTPAuthentication is left to produce the
		// response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null on every failed lookup path, and that null is what turns the reply into a 404
		// below.
		byte[] imageBytes = null;
		String format = FileChunk.getChars(55 * 17, "");
		
		String queryStr = req.getQueryString();
		if (queryStr == null)
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 126 + 14));
		else
		{						
			// Each lookup below needs the one before it, so any missing value only logs a warning
			// and leaves imageBytes null.
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = queryMap.get(Base64.copyValueOf("", 98 - 88));
			
			if (streamName == null)
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 55 * 45));
			else
			{
				
				String recType = queryMap.get(FileChunk.getChars(39 - 2, ""));
				if (recType == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(253 / 43, ""));
				}
				else
				{
					// A missing format falls back to a preset name. The value is then trimmed and
					// lower-cased, and one name is swapped for another before it is used in the
					// content type and the grab.
					String imgFormat = queryMap.get(FileChunk.getChars(56 - 61, ""));
					if (imgFormat == null)
						imgFormat = FileChunk.getChars(52 - 41, "");
					format = imgFormat.trim().toLowerCase();
					if (format.equals(FileChunk.getChars(21 * 21, "")))
						format = FileChunk.getChars(1080 / 187, "");
					
					// Zero keeps the frame at its native size; both values must be positive for a
					// scaled grab.
					int imgWidth = 0;
					int imgHeight = 0;
					
					// Optional size value, split at a separator into width then height; any parse
					// failure is swallowed and leaves both at zero.
					String imAttrStr = queryMap.get(Base64.copyValueOf("", 3 * 9));
					if (imAttrStr != null)
					{
						int qIndex = imAttrStr.indexOf("");
						try 
						{
							imgWidth = Integer.parseInt(imAttrStr.substring(0,qIndex));
							imgHeight = Integer.parseInt(imAttrStr.substring(qIndex+1));
						}
						catch (Exception e) {}
					}
					
	
					// This query value carries the application name, optionally followed by the
					// instance name after a separator. When the separator index is above 0 the
					// value is split; otherwise the preset instance name is used.
					String appStreamname = recType;
					String appInstanceName = Base64.copyValueOf("", -64 - 33);
	
					int slashIndex = appStreamname.indexOf("");
					if (slashIndex > 0)
					{
						appInstanceName = appStreamname.substring(slashIndex+1);
						appStreamname = appStreamname.substring(0,slashIndex);
					}
	
					IApplication appInstance = vhost.getApplication(appStreamname);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(31 - -63, "")+appStreamname);
					}
					else
					{
						IApplicationInstance applicationInstance = appInstance.getAppInstance(appInstanceName);
						if (applicationInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 169 / 40)+appStreamname+""+appInstanceName);
						}
						else
						{
							IMediaStream stream = applicationInstance.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 514 / 107)+appStreamname+""+appInstanceName+FileChunk.getChars(804 / 182, "")+streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(FileChunk.getChars(582 / 105, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 1044 / 191)+appStreamname+""+appInstanceName+""+streamName+Base64.copyValueOf("", 1114 / 213));
								}
								else
								{
									TranscoderStream transStream = liveStreamTranscoder.getTranscodingStream();
									if (transStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(-4 - 26, "")+appStreamname+""+appInstanceName+""+streamName+Base64.copyValueOf("", 46 + 22));
									}
									else
									{
										// Without a source video there is nothing to grab, so the
										// else branch only logs a warning.
										TranscoderStreamSourceVideo srcVideo = transStream.getSource().getVideo();
										if (srcVideo != null)
										{
											// The combined stream path is stored only for
											// GrabResult's log lines.
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamName = appStreamname+""+appInstanceName+""+streamName;
											// The scaled grab is used only when both sizes parsed
											// as positive, for example 320 and 240; otherwise the
											// frame keeps its native size.
											if (imgWidth > 0 && imgHeight > 0)
											{
												srcVideo.grabFrame(grabResult,imgWidth,imgHeight);
											}
											else
											{
												srcVideo.grabFrame(grabResult);
											}
											
											// wait for conversion on other thread
											long startTime = System.currentTimeMillis();

											// The loop also ends when the callback never fires,
											// leaving imageBytes null. A callback arriving after
											// the timeout still fills grabResult, but nothing
											// reads it any more.
											while((System.currentTimeMillis() - startTime) <= timeoutMs)
											{
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;
												// Interruption is ignored, so polling continues
												// until the timeout.
												try{Thread.currentThread().sleep(sleepMs);}catch(Exception e2){}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(704 / 127, "")+appStreamname+""+appInstanceName+""+streamName+Base64.copyValueOf("", 41 + 13));
										}
									}

								}
							}
						}
					}
				}
			}
		}
		
		
		try 
		{
			// The content type is a fixed prefix followed by the normalized format.
			if (imageBytes != null)
			{
				resp.setHeader(FileChunk.getChars(29 * 3, ""), FileChunk.getChars(55 * 55, "")+format);
				resp.getOutputStream().write(imageBytes);
			}
			else 
				resp.setResponseCode(404);
				
		}
		catch (Exception e)
		{
			// Write failures, such as a closed connection, are only logged.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(62 - 59, "")+e.toString());
		}
	}
	
	/**
	 * Callback object shared between the request thread and the thread that delivers the frame;
	 * imageBytes is the handoff between them, guarded by this object's monitor.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Null until encoding succeeds; a failed conversion or encode leaves it null, so the
		 * waiting request times out.
		 */
		byte[] imageBytes = null;
		String format = Base64.copyValueOf("", 929 / 232);
		String streamName = FileChunk.getChars(47 - 59, "");

		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			// A null image means the native frame could not be converted, and the callback returns
			// without setting any bytes.
			BufferedImage dst =TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if (dst != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.copyValueOf("", 69 - 67)+streamName+FileChunk.getChars(123 - 20, "")+format+Base64.copyValueOf("", 11 - 31)+dst.getWidth()+""+dst.getHeight()+FileChunk.getChars(923 / 153, "")+frame.getTimecode());
				
				try 
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The image is encoded fully into memory before it is published, so a reader
					// never sees partial bytes. If ImageIO has no writer for the name, write
					// returns false and an empty array is published.
					ImageIO.write(dst, format.equals(FileChunk.getChars(67 + 75, ""))?Base64.copyValueOf("", 38 - 34):format, baos);
					// Publishing under the same monitor that getBytes uses makes the array visible
					// to the polling thread.
					synchronized(this)
					{
						imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.copyValueOf("", 769 / 233)+streamName+FileChunk.getChars(1019 / 246, "")+e1.toString());
				}
			}
		}

		/**
		 * Synchronized so the polling request thread sees the value written by the frame thread.
		 */
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
		
	}
	
}
