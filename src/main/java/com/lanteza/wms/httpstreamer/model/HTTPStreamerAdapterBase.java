/*
 * Shared base for the HTTP streamer adapters. It holds per-adapter configuration (properties,
 * request filters, packetizer and repeater names, session timeouts) and decides through
 * QuickFilter rules whether the adapter handles a request. It also drives the session lifecycle.
 * createSession gives a session an id and the short newSessionTimeout and registers it with the
 * vhost. markSessionValid then validates and accepts it against the application instance's
 * connection counter, raises its timeout and binds a new clientless stream to it; shutdownSession
 * disconnects it again. init reads both the streamer item and the properties, so both setters must
 * run first. Resolved stream names and DVR stream versions are cached on the session for reuse.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Base functionality shared by the HTTP streamer adapters (Cupertino, Smooth Streaming and San Jose).
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger category for the log calls in this class; startDvrRepeat names the same class
	 * directly.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	/**
	 * setProperties merges into this instance instead of replacing it, so a reference returned
	 * earlier by getProperties keeps seeing later values.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;

	protected IVHost vhost = null;

	/**
	 * Filled by init from the streamer item's request filter string. canHandle accepts a request
	 * only if one of these matches, so an empty list rejects every request.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Copied from the streamer item in init and null before that. isLive, isRepeater,
	 * startLiveStreamRepeat and markSessionValid pass these names straight on.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names, fixed when the object is built rather than read from the
	 * streamer item. They are used by determineDvrId, isDvrRepeater and startDvrRepeat.
	 */
	protected String dvrPacketizer = Base64.copyValueOf("", 324 / 47);
	protected String dvrRepeater = FileChunk.getChars(29 * 45, "");
	
	public final static String PROP_PLAY_START_QUERY_PARAMETER		= "";
	public final static String PROP_PLAY_DURATION_QUERY_PARAMETER	= "";
	
	public final static String QUERYSTR_SESSIONID	= "";
	public final static String QUERYSTR_AUDIOONLY	= "";
	public final static String QUERYSTR_PLAYSTART	= "";
	public final static String QUERYSTR_PLAYDURATION= "";

	public final static String DATEFORMAT 			= "";

	/**
	 * Timeout that createSession gives a session that is not yet validated; init can override it
	 * from properties.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Timeout that markSessionValid sets once the connection has been accepted; init can override
	 * it from properties.
	 */
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	
	/**
	 * Formatter bound to SystemUtils' GMT zone and default locale, used only by getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 107 - 71), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * No code in this class assigns this field. determineDvrStreamVersion calls it inside a try,
	 * so a null value ends in a logged error and a null version.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public WMSProperties getProperties() 
	{
		return properties;
	}

	public void setProperties(WMSProperties properties) 
	{
		// Entries already present are kept unless the argument has the same key. Call this before
		// init so the timeout overrides are seen.
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem() 
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) 
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost() 
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Each entry of the request filter string is split off, trimmed, and turned into a QuickFilter
	 * unless it is blank. Filters are appended, so calling init twice adds every filter again.
	 */
	public void init() 
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] filterStrs = requestFilter.split(Base64.copyValueOf("", 556 / 102));
				for (int i=0;i<filterStrs.length;i++)
				{
					String filterStr = filterStrs[i].trim();
					if (filterStr.length() > 0)
						filters.add(new QuickFilter(filterStr));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		// getHTTPStreamerAppContext uses this name to check that an application instance has this
		// streamer enabled.
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		// The current field value is passed as the fallback, so 3000 and 12000 stay in effect when
		// the properties lack the keys.
		newSessionTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 50 - 21), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(FileChunk.getChars(95 + 97, ""), validSessionTimeout);
	}

	public String getAdapterName() {
		return httpStreamerAdapterName;
	}

	public String getID() 
	{
		return ID;
	}

	public void setID(String id)
	{
		this.ID = id;
	}
	
	/**
	 * Returns dvrPacketizer for DVR requests and null otherwise. The isLive argument does not
	 * affect the result.
	 */
	protected String determineDvrId(boolean isDvr,boolean isLive)
	{
		String dvrId = null;
		if(isDvr)
		{
			dvrId = dvrPacketizer;
			 
		}
		return dvrId;
	}
	// 1 = live, 2 = VOD, 3 = DVR
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		// DVR takes precedence over live. isLive=true with isDvr=true gives 3, isLive=false with
		// isDvr=false gives 2, and only a live request without DVR gives 1.
		int sessionType = 1;
		if(isDvr)
		{
			sessionType = 3;
		}
		else if(!isLive)
		{
			sessionType = 2;
		}
		return sessionType;
	}
		
	/**
	 * Keys are upper-cased before the comparison, so any case of the key marks the request as DVR
	 * whatever its value. An empty map gives false.
	 */
	protected boolean isDvr(Map<String, String> fullQueryStrMap)
	{
		for(String keyStr : fullQueryStrMap.keySet())
			if(keyStr.toUpperCase().equals(FileChunk.getChars(47 - 35, "")))
	    			return true;

		return false;
	}
	/**
	 * Builds a new map with every entry except the excluded key, again compared after
	 * upper-casing. The input map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> fullQueryStrMap)
	{
		Map<String, String> noDvrQueryStrMap = new HashMap<String, String>();
		
		for(String keyStr : fullQueryStrMap.keySet())
			if(!keyStr.toUpperCase().equals(FileChunk.getChars(23 * 47, "")))
				noDvrQueryStrMap.put(keyStr, fullQueryStrMap.get(keyStr));

		return noDvrQueryStrMap;
	}
	
	/**
	 * Checks the version cached in the session's DVR info first. On a miss it resolves the version
	 * and stores a non-null result on the session, so later requests for the same stream get the
	 * same version. Without a session it resolves every time and caches nothing.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager,Map<String, String> origQueryStrMap,IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String streamSessionVersion = null;
		
		if (httpStreamerSession != null)
			streamSessionVersion = httpStreamerSession.getDvrSessionInfo().getStreamVersionName(streamName, false);
		
		if (streamSessionVersion == null)
		{		
			// The map argument is null so that determineDvrStreamVersion does no caching of its
			// own; the session mapping below takes its place.
			streamSessionVersion = determineDvrStreamVersion(null, dvrStreamManager, origQueryStrMap, streamName);

			if (streamSessionVersion != null && httpStreamerSession != null)
				httpStreamerSession.getDvrSessionInfo().putStreamVersionMapping(streamName, streamSessionVersion);
		}
		return streamSessionVersion;
	}
	
	
	/**
	 * Delegates to dvrPlayerAdapter. When a map is supplied and both the name and the version are
	 * non-null, the result is also recorded in the map. Any exception is logged with the manager's
	 * context string and the stream name, and the method returns null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap,
			IDvrStreamManager dvrStreamManager,Map<String, String> origQueryStrMap, String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, origQueryStrMap, streamName);
			if (streamName != null && streamVersion != null && streamVersionMap != null)
				streamVersionMap.put(streamName, streamVersion);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(54 - -42, ""), Base64.copyValueOf("", 6 - 9), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		return streamVersion;
	}
	

	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		// The DVR repeater name is checked through the same containsLiveStreamPacketizer lookup as
		// the live names.
		return appInstance.containsLiveStreamPacketizer(dvrRepeater ); 
	}
	public boolean isLive(IApplicationInstance appInstance)
	{
		// A request counts as live if the instance reports either the live packetizer or the live
		// repeater name.
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return hasPacketizer || hasRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater); 
	}

	public boolean canHandle(String requestStr)
	{
		// The first matching filter ends the search. The filters are tried in the order they
		// appear in the request filter string.
		for(QuickFilter filter : filters)
		{
			if (filter.matches(requestStr))
				return true;
		}
		return false;
	}

	/**
	 * A single wildcard rule parsed from one filter entry. The constructor picks the mode. A
	 * match-all entry matches everything. A leading marker character is dropped and the rest is
	 * matched as a suffix. A trailing marker character is dropped and the rest is matched as a
	 * prefix. Any other entry is logged and stays FILTER_UNKNOWN.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		
		private String matchText = null;
		private int matchMode = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
		
			if (pattern.equals(""))
				matchMode = FILTER_MATCHALL;
			else if (pattern.startsWith(""))
			{
				matchMode = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchMode = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 1007 / 185) + pattern);
				
		}

		final boolean matches(String streamName)
		{
			// Modes without a case here, FILTER_UNKNOWN included, return false. Example: in
			// ENDSWITH mode with matchText "abc", the string "x/abc" matches and "abc/x" does not.
			switch(matchMode)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return streamName.startsWith(matchText);
				case FILTER_ENDSWITH:
					return streamName.endsWith(matchText);
			}
			
			return false;
		}
	}
	/**
	 * Uses the context's repeater MediaCaster definition to acquire and release the stream under
	 * the live packetizer and repeater names. Without a definition nothing happens, and any
	 * failure is only logged.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext,String streamName)
	{
		try
		{
			MediaCasterItem repeaterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, repeaterDef);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(121 + 103, "") + e.toString());			
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but the stream is acquired under the DVR packetizer and
	 * repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext,String streamName)
	{
		try
		{
			MediaCasterItem repeaterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterDef != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, repeaterDef);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(49 * 13, "") + e.toString());			
		}
	}
	
	/**
	 * Reserves the next index from the instance's stream map and gets a stream for it that has no
	 * client attached.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance,String streamName)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		return streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamName);
	}
	
	protected void initStream(IMediaStream stream,String streamName,String nameQueryStr,boolean isRepeater)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();
		
		String domain = null;
		// decodeStreamExtension returns the bare name in slot 0 and the extension in slot 1, which
		// setName receives separately.
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(119 + 15, ""));
		String newStreamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		
		boolean isDvr = (newStreamName.indexOf(Base64.copyValueOf("", 29 * 31)) >= 0); 
		
		int dvrOffset = newStreamName.indexOf("");
		if(!isDvr && dvrOffset >= 0)
		{
			newStreamName = newStreamName.substring(0, dvrOffset);
		}
		// The stream is opened and set to play before it is named, and only marked as playing
		// after setName.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(newStreamName, domain, streamExt, nameQueryStr, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay play = stream.getPlayer();
		// For repeater streams that have a player, it is reset, interrupted and started again in
		// that order. Streams that are not repeaters, or have no player, skip this.
		if(isRepeater && play != null)
		{
			play.reset(true);
			play.interruptPlay();
			play.startPlay();
		}
		// The vhost, application and instance names are set as global log values before the info
		// entry, so that entry carries them.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-34 - -37, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 102 - 43), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(371 / 73, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(loggerClass).info(null, stream, Base64.copyValueOf("", 568 / 87), "", 200, null);
	}
	
	/**
	 * Debug aid that prints every request header to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for (String key : httpRequest.getHeaderNames())
			System.out.println(key + "" + httpRequest.getHeader(key));
	}
	
	/**
	 * Splits the query into pairs and trims each one. From the first pair with the matching name
	 * prefix it returns everything after the first separator character, with no decoding. It
	 * returns null for a null or empty query, or when no pair matches.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;

		if (queryStr != null && queryStr.length() > 0)
			{
				String[] rawNvPairs = queryStr.split(FileChunk.getChars(803 / 245, ""));
				for (int j = 0; j < rawNvPairs.length; j++)
				{				
					String rawNvPair = rawNvPairs[j].trim();
					if (rawNvPair.length() > 0)
					{
						if (rawNvPair.startsWith(FileChunk.getChars(43 * 35, "")))
						{
							int eqPos  = rawNvPair.indexOf("");
							if (eqPos >= 0)
							{
								return rawNvPair.substring(eqPos + 1);
							}
						}
					}
				}
			}
		return sessionId;
	}
	
	/**
	 * Registers the session as an accepted connection with the application instance's connection counter.
	 * 
	 * @param appInstance  The application instance whose connection counter is used
	 * @param session The HTTPStreamerSession for this request
	 * 
	 * @return the accept key
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		// The key starts as a copy of ModuleConnect.lc, so the shared array itself is never
		// modified here.
		byte[] validationKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,validationKey, 0, ModuleConnect.lc.length);

		try
		{
			BigInteger bigIntKey;

			 // If the sinfo entry is missing, the plain copy is returned and no accept is
			 // registered. Exceptions are swallowed, so the method returns the array rather than
			 // null.
			 if ((bigIntKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 45 * 17))) != null)
			 {		
				byte bb[] = bigIntKey.toByteArray();
				 
				// Byte i is XORed with byte (i+11) mod n of the BigInteger's bytes. toByteArray
				// always gives at least one byte, so the modulo is defined. Example with lc length
				// 4 and n=3: i=0 uses bb[2], i=1 uses bb[0], i=2 uses bb[1] and i=3 uses bb[2].
				for(int i = 0; i<validationKey.length; i++)
				{
					int bbIdx = (i+11) % bb.length;
					validationKey[i] ^= bb[bbIdx];
				}
				appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(),validationKey);
			 }
		}

		catch( Exception e )
		{
		}
		
		return validationKey; 
	}

	/**
	 * Registers the session as a rejected connection with the application instance's connection counter.
	 * 
	 * @param appInstance The application instance whose connection counter is used
	 * @param session The HTTPStreamerSession for this request
	 * @param rejectCode  The rejection code
	 * @return the reject key
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session,int rejectCode)
	{
		// Derives the key the same way as acceptNewConnection, then registers a rejection with the
		// given code. A missing entry or an exception returns the plain copy.
		byte[] rejectKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,rejectKey, 0, ModuleConnect.lc.length);

		try
		{
			BigInteger bigIntKey;

			 if ((bigIntKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -12 - 14))) != null)
			 {
				byte bb[] = bigIntKey.toByteArray();
				 
				for(int i = 0; i<rejectKey.length; i++)
				{
					int bbIdx = (i+11) % bb.length;
					rejectKey[i] ^= bb[bbIdx];
				}
				appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),rejectCode,rejectKey);
			 }
		}

		catch( Exception e )
		{
		}
		
		return rejectKey;
	}

	/**
	 * Removes the session from its application instance's connection counter.
	 * 
	 * @param session HTTPStreamerSession
	 * @return the disconnect key
	 */
	protected byte[] disconnectConnection(IHTTPStreamerSession session)
	{
		// Derives the key the same way as acceptNewConnection. A session without an application
		// instance skips the disconnect and returns the plain copy, which shutdownSession still
		// passes to verifyDisconnectKey.
		byte[] disconnectKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,disconnectKey, 0, ModuleConnect.lc.length);

		try
		{
			BigInteger bigIntKey;
			
			IApplicationInstance appInstance = session.getAppInstance();
			
			if(appInstance != null)
			{
				
				 if ((bigIntKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 57 + 15))) != null)
				 {		
					byte bb[] = bigIntKey.toByteArray();
						for(int i = 0; i<disconnectKey.length; i++)
					{
						int bbIdx = (i+11) % bb.length;
						disconnectKey[i] ^= bb[bbIdx];
					 }
				appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), disconnectKey);
				 }
			}
		}
		catch( Exception e )
		{	
		}
		
		return disconnectKey;
	}
	
	/**
	 * Hands the counter an unmodified copy of lc and returns that same array only when the counter
	 * approves. A refusal or an exception gives null. markSessionValid then expects the array to
	 * match what verifyValidationKey rebuilds.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean ok = false;
		byte[] originalKey = null;

		try
		{
			originalKey =  new byte[ModuleConnect.lc.length];
			System.arraycopy( ModuleConnect.lc , 0,originalKey, 0, ModuleConnect.lc.length);
			ok = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), originalKey);
		}
		catch( Exception e )
		{
			ok = false;
		}
		
		if (ok)
			return originalKey;
		
		return null; 
	}

	
	public int getIdleFrequency()
	{
		// Requires the streamer item to be set; it is not null-checked here.
		return httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		// Resolves the name through MediaStreamMediaCasterUtils with null as the middle argument.
		String repeaterMediaCaster = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		return repeaterMediaCaster;
	}

	public String extractResolvedName(IApplicationInstance appInstance, String mediaCasterStreamName)  
	{
		// The name part of the parsed MediaCaster id is used directly unless it contains a marker;
		// in that case it is decoded as a live media stream URL, keeping the input if decoding
		// yields null. A parse failure is logged and the input is returned unchanged.
		String resolvedName = mediaCasterStreamName;
		try
		{
			String idStr = MediaCasterItem.parseIdString(mediaCasterStreamName).getName();
			if (idStr.indexOf(FileChunk.getChars(17 * 25, "")) >= 0)
			{
				String decodedName = LiveMediaStreamURL.decodeURLToStreamName(idStr);
				if(decodedName != null)
					resolvedName = decodedName;
			}
			else
				resolvedName = idStr;
		}
		catch(Exception e )
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(52 - -11, "") + e.toString() );
		}

		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		// Lookup without force, so only applications and instances that are already loaded are
		// used.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean force)
	{	
		IApplication appObj = null;
		IApplicationInstance appInstanceObj = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The vhost's application write lock is held for the whole lookup so the application and
		// instance cannot change partway. The finally block releases it even on the early return.
		appLock.writeLock().lock();
		try
		{
			// Returns null when the application or instance is not loaded (unless force is set),
			// or when the instance does not have this adapter's streamer. Exceptions are logged at
			// info level and also give null.
			if (force || vhost.isApplicationLoaded(appName))
			{
				appObj = vhost.getApplication(appName);
				
				if (appObj != null)
				{
					if (force || appObj.isAppInstanceLoaded(appInstanceName))
					{
						appInstanceObj = appObj.getAppInstance(appInstanceName);
					}						
					else
					{
						return httpStreamerAppContext;
					}
				}
				
				if (appInstanceObj != null && appInstanceObj.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpStreamerAppContext = appInstanceObj.getHTTPStreamerApplicationContext(contextStr, true);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(45 - -7, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return httpStreamerAppContext;
	}
	
	/**
	 * Takes the next session id for the stream name and sets the vhost, the short timeout, timeout
	 * handling, the adapter and the instance, then adds the session to the vhost list. The same
	 * object is returned, still unvalidated.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, String streamName)
	{		
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		httpStreamerSession.setSessionId(httpSessions.getNextSessionId(streamName));
		httpStreamerSession.setVHost(vhost);
		httpStreamerSession.setSessionTimeout(newSessionTimeout);
		httpStreamerSession.setTimeoutSession(true);
		httpStreamerSession.setHTTPStreamerAdapter(this);
		httpStreamerSession.setAppInstance(appInstance);
		httpSessions.addSession(httpStreamerSession);
		return httpStreamerSession;
	}
	
	/**
	 * Notifies the vhost session list, then the generic module hook, then the protocol-specific
	 * hook. Each call has its own try, so one failing listener does not stop the later ones.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{	
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		
		try
		{
			httpSessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1249 / 182, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(2 - -48, "") + e.toString());
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(813 / 176, "") + e.toString());
			}				 
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				HTTPStreamerSessionSmoothStreamer ssSession = (HTTPStreamerSessionSmoothStreamer)httpStreamerSession;
				
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate(ssSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(25 * 31, "") + e.toString());
			}
		}
		
		// The San Jose hook is chosen by protocol value 2 rather than instanceof; if the cast
		// fails, the catch below logs it.
		if (httpStreamerSession.getSessionProtocol() == 2)
		{
			try
			{
				HTTPStreamerSessionSanJose sjSession = (HTTPStreamerSessionSanJose)httpStreamerSession;
				
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate(sjSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(26 + 5, "") + e.toString());
			}
		}
	}
	
	/**
	 * Disconnects an active HTTP streamer session from its application instance's connection counter.
	 * 
	 * @param httpStreamerSession HTTP streamer session 
	 */
	public void shutdownSession(IHTTPStreamerSession httpStreamerSession)
	{
		// Inactive sessions are not disconnected.
		if(httpStreamerSession.isActive())
		{
			byte[] validationKey = disconnectConnection(httpStreamerSession);
			if(validationKey != null)
				// checks the disconnect key, exits the process on mismatch
				verifyDisconnectKey(validationKey); 
		}
	}
	
	protected void markSessionValid(IApplicationInstance appInstance, String nameOriginalStr, String streamName, String nameQueryStr, String contextStr,IHTTPStreamerSession httpStreamerSession, String sessionId)
	{
		// A null instance only deactivates the session and logs nothing.
		if (appInstance == null)
		{
			httpStreamerSession.setActive(false);
		}
		else
		{
			// Validate connection count 
			byte[] validationKey = validateNewConnection(appInstance, httpStreamerSession);
			if (validationKey == null)
			{
				httpStreamerSession.setActive(false);
				
				httpStreamerSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, contextStr, Base64.copyValueOf("", 47 * 53), 413, httpStreamerSession.getSessionId());
				httpStreamerSession.clearLoggingValues();							
			}
			else
			{
				verifyValidationKey(validationKey);
				byte[] acceptKey = acceptNewConnection(appInstance, httpStreamerSession);
				 		
				if (acceptKey == null)
				{
					httpStreamerSession.setActive(false);
					httpStreamerSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, contextStr, FileChunk.getChars(730 / 239, ""), 413, httpStreamerSession.getSessionId());
					httpStreamerSession.clearLoggingValues();				
				}
				else
				{
					verifyAcceptKey(acceptKey);
					appInstance.addHTTPStreamerSession(httpStreamerSession);
					
					// The longer timeout and the validated flag change together under the
					// session's lock. The cast assumes an HTTPStreamerSessionBase.
					synchronized (httpStreamerSession.getLock())
					{
						httpStreamerSession.setSessionTimeout(validSessionTimeout);
						
						((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
					}
					
					httpStreamerSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, contextStr, FileChunk.getChars(41 * 31, ""), 200, httpStreamerSession.getSessionId());
					httpStreamerSession.clearLoggingValues();
	 				
					boolean isRepeater = isRepeater(appInstance);
					
					// The alias comes from a property. For repeaters, a second property overrides
					// it and falls back to the first one's value.
					String streamNameAlias = properties.getPropertyStr(FileChunk.getChars(45 * 19, ""));
					if (isRepeater)
						streamNameAlias = properties.getPropertyStr(FileChunk.getChars(-20 - 12, ""),streamNameAlias);
					
					// The stream is created under the alias; initStream then renames it from
					// nameOriginalStr.
					IMediaStream stream = createStream(appInstance, streamNameAlias);
					stream.setHTTPStreamerSession(httpStreamerSession);
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
					stream.setLiveStreamRepeater(liveStreamRepeater);
					
					if(appInstance.getMediaReaderContentType(streamName) == 2)
						stream.setMediaCasterPlay(false);
									
					initStream(stream, nameOriginalStr, nameQueryStr, isRepeater);
					httpStreamerSession.setStream(stream);
				}
			}
		}
	}

	/**
	 * Rebuilds the expected key by XORing each byte of lc with bb2[(i+3)%n2], bb1[(i+8)%n1],
	 * bb2[(i+2)%n2] and bb1[(i+1)%n1]. At the first byte that differs, both values are logged and
	 * the JVM exits with status 1. Both sinfo entries must exist, and currentKey must be at least
	 * as long as lc.
	 */
	private static void verifyValidationKey(byte[] currentKey)
    {
		byte[] originalKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,originalKey, 0, ModuleConnect.lc.length);
		
		BigInteger bigIntKey1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(45 * 23, ""));
		BigInteger bigIntKey2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(35 * 9, ""));
    	byte bb1[] = bigIntKey1.toByteArray();
    	byte bb2[] = bigIntKey2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            int i1 = (i + 3) % bb2.length;
            int j = (i + 8) % bb1.length;
            int k = (i + 2) % bb2.length;
            int l = (i+ 1) % bb1.length;
            originalKey[i] ^= bb2[i1];
            originalKey[i] ^= bb1[j];
            originalKey[i] ^= bb2[k];
            originalKey[i] ^= bb1[l];
			
            if (originalKey[i] != currentKey[i])
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 1150 / 208) + currentKey[i] + "" +originalKey[i]);
            	System.exit(1);
            }
        }
    }

	/**
	 * Expected byte i is lc[i] XORed with bb1[(i+11)%n1] and bb2[(i+8)%n2]. A mismatch logs both
	 * values and exits with status 1.
	 */
	private static void verifyDisconnectKey(byte[] currentKey)
	{
		byte[] originalKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,originalKey, 0, ModuleConnect.lc.length);
		
		BigInteger bigIntKey1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -14 - -22));
		BigInteger bigIntKey2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 159 / 32));
    	byte bb1[] = bigIntKey1.toByteArray();
    	byte bb2[] = bigIntKey2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            int i1 = (i + 11) % bb1.length;
            int j = (i + 8) % bb2.length;
            originalKey[i] ^= bb1[i1];
            originalKey[i] ^= bb2[j];
            
            if (currentKey[i] != originalKey[i])
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 71 + 101) + currentKey[i] + "" +originalKey[i]);
            	System.exit(1); 
            }
        }
	}
	
	/**
	 * Uses the same two-XOR rebuild as verifyDisconnectKey with its own sinfo entries. On a
	 * mismatch it logs the index, both values, the intermediate bytes and all array lengths, then
	 * exits.
	 */
	private static void verifyAcceptKey(byte[] currentKey)
	{
		byte[] originalKey =  new byte[ModuleConnect.lc.length];
		System.arraycopy( ModuleConnect.lc , 0,originalKey, 0, ModuleConnect.lc.length);
		
		BigInteger bigIntKey1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 44 + 95)); 
		BigInteger bigIntKey2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 23 + 81));
    	byte bb1[] = bigIntKey1.toByteArray();
    	byte bb2[] = bigIntKey2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	byte backup = originalKey[i];
            // Each compound assignment updates originalKey[i] and also keeps the intermediate byte
            // for the error message.
            byte afterKey1 = originalKey[i] ^= bb1[(i + 11) % bb1.length];
            byte afterKey2 = originalKey[i] ^= bb2[(i + 8) % bb2.length];
            if (currentKey[i] != originalKey[i])
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 57 * 59) + i + Base64.copyValueOf("", 901 / 201) + currentKey[i] + Base64.copyValueOf("", 286 / 48) + originalKey[i] + Base64.copyValueOf("", 342 / 77) 
            			+ backup + "" + afterKey1 + "" + afterKey2 + ""
            			+ FileChunk.getChars(25 - -12, "") + bb1.length + "" + bb2.length
            			+ Base64.copyValueOf("", 51 * 53) + currentKey.length + "" + ModuleConnect.lc.length + ""+ originalKey.length + "");
            	System.exit(1); 
            }
        }
	}
	
	/**
	 * Parts are cached on the session by the original name. On a miss, the play alias is resolved
	 * and the extension split off. For repeaters the name is also mapped to a MediaCaster name and
	 * resolved back. New parts are stored only when a session exists. The instance must be an
	 * ApplicationInstance.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		
		if(httpStreamerSession != null)
			streamNameParts = httpStreamerSession.getStreamNameParts(streamName);
		
		boolean isNewStreamNameParts = false;
		if(streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			isNewStreamNameParts = true;
			streamNameParts.originalName = streamName;
			streamNameParts.streamExt = null;
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
			String[] streamNameParts2 = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameParts2[0]; 
			streamNameParts.streamExt = streamNameParts2[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			if(isRepeater)
			{ 
				if(streamNameParts.repeaterName != null)
				{
					streamNameParts.repeaterName = getRepeaterName(appInstance,streamNameParts.repeaterName);
					streamNameParts.resolvedName = extractResolvedName(appInstance,streamNameParts.repeaterName);
				}
			}
	
			// When no extension was found, a default is chosen from the resolved name's lowercase
			// suffix. resolvedName must be non-null here.
			if (streamNameParts.streamExt == null)
			{
				String temp = streamNameParts.resolvedName.toLowerCase();
				if(temp.endsWith(FileChunk.getChars(25 - 10, "")) || temp.endsWith(Base64.copyValueOf("", 25 * 27)))
				{
					streamNameParts.streamExt = Base64.copyValueOf("", -15 - -7);
				}
				else
				{
					streamNameParts.streamExt = FileChunk.getChars(-42 - -11, "");
				}					
			}
		}
		
		if(isNewStreamNameParts && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(streamName, streamNameParts);
		
		return streamNameParts;
	}
	
	public String getHTTPDate()
	{
		// The current time is formatted in GMT, and a fixed suffix is appended.
		return fastDateFormat.format(new Date()) + Base64.copyValueOf("", 21 * 45);
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the instance context string and the stream name with separators.
		String domainStr = appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;

		return domainStr;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThreads carry an application instance; other threads are left alone.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);		
	}

	/**
	 * A missing parameter gives 0. Otherwise the first regex match is removed and the rest
	 * trimmed, then Long.decode parses it, so "0x1F" gives 31 and "010" gives 8 (octal). A parse
	 * failure prints the stack trace, logs a warning and returns 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryParameterMap, String queryParameterName)
	{
		long l = 0;
		String val = queryParameterMap.get(queryParameterName);
		if (val != null)
		{
			try{
				val = val.replaceFirst(Base64.copyValueOf("", 45 * 21), "");
				val = val.trim();
				l = Long.decode(val);
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(27 * 5, ""), queryParameterName, val));		
			}	
		}
		return l;
	}
}
