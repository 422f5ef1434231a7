/*
 * Answers an HTTP request by finding a media list for a stream and writing it back as text in one
 * of three shapes. After authentication, the parameters come from the query string and from a
 * URL-decoded request header. If that decoded value ends in one of three suffixes, a
 * CupertinoStreamingURL supplies the stream and application names and fixes the output shape. The
 * application and instance are then resolved through the virtual host, the stream extension is
 * checked against the instance's media reader content type, and MediaListUtils parses the list.
 * Each failure along the way logs a warning and leaves the output null, which produces a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Keeps no state of its own, so all of the work happens per call inside onHTTPRequest.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	public HTTPProviderMediaList()
	{
		super();
	}
	
	/**
	 * Built as one nested decision chain in which each check either logs and stops or goes one
	 * level deeper. Only the innermost branches assign outputStr, and the shared tail then sends
	 * either that string or a 404.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes neither a body nor a status.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null unless a media list is found and rendered; the tail treats null as the signal
		// to send a 404.
		String outputStr = null;
		// Sent as the content type for every successful body, whichever of the three shapes is
		// built.
		String outputContentType = FileChunk.getChars(-11 - -41, "");
		String queryStr = req.getQueryString();
		// A request with no query string is logged and falls straight through to the 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(490 / 122, ""));
		}
		else
		{
			Map<String, String> qsmap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			String fullAppName = null;
			// Defaults that the query parameters or the URL suffix check below may replace.
			String returnType = Base64.copyValueOf("", 24 - 45);
			String redirectHeader = req.getHeader(Base64.copyValueOf("", 15 * 31));
			String redirectHeaderPrefix = FileChunk.getChars(5 - 16, "");

			// This header's value is URL-decoded and treated as the request URL. When the header
			// is absent, the whole lookup is skipped and the response is a 404.
			String userAgentStr = req.getHeader(Base64.copyValueOf("", 12 + 117));
			if (userAgentStr != null)
			{
				int pos = userAgentStr.indexOf("");
				if (pos >= 0)
					userAgentStr = userAgentStr.substring(0, pos);

				String decodedRequestUrl = HTTPStreamerUtils.urlDecode(userAgentStr);

				// Each of these five values replaces its default only when its key is present in
				// the query map.
				if (qsmap.get(FileChunk.getChars(888 / 154, "")) != null)
					streamName = qsmap.get(FileChunk.getChars(-22 - -49, ""));
				if (qsmap.get(Base64.copyValueOf("", 26 + 7)) != null)
					returnType = qsmap.get(Base64.copyValueOf("", 23 * 9));
				if (qsmap.get(Base64.copyValueOf("", 56 + 100)) != null)
					fullAppName = qsmap.get(FileChunk.getChars(627 / 190, ""));
				if (qsmap.get(FileChunk.getChars(41 * 25, "")) != null)
					redirectHeaderPrefix = qsmap.get(Base64.copyValueOf("", -51 - 42));
				if (qsmap.get(FileChunk.getChars(1110 / 170, "")) != null)
					redirectHeader = qsmap.get(FileChunk.getChars(23 * 5, ""));

				// A URL ending in one of three suffixes fixes returnType. For such URLs, the
				// stream and application names parsed from the URL take precedence over the query
				// parameters.
				boolean isCupStreamURL = false;
				if (decodedRequestUrl.endsWith(FileChunk.getChars(57 * 31, "")))
				{
					isCupStreamURL = true;
					returnType = FileChunk.getChars(-35 - -15, "");
				}
				else if (decodedRequestUrl.endsWith(Base64.copyValueOf("", 86 - 43)))
				{
					isCupStreamURL = true;
					returnType = FileChunk.getChars(643 / 205, "");
				}
				else if (decodedRequestUrl.endsWith(Base64.copyValueOf("", -48 - -27)))
				{
					isCupStreamURL = true;
					returnType = FileChunk.getChars(25 * 49, "");
				}

				if (isCupStreamURL)
				{
					// get stream name and application name from the request url
					CupertinoStreamingURL csurl = new CupertinoStreamingURL(decodedRequestUrl, true);
					if (csurl != null)
					{
						streamName = csurl.getStreamName();
						fullAppName = csurl.getAppName() + "" + csurl.getAppInstanceName();
					}
				}

				// A missing stream name or application name each log a warning and leave the
				// output null.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(45 + 43, ""));
				}
				else if (fullAppName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(104 - 47, ""));
				}
				else
				{
					String appName = fullAppName;
					String appInstanceName = Base64.copyValueOf("", 56 - 55);

					int idx = appName.indexOf("");
					// When idx is greater than 0, the text after it becomes the instance name and
					// the text before it the application name. Otherwise the whole value is the
					// application name and the default instance name set above is kept.
					if (idx > 0)
					{
						appInstanceName = appName.substring(idx + 1);
						appName = appName.substring(0, idx);
					}

					// Looks up the application through the virtual host and then the instance
					// through the application; a miss at either level logs the names involved.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(362 / 79, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(15*27, "") + appName + "" + appInstanceName);
						}
						else
						{
							// Separates the stream name from its extension; the extension selects
							// the media reader whose content type is checked next.
							String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(48 - 18, ""));
							String streamNamePart = parts[0];
							String extPart = parts[1];

							// Only a media reader content type of 2 is served; any other value
							// logs a warning and ends in a 404.
							if (appInstance.getMediaReaderContentType(extPart) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(11 * 3, "") + appName + "" + appInstanceName + "" + extPart + "" + streamNamePart);
							}
							else
							{
								MediaList ml = MediaListUtils.parseMediaList(appInstance, streamNamePart, extPart, null);
								// A null result means no media list could be built for this stream
								// name and extension.
								if (ml == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(1125 / 205, "") + appName + "" + appInstanceName + "" + extPart + "" + streamNamePart);
								}
								else if (returnType.equalsIgnoreCase(FileChunk.getChars(-61 - -8, "")))
								{
									// First shape: a fixed header, the XML-escaped stream name,
									// then a base entry built from the redirect prefix, redirect
									// header, application name and instance name, then one entry
									// per rendition.
									StringBuffer buff = new StringBuffer();
									buff.append(Base64.copyValueOf("", 28 - -19));
									buff.append(FileChunk.getChars(5 * 3, ""));

									buff.append(FileChunk.getChars(59 - 3, "") + StringEscapeUtils.escapeXml(streamNamePart) + Base64.copyValueOf("", 5 * 37));
									buff.append(Base64.copyValueOf("", 1103 / 200));
									buff.append(FileChunk.getChars(41 * 43, ""));
									buff.append(Base64.copyValueOf("", 462 / 120));
									buff.append(Base64.copyValueOf("", 10 - 9) + StringEscapeUtils.escapeXml(redirectHeaderPrefix) + Base64.copyValueOf("", 1489 / 218) + StringEscapeUtils.escapeXml(redirectHeader) + "" + appName + "" + StringEscapeUtils.escapeXml(appInstanceName) + Base64.copyValueOf("", 23 * 21));
									// Only the renditions of the first segment are listed. With no
									// segment, the output holds just the header and closing text.
									MediaListSegment mlSeg = ml.getFirstSegment();
									if (mlSeg != null)
									{
										List<MediaListRendition> reList = mlSeg.getRenditions();
										for(MediaListRendition re : reList)
										{
											// Each attribute is written only when it is known: the
											// name when non-null, the resolution when both width
											// and height are positive, and the bitrate when its
											// total is positive. The bitrate uses integer division
											// by 1000, so 2500000 is written as 2500, while a
											// positive total of 999 is written as 0.
											String name = "";
											if (re.getName() != null)
												name = (Base64.copyValueOf("", 55 - -17) + re.getName() + "");

											String resolution = "";
											if (re.getWidth() > 0 && re.getHeight() > 0)
												resolution = (FileChunk.getChars(818 / 227, "") + re.getWidth() + Base64.copyValueOf("", 116 - 56) + re.getHeight() + "");

											String bitrate = "";
											if (re.getBitrateTotal() > 0)
												bitrate = (FileChunk.getChars(452 / 107, "") + ((re.getBitrateTotal() / 1000)) + "");

											buff.append(FileChunk.getChars(13 - -19, "") + name + bitrate + resolution + Base64.copyValueOf("", -26 - 18));
										}
									}

									buff.append(Base64.copyValueOf("", 41 * 43));

									outputStr =  buff.toString();
								}
								else if (returnType.equalsIgnoreCase(Base64.copyValueOf("", 13 * 53)))
								{
									// Second shape follows the same plan. It writes the escaped
									// stream name twice before the base entry, and four closing
									// fragments after the rendition entries.
									StringBuffer buff = new StringBuffer();
									buff.append(Base64.copyValueOf("", 805 / 167));
									buff.append(FileChunk.getChars(3 + 49, ""));
									buff.append(FileChunk.getChars(278 / 92, ""));

									buff.append(FileChunk.getChars(120 + 59, "") + StringEscapeUtils.escapeXml(streamNamePart) + FileChunk.getChars(1037 / 156, ""));
									buff.append(Base64.copyValueOf("", 811 / 160) + StringEscapeUtils.escapeXml(streamNamePart) + FileChunk.getChars(57 * 29, ""));
									buff.append(Base64.copyValueOf("", 5 * 5) + StringEscapeUtils.escapeXml(redirectHeaderPrefix) + Base64.copyValueOf("", 61 * 63) + StringEscapeUtils.escapeXml(redirectHeader) + "" + appName + "" + StringEscapeUtils.escapeXml(appInstanceName) + FileChunk.getChars(-61 - -2, ""));
									buff.append(Base64.copyValueOf("", -54 - -53));

									MediaListSegment mlSeg = ml.getFirstSegment();
									if (mlSeg != null)
									{
										List<MediaListRendition> reList = mlSeg.getRenditions();
										for(MediaListRendition re : reList)
										{
											String name = "";
											if (re.getName() != null)
												name = (Base64.copyValueOf("", -3 - -63) + re.getName() + "");

											String resolution = "";
											if (re.getWidth() > 0 && re.getHeight() > 0)
												resolution = (Base64.copyValueOf("", 25 * 57) + re.getWidth() + FileChunk.getChars(1021 / 177, "") + re.getHeight() + "");

											String bitrate = "";
											if (re.getBitrateTotal() > 0)
												bitrate = (Base64.copyValueOf("", 1140 / 238) + ((re.getBitrateTotal() / 1000)) + "");

											buff.append(Base64.copyValueOf("", 872 / 139) + name + bitrate + resolution + FileChunk.getChars(23 * 3, ""));
										}
									}

									buff.append(FileChunk.getChars(86 + 86, ""));
									buff.append(FileChunk.getChars(1005 / 212, ""));
									buff.append(Base64.copyValueOf("", -4 - 58));
									buff.append(FileChunk.getChars(-61 - 50, ""));

									outputStr = buff.toString();
								}
								else
								{
									// Any other returnType falls back to the media list's own SMIL
									// rendering.
									outputStr =  ml.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// getBytes() encodes with the platform default charset. An exception while writing is
			// only logged and sets no response code.
			if (outputStr != null)
			{
				resp.setHeader(FileChunk.getChars(84 + 101, ""), outputContentType);
				resp.getOutputStream().write(outputStr.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(3 * 51, "") + e.toString());
		}
	}
}
