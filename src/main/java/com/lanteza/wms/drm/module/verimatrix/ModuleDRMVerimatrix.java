/*
 * Hands out 16-byte encryption keys for chunked HTTP streams, both live and VOD, fetched from a
 * key server through a prefetch cache. Each chunk callback first maps the stream name to a
 * resource, and fillInResource completes that resource with default position counts and
 * chunks-per-key. The integer parameter playlistDuration selects the phase of the callback. VOD
 * runs three phases: set up, assign key URL, fill key bytes. Live runs two: optional create, then
 * fetch and fill. A background pinger calls ping to track server health and trim the cache. The
 * lock field guards the server state and each key's delivered flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Module whose onAppStart and onAppStop hooks drive its lifecycle; the two encryption-key
 * callbacks run per chunk and rely on loadProperties having already run.
 */
public class ModuleDRMVerimatrix extends ModuleBase {

	/**
	 * Length of every key array built here, both the VOD placeholder arrays and the random
	 * fallback keys.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

    public static final String KEYPROPNAME = "";
    public static final String SESSIONPROPNAME = "";

    public static final String VTYPE_LIVE = "";
    public static final String VTYPE_VOD = "";
    
	/**
	 * loadProperties only ever sets the static VerimatrixUtils flags to true, never back to false,
	 * so once any instance enables debugLog or useBackdoorURL the flag stays on for every user of
	 * that class.
	 */
	protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;
    
    protected String serverIpAddress = null;
    protected int serverPort = 12684;
    protected boolean serverSecure = false;
    /**
     * When true, a failed key lookup gives the chunk random key bytes and failLicenseURL instead
     * of leaving cupertinoEncInfo untouched.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = Base64.copyValueOf("", 38 + 79);
    protected int requestTimeout = 5000;
    /**
     * Used as the timeout both for ping and for the key-create request in createKey.
     */
    protected int pingTimeout = 4000;
    /**
     * A value of zero or less means startPinger creates no pinger, so ping never runs
     * automatically.
     */
    protected int pingInterval = 4000;
    /**
     * Rotation interval for resources whose own rotateInterval is negative, in the same unit as
     * the chunk duration targets; for example 30000 over a 10000 target gives 3 chunks per key.
     * Also sets the cache trim timeout at one and a half times its value.
     */
    protected int keyRotateInterval = 0;
    /**
     * Number of key positions to cycle through when the mapped resource leaves positionCount
     * negative.
     */
    protected int defaultPositionCount = 1;
    /**
     * When true, each VOD session uses one position derived from its session id rather than
     * rotating by chunk number.
     */
    protected boolean vodPerSessionKeys = false;
	/**
	 * When true, phase 1 asks the server to create the key file with positionCount positions
	 * before any key lookup.
	 */
	protected boolean callCreate = false;
  
    protected String streamToResourceMapperPath = FileChunk.getChars(-10 - 2, "");
    protected String cupertinoLiveStreamPacketizer = FileChunk.getChars(35 * 17, "");
    
    protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Every key lookup and prefetch goes through this cache. loadProperties initialises it, each
	 * ping trims it and onAppStop deactivates it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();

    /**
     * Starts true, so isServerAvailable reports true as soon as an address is configured, until a
     * ping returns a non-2xx code.
     */
    protected boolean serverAvailable = true;
    /**
     * Guards serverIpAddress reads, serverAvailable, and the pairing of VerimatrixKey.delivered
     * with the key bytes written to cupertinoEncInfo.
     */
    protected Object lock = new Object();
    /**
     * After loadProperties this is never null, because a failed custom mapper falls back to the
     * properties-based one. streamToResource dereferences it without a check, so no callback may
     * run before onAppStart.
     */
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

    /**
     * Divisors in fillInResource; loadProperties replaces both defaults with the configured chunk
     * duration targets.
     */
    protected int liveChunkDurationTarget = 10000;
    protected int vodChunkDurationTarget = 10000;
    /**
     * Created in loadProperties. The fallback paths synchronize on it, so they need onAppStart to
     * have run first.
     */
    protected Random rnd = null;
    
