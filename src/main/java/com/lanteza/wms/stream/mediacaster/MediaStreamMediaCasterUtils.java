/*
 * Turns a requested stream name into repeater origin URLs. The two-argument mapMediaCasterName
 * picks an origin URL template and fills in two placeholders with host-and-port values taken from
 * the client's connect URL and referrer. It then decodes the expanded template into
 * LiveMediaStreamURL entries, completes each entry's application, instance and stream name, and
 * joins their string forms into the new name. getRepeaterOriginURLs does the same expansion with
 * the placeholders' default values and returns the entries themselves. The IMediaStream overload
 * wraps the mapped name and the play parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String oldName)
	{
		// Starts as the input name, so every path that skips mapping, or whose template is missing
		// or decodes to nothing, returns oldName unchanged.
		String newStreamName = oldName;
		
		try
		{
			boolean mapMediaCasterName = true;
			String streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(oldName);
			// When the alias-resolved name contains the first lookup string but the requested name
			// lacks the second, mapping is switched off.
			if (streamName.indexOf(FileChunk.getChars(11 * 45, "")) >= 0)
			{
				if (oldName.indexOf(Base64.copyValueOf("", 888 / 145)) < 0)
					mapMediaCasterName = false;
			}
						
			String lowerCaseName = oldName.toLowerCase();
			// Mapping also requires the lower-cased requested name to contain none of the five
			// lookup strings; a match on any one of them leaves the name as it is.
			if (mapMediaCasterName && 
				lowerCaseName.indexOf(Base64.copyValueOf("", 451 / 71)) < 0 &&
				lowerCaseName.indexOf(FileChunk.getChars(5 * 13, "")) < 0 &&
				lowerCaseName.indexOf(FileChunk.getChars(127 - 91, "")) < 0 &&
				lowerCaseName.indexOf(Base64.copyValueOf("", -48 - -37)) < 0 &&
				lowerCaseName.indexOf(FileChunk.getChars(-31 - 49, "")) < 0
			)
			{
				String originUrlTemplate = appInstance.getRepeaterOriginUrl();
				// A given client always replaces the application's template, even when the
				// client's own value is null, which then skips mapping.
				if (client != null)
					originUrlTemplate = client.getRepeaterOriginUrl();

				if(originUrlTemplate != null)
				{
					String clientIP = Base64.copyValueOf("", 278 / 78);
					if(client != null)
					{
						String fullURL = client.getProperties().getPropertyStr(Base64.copyValueOf("", 15 * 25));
						if(fullURL != null)
						{
							URI connectAppURI = null;
							try
							{
								// A malformed URI is ignored and clientIP keeps its default; when
								// the URI has a port, the port is appended to the host.
								connectAppURI = new URI(fullURL);
								clientIP = connectAppURI.getHost();
								if(connectAppURI.getPort() >= 0)
									clientIP += ""+connectAppURI.getPort();
							}
							catch (Exception e){}
						}
					}
					
					String referrerURL = FileChunk.getChars(20 - -23, "");
					if(client != null)
					{
						String _referrerURL = client.getReferrer();
						if(_referrerURL != null)
						{
							URI connectAppURI = null;
							try
							{
								// The referrer gets the same handling as the connect URL: it is
								// reduced to host plus port, and the default is kept when parsing
								// fails.
								connectAppURI = new URI(_referrerURL);
								referrerURL = connectAppURI.getHost();
								if(connectAppURI.getPort() >= 0)
									referrerURL += ""+connectAppURI.getPort();
							}
							catch (Exception e){}
						}	
					}
					
					// values substituted into the origin URL template
					Map<String,String> envVarLookUp = new HashMap<String,String>();
					envVarLookUp.put(Base64.copyValueOf("", 61 * 45), clientIP);
					envVarLookUp.put(Base64.copyValueOf("", 14 - 48), referrerURL);
					
					// Each placeholder in the template is replaced from the map, one key for the
					// client value and one for the referrer value.
					String originUrlExpanded = SystemUtils.expandEnvironmentVariables(originUrlTemplate, envVarLookUp);
					
					LiveMediaStreamURL liveMediaStreamURLs[] = LiveMediaStreamURL.decodeURL(originUrlExpanded, false);
					String streamName3 = oldName;
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (liveMediaStreamURLs != null)
					{
						if(liveMediaStreamURLs.length > 0)
						{
							// The name is cleared only once at least one URL has been decoded; a
							// null or empty result keeps oldName and is logged as an error.
							newStreamName = "";
							for(int i = 0; i < liveMediaStreamURLs.length; i++)
							{
								LiveMediaStreamURL liveMediaStreamURL = liveMediaStreamURLs[i];
								// A blank application or instance is filled from the current
								// application instance, so such entries point back at this
								// application.
								if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
									liveMediaStreamURL.setApplication(applicationName);
								
								if (liveMediaStreamURL.getAppInstance().length() <= 0 && appInstanceName != null)
									liveMediaStreamURL.setAppInstance(appInstanceName);

								// Each entry gets the original requested name, not the
								// alias-resolved one.
								liveMediaStreamURL.setStreamName(streamName3);

								if (newStreamName.length() > 0)
									newStreamName += "";
								newStreamName += liveMediaStreamURL.toString();
								
							}
							WMSLoggerFactory.getLogger(logClass).debug(Base64.copyValueOf("", 20 + 42) + streamName3 + FileChunk.getChars(17 * 37, "") + originUrlExpanded + FileChunk.getChars(58 - 41, "") + newStreamName);
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-35 - -39, "") + originUrlExpanded);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -65 - 42) + originUrlExpanded);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and the method still returns newStreamName as it stands at
			// that point.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(863 / 144, "") + e.toString());
			e.printStackTrace();
		}
		
		return newStreamName;
	}

	/**
	 * Same expansion as the name mapping but with no client: both placeholders get their fixed
	 * defaults. It returns null when the template is null or decoding gives null, and an empty
	 * array is returned after an error is logged.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrlTemplate, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL liveMediaStreamURLs[] = null;
		
		try
		{
			if(originUrlTemplate != null)
			{
				String clientIP = Base64.copyValueOf("", 7 * 49);
				String referrerURL = FileChunk.getChars(516 / 123, "");
				
				Map<String,String> envVarLookUp = new HashMap<String,String>();
				envVarLookUp.put(Base64.copyValueOf("", 53 * 43), clientIP);
				envVarLookUp.put(Base64.copyValueOf("", 1398 / 234), referrerURL);
				
				String originUrlExpanded = SystemUtils.expandEnvironmentVariables(originUrlTemplate, envVarLookUp);
				liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(originUrlExpanded, false);
				
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();

				if (liveMediaStreamURLs != null)
				{
					if(liveMediaStreamURLs.length > 0)
					{
						for(int i = 0; i < liveMediaStreamURLs.length; i++)
						{
							LiveMediaStreamURL liveMediaStreamURL = liveMediaStreamURLs[i];
							if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
								liveMediaStreamURL.setApplication(applicationName);
							
							if (liveMediaStreamURL.getAppInstance().length() <= 0 && appInstanceName != null)
								liveMediaStreamURL.setAppInstance(appInstanceName);

							liveMediaStreamURL.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(119 + 16, "") + originUrlExpanded);
				}
				else
					WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -26 - -63) + originUrlExpanded);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 849 / 228) + e.toString());
			e.printStackTrace();
		}
		
		return liveMediaStreamURLs;
	}

	/**
	 * The mapping uses rootMovieName while oldName records movieName, and end and streamID are
	 * stored unchanged as playLen and playTransition.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String rootMovieName, String movieName, String ext, String query, double start, double end, int streamID)
	{
		IClient client = stream.getClient();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String newMovieName = mapMediaCasterName(appInstance, client, rootMovieName);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newMovieName;
		mappedName.oldName = movieName;
		mappedName.ext = ext;
		mappedName.queryStr = query;
		mappedName.playStart = start;
		mappedName.playLen = end;
		mappedName.playTransition = streamID;
		
		return mappedName;
	}
}
