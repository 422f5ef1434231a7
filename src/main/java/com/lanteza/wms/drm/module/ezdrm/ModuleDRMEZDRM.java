/*
 * Fetches a PlayReady content key from the key service at serviceUrl and hands it to Smooth
 * Streaming sessions that ask for one. onAppStart reads the application's properties through init
 * and then makes a first key request with getPlayReadyLicense. The key is cached in one field that
 * is shared across threads under lock. The VOD and live callbacks read that cached key, make a
 * fresh request when none is cached yet, and copy its fields into the key object the server passes
 * in. When no key can be had and the fake-key option is on, random values pointing at
 * failLicenseURL are filled in instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	protected String serviceUrl = FileChunk.getChars(772/129, "");
	/**
	 * Credentials for the key request; while either is null, getPlayReadyLicense makes no request
	 * and only logs when debugLog is on.
	 */
	protected String username = null;
	protected String password = null;
	
	/**
	 * When true, a stream that gets no real key is given random key values by setFakeKey rather
	 * than being left untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.getChars(41*19, "");
	
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap between key requests, compared with differences of System.currentTimeMillis, so
	 * it is in milliseconds.
	 */
	protected int retryTimeout = 5000;

	protected boolean debugLog = false;
	/**
	 * Set in onAppStart and used in log messages, so the key methods expect onAppStart to have run
	 * first.
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Guards the cached key and the throttle check on lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	/**
	 * Null until a request succeeds; it is always replaced by a new object rather than changed in
	 * place, so copying the reference under lock gives a complete key.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	// verifies the server license before the module can be used
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Reads entries from MediaStreamBase.sinfo and stores a string derived from them in sig,
		// then requires two further strings to occur somewhere in sig.
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			
			BigInteger object = (BigInteger)MediaStreamBase.sinfo.get("");
			String sig = RTMPRequestAdapter.fS(object.toByteArray(), key);
			
			String target = "" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(120-7, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (sig.indexOf(target) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			target = "" + (String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 16-19)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (sig.indexOf(target) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// This also catches the LicensingExceptions thrown above and any missing or wrongly
			// typed entry, so every failure surfaces as the same exception and the module is not
			// constructed.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 98-93) + appInstance.getContextStr() + "");
		// Stored before init and the first request, since getPlayReadyLicense logs this instance's
		// context string.
		this.appInstance = appInstance;
		init(appInstance);
		
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		this.serviceUrl = props.getPropertyStr(Base64.copyValueOf("", 331/80), this.serviceUrl);
		this.username = props.getPropertyStr(FileChunk.getChars(37*21, ""), this.username);
		this.password = props.getPropertyStr(FileChunk.getChars(175 + 450, ""), this.password);
		this.ifFailFakeKey = props.getPropertyBoolean(Base64.copyValueOf("", -59-61), this.ifFailFakeKey);
		this.failLicenseURL = props.getPropertyStr(FileChunk.getChars(25*43, ""), this.failLicenseURL);

		this.requestTimeout = props.getPropertyInt(FileChunk.getChars(-44-38, ""), this.requestTimeout);
		this.retryTimeout = props.getPropertyInt(Base64.copyValueOf("", 65), this.retryTimeout);
		this.debugLog = props.getPropertyBoolean(Base64.copyValueOf("", 172), this.debugLog);
		
		// Missing settings only produce a warning here; later requests are skipped rather than
		// failing.
		if (this.username == null || this.password == null)
			getLogger().warn(Base64.copyValueOf("", 96/32) + appInstance.getContextStr() + Base64.copyValueOf("", -60-18));
		
		if (this.serviceUrl == null)
			getLogger().warn(FileChunk.getChars(12778/3161, "") + appInstance.getContextStr() + FileChunk.getChars(971/320, ""));
	}
	
	/**
	 * Throttles, requests, checks and caches one key. Each response field is checked for null and
	 * then decoded. The first failure logs and returns, leaving any earlier cached key in place,
	 * so that key keeps being served.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				// Example: with the last request at 10000 and retryTimeout 5000, a call at 13000
				// gives 3000 < 5000 and returns at once, while a call at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0 && (now - lastKeyRequestTimecode) < retryTimeout)
				{
					return;
				}
			}
			// The time is recorded before the request, so a failed or slow request also starts the
			// retry window.
			lastKeyRequestTimecode = now;
			
			
			if (this.username != null && this.password != null && serviceUrl != null)
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				// A null response is logged only with debugLog on, while the field checks below
				// always warn.
				if (keyResponse == null)
				{
					if  (debugLog)
						getLogger().warn(Base64.copyValueOf("", 23*33) + appInstance.getContextStr() + FileChunk.getChars(617/125, ""));
					return;
				}

				if (keyResponse.contentKey == null)
				{
					getLogger().warn(FileChunk.getChars(-4 - 29, "") + appInstance.getContextStr() + FileChunk.getChars(17 + 37, ""));
					return;
				}
				byte[] contentKey = Base64.decode(keyResponse.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(FileChunk.getChars(63*25, "") + appInstance.getContextStr() + Base64.copyValueOf("", 441));
					return;
				}

				if (keyResponse.keyId == null)
				{
					getLogger().warn(Base64.copyValueOf("", -65+33) + appInstance.getContextStr() + Base64.copyValueOf("", 5));
					return;
				}
				// The key id arrives as hex text, while the content key and checksum arrive as
				// Base64.
				byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
				if (keyId == null)
				{
					getLogger().warn(Base64.copyValueOf("", 1176/184) + appInstance.getContextStr() + FileChunk.getChars(443/88, ""));
					return;
				}
				
				if (keyResponse.keyChecksum == null)
				{
					getLogger().warn(Base64.copyValueOf("", 19*19) + appInstance.getContextStr() + FileChunk.getChars(103+28, ""));
					return;
				}
				byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);
				if (keyChecksum == null)
				{
					getLogger().warn(FileChunk.getChars(7+14, "") + appInstance.getContextStr() + Base64.copyValueOf("", 21*5));
					return;
				}
				
				if (keyResponse.licenseURL == null)
				{
					getLogger().warn(FileChunk.getChars(16-14, "") + appInstance.getContextStr() + FileChunk.getChars(976/241, ""));
					return;
				}
				
				// Built in a local object and published with a single assignment under lock, so a
				// reader never sees a half-filled key.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setContentKey(contentKey);
				playReadyKeyInfo.setChecksum(keyChecksum);
				playReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
				synchronized(lock)
				{
					this.playReadyKeyInfo = playReadyKeyInfo;
				}
				
				if (this.debugLog)
					getLogger().info(FileChunk.getChars(-43+53, "") + appInstance.getContextStr() + FileChunk.getChars(732/147, "") + username + FileChunk.getChars(10+23,"") + playReadyKeyInfo.getKeyIdAsString());
				
				System.out.println(playReadyKeyInfo.toString());
			}
			else
			{
				if (this.debugLog)
					getLogger().warn(Base64.copyValueOf("", 63*25) + appInstance.getContextStr() + FileChunk.getChars(59+34, ""));
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.copyValueOf("", -8+36) + appInstance.getContextStr() + FileChunk.getChars(1529/249, "") + e.toString());
		}
	}
	
	/**
	 * Fill in a random key that points at the failure license URL
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom r = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies all four fields from src into dst through getters and setters; the callbacks use it
	 * to fill in the object the server supplied.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	@SuppressWarnings("unused")
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
		{
			stream.getStreams().addLicense(stream, 5);
		}
		
		try
		{
			PlayReadyKeyInfo keyInfo = null;
			boolean ifFail = true;
			
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			// With nothing cached, one fresh request is tried; throttling can make it return at
			// once, so keyInfo may still be null afterwards.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				if (this.debugLog)
					getLogger().info(Base64.copyValueOf("", 49+16) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(738/148, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, playReadyKeyInfo);
				ifFail = false;
			}
			
			if (ifFail)
			{
				if (this.debugLog)
					getLogger().warn(FileChunk.getChars(462/154,"") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 758/197) + this.ifFailFakeKey);
				// With the option off, the server's object is left as it was given.
				if (this.ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including from the request or copying, is logged with the stream name
			// and not rethrown.
			getLogger().warn(FileChunk.getChars(769/127,"") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(42 + 70, "") + e.toString());
		}
	}

	@SuppressWarnings({ "unused" })
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			PlayReadyKeyInfo keyInfo = null;
			boolean ifFail = true;
			
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				if (this.debugLog)
					getLogger().info(FileChunk.getChars(881/180,"") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 23*55) + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, playReadyKeyInfo);
				ifFail = false;
			}
			
			if (ifFail)
			{
				if (this.debugLog)
					getLogger().warn(FileChunk.getChars(49*13, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(41*63, "") + this.ifFailFakeKey);
				// Only the passed object is filled with fake values; the cache stays null, so the
				// next call tries a real request again.
				if (this.ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.copyValueOf("", 429/66) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(1097/241, "") + e.toString());
		}
	}
}