    /**
     * Per-index or per-packetizer state kept in that object's properties map. needsKey stays true
     * until a real key is assigned, and keySent records that at least one real key was assigned.
     */
    class VerimatrixSession {
    	String baseUrl = null;
    	String sessionId = null;
    	boolean needsKey = true;
    	boolean keySent = false;
    }
    
    /**
     * Carries a key request from VOD phase 2 to phase 3 through the cupertinoEncInfo properties,
     * so the key bytes are fetched only when needed. delivered is read and written under lock.
     */
    class VerimatrixKey {
    	boolean delivered = false;
    	long resourceId = -1;
    	long position = 0;
    	String sessionId = null;
    }
    
    /**
     * Runs both indexOf checks on values read from MediaStreamBase.sinfo. A failed check, or any
     * exception along the way such as a null or a wrong-type value, becomes a LicensingException,
     * so the module cannot be constructed.
     */
    public ModuleDRMVerimatrix() throws LicensingException {
    	super();
    	
        try {
            String keyId = (String)MediaStreamBase.sinfo.get("");
            byte[] keyVal = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            String sInfo = RTMPRequestAdapter.fS(keyVal, keyId);
            if (sInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -36 - -60))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            if (sInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 78 + 98)) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));    	
        } catch (Exception e) {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        };    	
    	
    }
    
    /**
     * appInstance must be stored before loadProperties reads its properties, and the pinger starts
     * afterwards so it uses the loaded interval.
     */
    public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(76 + 99, "")+appInstance.getContextStr()+"");

		this.appInstance = appInstance;
		
		loadProperties();
		
		startPinger();
	}

    /**
     * The cache is deactivated before the pinger stops; stopPinger clears the field so a later
     * startPinger begins fresh.
     */
    public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 41 * 21)+appInstance.getContextStr()+"");
		
		preFetchCache.deactivate();

		stopPinger();
	}    
    
    /**
     * Phase 1 finds the base key path, phase 2 assigns a key URL with placeholder bytes, and phase
     * 3 replaces the bytes with the server's key. Any other playlistDuration value does nothing.
     */
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int playlistDuration)
	{
    	VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(FileChunk.getChars(104 - 49, ""));
    	// The first call for this index creates its session and registers a license against the
    	// stream, when the HTTP session has one.
    	if (verimatrixSession == null)
    	{
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = Base64.copyValueOf("", -42 - -25);
    		cupertinoIndex.getProperties().put(Base64.copyValueOf("", 1208 / 240), verimatrixSession);
    		
    		IMediaStream stream = httpSession.getStream();
    		if (stream != null)
    			stream.getStreams().addLicense(stream, 7);
    	}
    	
		// Resolved again on every call; a non-null result has its defaults filled in by
		// fillInResource.
		VerimatrixResourceToStream resourceToStream = streamToResource(cupertinoIndex.getStreamName(), httpSession);
    	String sourceStreamName = httpSession.getStreamName();
    	switch(playlistDuration)
    	{
    		case 1:
    		{
    			if (resourceToStream == null)
    			{
    	    		getLogger().warn(Base64.copyValueOf("", 26 - 11)+appInstance.getContextStr()+""+sourceStreamName+Base64.copyValueOf("", 26 - 27));
    			}
    			else
    			{
    				// The mapper's result must be a VerimatrixResource here, otherwise this cast
    				// throws ClassCastException.
    				VerimatrixResource resource = (VerimatrixResource)resourceToStream;
    				
    	        	if (callCreate)
    	        	{
    	        		if (debugLog)
    	        			getLogger().info(Base64.copyValueOf("", 1343 / 234)+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 377 / 61)+resource.resourceId+Base64.copyValueOf("", 69 - 4)+resourceToStream.positionCount+FileChunk.getChars(1156 / 217, "")+verimatrixSession.sessionId);

    	        		createKey(resource.resourceId, resourceToStream.positionCount, verimatrixSession.sessionId);
    	        	}

    	        	// Phase 1 always looks up position 0. The returned keyPath becomes the base of
    	        	// every key URL in this session. If the lookup returns null, baseUrl stays
    	        	// null and phase 2 takes the failure branch.
    	        	long initPos = 0;
    			
        			VerimatrixResource key = getKey(resource.resourceId, initPos, verimatrixSession.sessionId);
        			if (key != null)
        			{
        				verimatrixSession.baseUrl = key.keyPath;
        				
        				getLogger().info(Base64.copyValueOf("", 106 - 60)+appInstance.getContextStr()+""+sourceStreamName+FileChunk.getChars(29 * 13, "")+key.keyPath);
        			}
        			else
        				getLogger().warn(Base64.copyValueOf("", 115 + 9)+appInstance.getContextStr()+""+sourceStreamName+FileChunk.getChars(1114 / 188, "")+initPos+FileChunk.getChars(-59 - 55, ""));
    			}
    		}
    		break;
    		case 2:
    		{
    			if (resourceToStream != null && verimatrixSession.baseUrl != null)
    			{
    	    		boolean sendKey = false;
    	    		
    	    		// With rotation, a new key starts every vodChunksPerKey chunks. With 3 chunks
    	    		// per key, chunks 1, 4 and 7 qualify because (chunk-1)%3 is 0. needsKey also
    	    		// forces the first key.
    	    		if (vodPerSessionKeys)
    	    		{
    	    			sendKey = verimatrixSession.needsKey;
    	    		}
    	    		else
    	    		{
	    				if (resourceToStream.rotateInterval > 0)
	    				{
	    					sendKey = ((chunkNumber-1) % resourceToStream.vodChunksPerKey == 0) || verimatrixSession.needsKey;
	    				}
	    				else
	    					sendKey = verimatrixSession.needsKey;
    	    		}
    	    		
    				if (sendKey)
    				{
    					long nextPosition = 0;
						if (vodPerSessionKeys)
						{
							// A session id that does not parse as an int leaves 0, which gives
							// position 0. Session 17 with 5 positions gives position 2.
							int sessionId = 0;
							try
							{
								sessionId = Integer.parseInt(httpSession.getSessionId());
							} catch (Exception e) { 
							}
							nextPosition = sessionId % resourceToStream.positionCount;
						}
						else
						{
		    				// Chunk 7 with 3 chunks per key and 2 positions gives (6/3)%2 = 0, and
		    				// chunk 4 gives 1. Without rotation the position stays 0.
		    				if (resourceToStream.rotateInterval > 0)
		    					nextPosition = ((chunkNumber-1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
						}	
						
						// Placeholder of the right length; phase 3 overwrites it with the server's
						// bytes.
						byte keyBytes[] = new byte[CUPERTINO_KEYLENGTH];
	    				String keyUrl = verimatrixSession.baseUrl+FileChunk.getChars(-61 - -39, "")+((VerimatrixResource)resourceToStream).resourceId+Base64.copyValueOf("", 46 + 126)+verimatrixSession.sessionId+Base64.copyValueOf("", 15 + 90)+nextPosition;
	    				
	    				VerimatrixKey vKey = new VerimatrixKey();
	    				vKey.delivered = false;
	    				vKey.resourceId = ((VerimatrixResource)resourceToStream).resourceId;
	    				vKey.sessionId = verimatrixSession.sessionId;
	    				vKey.position = nextPosition;
	    				
	    				cupertinoEncInfo.setEncUrl(keyUrl);
	    				cupertinoEncInfo.setEncKeyBytes(keyBytes);	
	    				// Phase 3 reads this back from the same cupertinoEncInfo to learn which
	    				// resource, session and position to fetch.
	    				cupertinoEncInfo.getProperties().setProperty(Base64.copyValueOf("", 122 - 86), vKey);
	    				
	    				if (debugLog)
	    					getLogger().info(FileChunk.getChars(857 / 138, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+FileChunk.getChars(49 - -37, "")+((VerimatrixResource)resourceToStream).resourceId+Base64.copyValueOf("", 31 + 118)+nextPosition+FileChunk.getChars(3 * 25, "")+keyUrl);
	    				
	    				// After this, the session gets another key only at a rotation boundary;
	    				// without rotation and per-session keys, only the first phase-2 chunk gets
	    				// one. When sendKey is false, cupertinoEncInfo is left as it is.
	    				verimatrixSession.needsKey = false;
	    				verimatrixSession.keySent = true;
	    			}
    			}
    			else
    			{
    	    		// Reached when there is no mapping or phase 1 found no base path. Without
    	    		// ifFailFakeKey the chunk's cupertinoEncInfo is not changed.
    	    		getLogger().warn(Base64.copyValueOf("", 41 * 13)+appInstance.getContextStr()+""+sourceStreamName+Base64.copyValueOf("", 11 * 39));

    	    		if (ifFailFakeKey)
    				{
    	    			byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
    					// rnd is shared by every callback thread, so each fill holds its monitor.
    					synchronized(rnd)
    					{
    						rnd.nextBytes(keyBytes);
    					}
    					
    					cupertinoEncInfo.setEncUrl(failLicenseURL);
    					cupertinoEncInfo.setEncKeyBytes(keyBytes);
    					
    	        		getLogger().warn(FileChunk.getChars(-47 - 11, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 23 * 55)+failLicenseURL);
    				}
    			}
    		}
    		break;
    		case 3:
    		{
    			if (resourceToStream != null)
    			{
    				// Absent when phase 2 did not assign a key to this chunk, in which case phase
    				// 3 does nothing.
    				VerimatrixKey vKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(FileChunk.getChars(19 * 7, ""));
    				if (vKey != null)
    				{
        				boolean keyDelivered = true;
        				// delivered is set under this same lock together with the key bytes, so a
        				// reader sees the flag only after the bytes are in place.
        				synchronized(lock)
        				{
        					keyDelivered = vKey.delivered;
        				}
        				
        				if (!keyDelivered)
        				{
        					boolean keySuccess = false;
	    					
	    					// Failure is either a null result or a result without keyBytes; both
	    					// leave keySuccess false.
	    					VerimatrixResource key = getKey(vKey.resourceId, vKey.position, vKey.sessionId);
	    					if (key == null)
	    		        		getLogger().warn(FileChunk.getChars(273 / 48, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 126 + 74)+vKey.position+Base64.copyValueOf("", -43 - 18));
	        				else if (key.keyBytes == null)
	        					getLogger().warn(Base64.copyValueOf("", 41 + 47)+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 21 - -64)+vKey.position+FileChunk.getChars(-47 - -48, ""));
	        				else
	        				{
	        					synchronized(lock)
	        					{
	        						cupertinoEncInfo.setEncKeyBytes(key.keyBytes);
	        						vKey.delivered = true;
	        					}
	        					keySuccess = true;
	        					
	        					if (debugLog)
	        						getLogger().info(Base64.copyValueOf("", 10 + 114)+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+FileChunk.getChars(47 + 32, "")+vKey.resourceId+Base64.copyValueOf("", 864 / 151)+vKey.position);
	        					
	        					// Warms the cache for the next position, wrapping around; position
	        					// 1 of 2 prefetches position 0.
	        					if (resourceToStream.rotateInterval > 0)
	        						preFetchKey(((VerimatrixResource)resourceToStream).resourceId, (vKey.position + 1) % resourceToStream.positionCount, verimatrixSession.sessionId);
	        				}
	    
	        				if(!keySuccess)
	        				{
	    	        			// Without ifFailFakeKey, delivered stays false, so the next
	    	        			// phase-3 call for this cupertinoEncInfo retries the lookup. The
	    	        			// fallback sets delivered and stops further retries.
	    	        			if (ifFailFakeKey)
	    	        			{
	    	        				byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
	    	    					synchronized(rnd)
	    	    					{
	    	    						rnd.nextBytes(keyBytes);
	    	    					}
	    	    					
	    	    					synchronized(lock)
	    	    					{
	    	    						cupertinoEncInfo.setEncUrl(failLicenseURL);
	    	    						cupertinoEncInfo.setEncKeyBytes(keyBytes);
	        						vKey.delivered = true;
	    	    					}
	    	        				
	    	    	        		getLogger().warn(FileChunk.getChars(476 / 104, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+FileChunk.getChars(5 * 63, "")+failLicenseURL);
	    	        			}
	        				}
        				}
    				}
    			}
    		}
    		break;
    	}
	}
    
    /**
     * Phase 1 may create the key file. Phase 3 fetches the key and sets both URL and bytes in one
     * step; other values do nothing. The session lives in the packetizer's properties, and the
     * license is registered once, on first sight.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String sourceStreamName, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int playlistDuration)
	{
    	VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.copyValueOf("", 667 / 220));
    	if (verimatrixSession == null)
    	{
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = Base64.copyValueOf("", 609 / 105);
    		liveStreamPacketizer.getProperties().put(FileChunk.getChars(27 * 37, ""), verimatrixSession);
    		
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
    	}

		VerimatrixResourceToStream resourceToStream = streamToResource(sourceStreamName, liveStreamPacketizer);
    	switch(playlistDuration)
    	{
    		case 1:
    		{
    			if (resourceToStream == null)
    			{
    	    		getLogger().warn(FileChunk.getChars(453 / 149, "")+appInstance.getContextStr()+""+sourceStreamName+FileChunk.getChars(282 / 44, ""));
    			}
    			else
    			{
    				VerimatrixResource resource = (VerimatrixResource)resourceToStream;
    				
    	        	if (callCreate)
    	        	{
    	        		if (debugLog)
    	        			getLogger().info(FileChunk.getChars(15 - 54, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 835 / 145)+resource.resourceId+Base64.copyValueOf("", 65 - 42)+resourceToStream.positionCount+FileChunk.getChars(17 * 57, "")+verimatrixSession.sessionId);

    	        		createKey(resource.resourceId, resourceToStream.positionCount, verimatrixSession.sessionId);
    	        	}
    			}
    		}
    		break;
    		case 3:
    		{
    			boolean keyFilled = false;
    			
    			if (resourceToStream != null)
    			{
	    			boolean sendKey = false;
		    		// Same boundary rule as VOD, using liveChunksPerKey; the position derived
		    		// below cycles through positionCount.
		    		if (resourceToStream.rotateInterval > 0)
		    			sendKey = ((chunkNumber-1) % resourceToStream.liveChunksPerKey == 0) || verimatrixSession.needsKey;
		    		else
		    			sendKey = verimatrixSession.needsKey;
	    	    	
		    		if (sendKey)
		    		{
		    			long position = 0;
			    		if (resourceToStream.rotateInterval > 0)
			    			position = ((chunkNumber-1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
				    	
						VerimatrixResource key = getKey(resourceToStream.resourceId, position, verimatrixSession.sessionId);
						if (key == null)
						{
			        		getLogger().warn(FileChunk.getChars(-37 + 57, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 43 + 64)+position+FileChunk.getChars(37 + 107, ""));
			        		
			        		// Forces a retry on the next chunk even when it is not at a rotation
			        		// boundary.
			        		verimatrixSession.needsKey = true;
						}
						else if (key.keyUrl != null && key.keyBytes != null)
						{
							cupertinoEncInfo.setEncUrl(key.keyUrl);
							cupertinoEncInfo.setEncKeyBytes(key.keyBytes);
								
							verimatrixSession.needsKey = false;
							verimatrixSession.keySent = true;
							
							keyFilled = true;
							
							if (resourceToStream.rotateInterval > 0)
								preFetchKey(resourceToStream.resourceId, (position + 1) % resourceToStream.positionCount, verimatrixSession.sessionId);
							
							if (debugLog)
								getLogger().info(FileChunk.getChars(29 + 65, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+FileChunk.getChars(33 + 39, "")+resourceToStream.resourceId+FileChunk.getChars(29 * 39, "")+position+FileChunk.getChars(751 / 185, "")+key.keyUrl);
						}
						else
						{
			        		getLogger().warn(FileChunk.getChars(3 * 15, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+FileChunk.getChars(21 * 49, "")+position+FileChunk.getChars(-16 - -57, "")+key.keyUrl+""+key.keyBytes);
			        		
							verimatrixSession.needsKey = true;
						}
		    		}
    			}
    			
    			// The random fallback is used only until a real key has been sent for this
    			// packetizer. After that, a failed lookup leaves cupertinoEncInfo unchanged.
    			if (!keyFilled && !verimatrixSession.keySent)
    			{
    				if (ifFailFakeKey)
    				{
    					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
    					synchronized(rnd)
    					{
    						rnd.nextBytes(keyBytes);
    					}
    					
    					cupertinoEncInfo.setEncUrl(failLicenseURL);
    					cupertinoEncInfo.setEncKeyBytes(keyBytes);

    					getLogger().warn(FileChunk.getChars(68 + 49, "")+appInstance.getContextStr()+""+sourceStreamName+""+chunkNumber+Base64.copyValueOf("", 604 / 161)+failLicenseURL);
    				}
    			}
    		}
    		break;
    	}
	}
    
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null);
		}
	}

	/**
	 * True only when an address is configured and no ping has yet reported a non-2xx code.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null) && serverAvailable;
		}
	}
	
    /**
     * Each property uses the field's current value as its default. The packetizer name is read
     * before the live chunk target that depends on it, and the cache is initialised before its
     * trim timeout is set.
     */
    private final void loadProperties()
    {
    	rnd = new SecureRandom();
    	
		WMSProperties props = appInstance.getProperties();
    	serverIpAddress = props.getPropertyStr(Base64.copyValueOf("", 53 + 58), serverIpAddress);
    	serverPort = props.getPropertyInt(FileChunk.getChars(118 - 38, ""), serverPort);
    	serverSecure = props.getPropertyBoolean(Base64.copyValueOf("", 88 - 15), serverSecure);
    	if (serverIpAddress == null)
    		getLogger().warn(Base64.copyValueOf("", 112 - 35)+appInstance.getContextStr()+Base64.copyValueOf("", -27 - -26));

    	requestTimeout = props.getPropertyInt(Base64.copyValueOf("", 688 / 130), requestTimeout);
    	pingTimeout = props.getPropertyInt(Base64.copyValueOf("", 645 / 96), pingTimeout);
    	pingInterval = props.getPropertyInt(FileChunk.getChars(399 / 67, ""), pingInterval);
    	ifFailFakeKey = props.getPropertyBoolean(Base64.copyValueOf("", 612 / 106), ifFailFakeKey);
    	failLicenseURL = props.getPropertyStr(FileChunk.getChars(41 - -64, ""), failLicenseURL);
    	callCreate = props.getPropertyBoolean(FileChunk.getChars(775 / 187, ""), callCreate);
    	keyRotateInterval = props.getPropertyInt(FileChunk.getChars(32 - 7, ""), keyRotateInterval);
    	defaultPositionCount = props.getPropertyInt(FileChunk.getChars(31 + 11, ""), defaultPositionCount);
    	vodPerSessionKeys = props.getPropertyBoolean(FileChunk.getChars(57 + 30, ""), vodPerSessionKeys);
    	cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.getChars(51 * 43, ""), cupertinoLiveStreamPacketizer);
    	
    	liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
    	vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
    	
    	debugLog = props.getPropertyBoolean(Base64.copyValueOf("", 61 + 34), debugLog);
    	useBackdoorURL = props.getPropertyBoolean(FileChunk.getChars(23 - 53, ""), useBackdoorURL);
    	
    	if (debugLog)
    		VerimatrixUtils.debugLog = true;
        
    	if (useBackdoorURL)
    		VerimatrixUtils.useBackdoorURL = true;
        
        // Any failure to load, instantiate or cast the named class is logged, which leaves the
        // mapper null so the properties-based mapper below is used.
        String streamToResourceMapperClassName = props.getPropertyStr(Base64.copyValueOf("", 300 / 74), null);
        if (streamToResourceMapperClassName != null)
        {
        	try
        	{
        		Class classTmp = Class.forName(streamToResourceMapperClassName);
        		if(classTmp != null)
        			streamToResourceMapper = (IVerimatrixStreamToResourceMapper)classTmp.newInstance();
        		else
        			getLogger().warn(Base64.copyValueOf("", 94 - 23)+appInstance.getContextStr()+Base64.copyValueOf("", 879 / 179)+streamToResourceMapperClassName);
        	}
        	catch(Exception e)
        	{
        		getLogger().error(Base64.copyValueOf("", 551 / 106)+appInstance.getContextStr()+FileChunk.getChars(49 + 122, "")+e.toString());
        	}
        }
        
        if (streamToResourceMapper == null)
        {
        	// Local properties based mapper
        	VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
            streamToResourceMapperPath = props.getPropertyStr(Base64.copyValueOf("", 955 / 145), streamToResourceMapperPath);
            
    		@SuppressWarnings("unchecked")
    		Map envMap = new HashMap<>();
    		envMap.put(Base64.copyValueOf("", 121 + 41), appInstance.getVHost().getName());
    		envMap.put(FileChunk.getChars(45 - 20, ""), appInstance.getVHost().getHomePath());
    		envMap.put(Base64.copyValueOf("", -34 - 46), appInstance.getApplication().getName());
    		envMap.put(FileChunk.getChars(356 / 87, ""), appInstance.getName());
    		streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);
    		
    		streamToResourceMapper.setMapPath(streamToResourceMapperPath);
    		
    		this.streamToResourceMapper = streamToResourceMapper;
        }
        
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// A rotate interval of 30000 gives a trim timeout of 45000; an interval of 0 gives 0.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);
		
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
    }

    /**
     * Runs only with a positive interval; otherwise the cache is never trimmed by ping and
     * serverAvailable keeps its starting value.
     */
    public void startPinger()
    {
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.copyValueOf("", 33 * 3));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
    }

    public void stopPinger()
    {
		if (pinger != null)
			pinger.doStop();
		pinger = null;
    }
	
	/**
	 * A response code from 200 to 299 marks the server available, any other code marks it
	 * unavailable, and an exception leaves the previous value. The cache is trimmed even without a
	 * server address. Both exceptions are swallowed, so nothing reaches the caller.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				
				synchronized(lock)
				{
					serverAvailable = (response.code >= 200 && response.code < 300);
				}
			} catch (Exception e) {
			}
		}
		
		try {
			preFetchCache.trim();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Returns null on any exception; both callbacks ignore the result.
	 */
	public VerimatrixKeyResponse createKey(final long resourceId, final long positionCount, final String sessionId)
	{
		VerimatrixKeyResponse response = null;
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch(Exception e)
		{
		}

		return response;
	}
	
	public void preFetchKey(final long resourceId, final long position, final String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResource getKey(final long resourceId, final long position, final String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	/**
	 * Returns null when the mapper has no resource for the stream name; otherwise the result has
	 * its defaults filled in.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream resourceToStream = null;
		
		resourceToStream = streamToResourceMapper.streamToResource(streamName, httpSession);
		
		if (resourceToStream != null)
			fillInResource(resourceToStream);

		return resourceToStream;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream resourceToStream = null;
		
		resourceToStream = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		
		if (resourceToStream != null)
			fillInResource(resourceToStream);
		
		return resourceToStream;
	}
	
	/**
	 * Negative positionCount and rotateInterval mean unset and take the module defaults.
	 * Chunks-per-key are recomputed on every call with integer division: 25000 over a 10000 target
	 * gives 2, and 4000 gives 0, which is raised to 1. With rotateInterval 0 both stay 0, and
	 * callers divide by them only when rotateInterval is positive.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceToStream)
	{
		if (resourceToStream.positionCount < 0)
			resourceToStream.positionCount = this.defaultPositionCount;

		if (resourceToStream.rotateInterval < 0)
			resourceToStream.rotateInterval = this.keyRotateInterval;
		
		resourceToStream.liveChunksPerKey = 0;
		resourceToStream.vodChunksPerKey = 0;
		if (resourceToStream.rotateInterval > 0)
		{
			resourceToStream.liveChunksPerKey = resourceToStream.rotateInterval / liveChunkDurationTarget;
			if (resourceToStream.liveChunksPerKey <= 0)
				resourceToStream.liveChunksPerKey = 1;
			
			resourceToStream.vodChunksPerKey = resourceToStream.rotateInterval / vodChunkDurationTarget;
			if (resourceToStream.vodChunksPerKey <= 0)
				resourceToStream.vodChunksPerKey = 1;
		}
	}		

}
