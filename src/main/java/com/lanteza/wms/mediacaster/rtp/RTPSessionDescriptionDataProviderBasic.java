/*
 * Builds session description (SDP) text for an RTP media caster from one of four stream sources:
 * an address URL (the SDP is generated from host, port and query), an RTSP URL fetched through a
 * worker, an HTTP URL, or a file under the application's stream storage path.
 * getSessionDescriptionData picks the source by looking for marker substrings in the resolved
 * stream name and records per-source state (RTSP worker, HTTP checksum, file time and length)
 * under a shared lock. doIdle is called repeatedly afterwards: it checks that state for changes
 * and forces the media caster to reset when the source changed. sessionStop clears all of that
 * state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Size value (25600 bytes) passed with the HTTP fetch of an SDP source.
	 */
	public static final long MAXSDPFILESIZE = 25600
	;
	
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the RTSP worker and all file and HTTP tracking fields, which are touched by the
	 * caller thread, doIdle and the background HTTP check.
	 */
	private Object lock = new Object();
	private int sdpTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * Intervals in milliseconds; zero (the default) turns the matching change check in doIdle off.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	
	/**
	 * -1 means no check has been done since the last sessionStop.
	 */
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	/**
	 * Set only by SDPHTTPCheck on a pool thread and read by doIdle, so it is only touched while
	 * holding lock.
	 */
	private boolean httpContentChanged = false;
	
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	public void init(MediaCaster mediaCaster)
	{
		// Each value is read from the caster's properties, using the current field value as the
		// default when the property is absent.
		sdpTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(118 + 95, ""), sdpTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 552 / 108), connectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(45 * 41, ""), fileCheckInterval);
		// The second read takes the first result as its default, so when both properties are set
		// the second one wins; the same holds for the HTTP interval.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -22 - 23), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 39 * 63), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -13 - -53), httpCheckInterval);
	
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", 1289 / 201)+sdpTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", 41 * 49)+connectTimeout);
	}

	/**
	 * Returns data that is never null, but its description text is null when the source could not
	 * be resolved, connected, fetched or read. portsNegotiated is true only for the RTSP branch
	 * and singlePort only for the address branch.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance,String streamSourceStr,int streamSourceType,IRTPSessionDescriptionSessionHandler handler,IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData data = new RTPSessionDescriptionData();
		
		String sdpData = null;
		
		boolean portsNegotiated = false;
		boolean singlePort = false;
		
		byte[] httpSDPData = null;
		
		String streamSourceName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamSourceStr, mediaCaster);
		if (streamSourceName != null)
		{
			if (streamSourceName.indexOf(FileChunk.getChars(114 - 104, "")) >= 0)
			{
				singlePort = true;

				if (streamSourceType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(102 + 35, "")+appInstance.getContextStr()+Base64.copyValueOf("", 44 + 83)+streamSourceName);
				
				String sdpUrlStr = streamSourceName;
				
				String address = null;
				String text = null;

				int port = -1;
				String paramStr = null;
				
				try {
					URI uri = new URI(sdpUrlStr);
					// new URI throws rather than returning null, so a malformed URL leaves address
					// null and lands in the warning branch.
					if (uri != null)
					{
						address = uri.getHost();
						port = uri.getPort();
						paramStr = uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(25 * 37, "")+e.toString());
				}
				
				if (address != null)
				{
					text = "";

					// One time-seeded random number serves both as session ID and version in the
					// generated origin line.
					int nRandom = new Random(System.currentTimeMillis()).nextInt();
					
					int nID = nRandom;
					text += FileChunk.getChars(-34 + 92, "");
					text += FileChunk.getChars(5 * 23, "")+nID+" "+nID+Base64.copyValueOf("", 52 + 113);
					text += Base64.copyValueOf("", 412 / 86);
					text += FileChunk.getChars(-11 - 26, "");
					text += FileChunk.getChars(-40 - 29, "");
					text += FileChunk.getChars(-18 - 34, "")+address+"\n";
					// uri.getPort() is -1 when the URL has no port, and that value is written
					// as-is.
					text += Base64.copyValueOf("", 374 / 108)+port+FileChunk.getChars(32 - 31, "");
					text += Base64.copyValueOf("", 749 / 171);
					text += FileChunk.getChars(15 * 45, "");
					sdpData = text;
					
					String firstParamValue = null;
					String secondParamValue = null;
					String thirdParamValue = null;
					String fourthParamValue = null;

					// Query parameters are split on a separator, trimmed, and empty entries
					// skipped. A recognized name, compared case-insensitively, sets one of four
					// values, a later duplicate overwrites an earlier one, and unknown names are
					// ignored.
					if (paramStr != null)
					{
						String[] paramAry = paramStr.split(Base64.copyValueOf("", -105 + 106));
						for(int i=0;i<paramAry.length;i++)
						{
							String line = paramAry[i].trim();
							if (line.length() > 0)
							{
								int pos = -1;
								String name = line;
								String value= null;
								
								pos = line.indexOf("");
								if (pos >= 0)
								{
									name = line.substring(0,pos).trim();
									value = line.substring(pos+1).trim();
								}
								
								if (name.equalsIgnoreCase(FileChunk.getChars(118 - 30, "")))
									firstParamValue = value;
								else if (name.equalsIgnoreCase(FileChunk.getChars(1335 / 224, "")))
									secondParamValue = value;
								else if (name.equalsIgnoreCase(FileChunk.getChars(88 + 71, "")))
									thirdParamValue = value;
								else if (name.equalsIgnoreCase(Base64.copyValueOf("", 24 - 12)))
									fourthParamValue = value;
								
							}
						}
					}
					
					// Each found parameter appends one extra line to the generated text, in this
					// fixed order.
					if (firstParamValue != null)
						sdpData += FileChunk.getChars(103 + 65, "")+firstParamValue+"\n";
					if (secondParamValue != null)
						sdpData += Base64.copyValueOf("", 60 + 40)+secondParamValue+"\n";
					if (thirdParamValue != null)
						sdpData += Base64.copyValueOf("", 204 / 59)+thirdParamValue+"\n";
					if (fourthParamValue != null)
						sdpData += Base64.copyValueOf("", 45 - 38)+fourthParamValue+"\n";
				}
				else
				{
					if (streamSourceType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 43 + 16)+streamSourceName);		
				}
			}
			else if (streamSourceName.indexOf(FileChunk.getChars(51 * 57, "")) >= 0)
			{
				portsNegotiated = true;

				String rtspUrlStr = streamSourceName;
				
				boolean rc = false;
				
				// Any previous worker is closed before a new one is made, so at most one RTSP
				// connection is kept. doConnect runs while holding the lock, so doIdle and
				// sessionStart wait for up to connectTimeout.
				synchronized(this.lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this,appInstance);
					
					rc = rtspWorker.doConnect(rtspUrlStr, connectTimeout);
				}
				
				if (rc)
				{
					long startTimer = System.currentTimeMillis();
					
					// Polls the worker every 250 ms without holding the lock between polls. With
					// the default sdpTimeout of 8000 that is about 32 polls before giving up with
					// sdpData still null.
					while(true)
					{
						synchronized(this.lock)
						{
							sdpData = rtspWorker.getSDPData();
						}
						
						if (sdpData != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", -19 - -23)+appInstance.getContextStr()+FileChunk.getChars(561 / 145, ""));
							break;
						}
						if (System.currentTimeMillis()-startTimer > sdpTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(103 - 54, ""));
							break;
						}

						try
						{
							Thread.currentThread();
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 99 + 73)+e.toString());								
							break;
						}
					}					
				}
				else
				{
					if (streamSourceType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", -46 - 42)+rtspUrlStr);		
					// A failed connect leaves no worker behind, so doIdle and sessionStart have
					// nothing to forward to.
					synchronized(this.lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						
						rtspWorker = null;
					}
				}
				
			}
			else if (streamSourceName.indexOf(Base64.copyValueOf("", -55 - -64)) >= 0)
			{
				String httpFileStr = streamSourceName;

				if (streamSourceType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", -16 - -27)+appInstance.getContextStr()+Base64.copyValueOf("", 100 - 92)+streamSourceName);
				
				// The fetched bytes are turned into text further down, after the branches,
				// together with bytes read from a file.
				httpSDPData = HTTPUtils.HTTPRequestToByteArray(httpFileStr, FileChunk.getChars(21 * 35, ""), null, null, null, MAXSDPFILESIZE); 
				synchronized(this.lock)
				{
					// httpUrl is cleared first so a failed fetch also turns off change checking in
					// doIdle.
					this.httpUrl = null;
					if (httpSDPData != null)
					{
						this.httpUrl = streamSourceName;
						// The CRC32 of the first fetch is the baseline SDPHTTPCheck compares later
						// fetches against.
						httpChecksum = new CRC32();
						httpChecksum.update(httpSDPData, 0, httpSDPData.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (httpSDPData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", 25 + 90)+httpSDPData.length);		
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 739 / 202));		
			}
			else
			{
				// Relative names are resolved against the application's stream storage path by
				// plain string concatenation.
				String streamFileStr = appInstance.getStreamStoragePath() + "" + streamSourceName;
				
				if (streamSourceType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(-16 - 11, "")+appInstance.getContextStr()+Base64.copyValueOf("", -27 - -25)+streamFileStr.replace("",""));
				File sdpFile = new File(streamFileStr);
				if (sdpFile.exists())
				{
					int sdpFileSize = (int)sdpFile.length();
					// Files over 2048*1024 = 2,097,152 bytes are refused with a warning and leave
					// sdpData null.
					if (sdpFileSize > 2048*1024)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(10 - 28, "")+streamFileStr+Base64.copyValueOf("", 17 * 7)+sdpFileSize);
					}
					else
					{
						BufferedInputStream br = null;
						try
						{
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bytes);

							int blockSize = 4096;
							byte[] buf = new byte[blockSize];
							
							br = new BufferedInputStream(new FileInputStream(sdpFile));
							// Reads 4096-byte blocks until read returns -1 (or 0), so a
							// 10,000-byte file takes three reads plus the final one.
							while(true)
							{
								int readLen = br.read(buf, 0, blockSize);
								if (readLen <= 0)
									break;
								out.write(buf, 0, readLen);
							}
							httpSDPData = bytes.toByteArray();
							
							// Time and length are stored only after a full read, giving doIdle the
							// baseline to detect edits or deletion.
							synchronized(this.lock)
							{
								this.filePath = streamFileStr;
								this.fileLastModified = sdpFile.lastModified();
								this.fileLength = sdpFile.length();
								this.lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 53 * 29)+streamFileStr+Base64.copyValueOf("", 871 / 235)+e.toString());		
						}
						// Closing runs in its own try so the stream is released even when reading
						// failed.
						try
						{
							if (br != null)
								br.close();
							br = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 29 * 31)+streamFileStr+Base64.copyValueOf("", 773 / 114)+e.toString());		
						}
					}
				}
				else
				{
					if (streamSourceType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 77 + 45)+streamFileStr.replace("",""));
				}
			}
		}
		if (httpSDPData != null)
		{
			try {
				// Uses the platform default charset to decode the bytes.
				sdpData = new String(httpSDPData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(57 * 57, "")+streamSourceName+FileChunk.getChars(143 / 33, "")+e.toString());
			}
		}
		data.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		data.setPortsNegotiated(portsNegotiated);
		data.setSinglePort(singlePort);
		
		return data;
	}
	
	/**
	 * Returns true and calls forceReset when a tracked file changed or vanished or the HTTP
	 * content was flagged as changed. Otherwise it lets the RTSP worker do its own idle work.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean rc = false;
	
		long currentTime = System.currentTimeMillis();
		synchronized(this.lock)
		{
			if (filePath != null && fileCheckInterval > 0)
			{
				// Strictly greater: with an interval of 5000 and a last check at 10000, a call at
				// 15000 skips and one at 15001 checks.
				if ((currentTime - lastFileCheckTime) > fileCheckInterval)
				{
					try
					{
						File file = new File(filePath);
						if (file.exists())
						{
							long modTime = file.lastModified();
							long modSize = file.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", -2 - 37)+file.getAbsolutePath()+Base64.copyValueOf("", -34 - -24)+fileLastModified+""+modTime+Base64.copyValueOf("", 1278 / 219)+fileLength+""+modSize);
							if (fileLastModified != modTime || fileLength != modSize)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(57 * 45, "")+file.getAbsolutePath()+Base64.copyValueOf("", 156 / 31)+fileLastModified+""+modTime+FileChunk.getChars(41 - -19, "")+fileLength+""+modSize);
								// restart the stream
								filePath = null;
								rc = true;
							}						
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 1071 / 170)+file.getAbsolutePath()+Base64.copyValueOf("", 1041 / 208));
							// restart the stream
							filePath = null;
							rc = true;
						}
					}
					catch(Exception e) {}
					// Updated even when the check threw, so a failing check is retried only after
					// another full interval.
					lastFileCheckTime = currentTime;
				}
			}
			if (httpUrl != null)
			{
				// The flag comes from an earlier background check. Clearing httpUrl stops further
				// checks until a new description is loaded.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 1254 / 252)+httpUrl+Base64.copyValueOf("", 63 * 55));
					httpUrl = null;
					rc = true;
				}
				else if (httpCheckInterval > 0)
				{
					if ((currentTime - lastHttpCheckTime) > httpCheckInterval)
					{
						if (!httpCheckRunning)
						{
							// The check runs on the vhost thread pool so the HTTP request never
							// blocks idle processing. It gets the checksum reference current at
							// dispatch.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl,httpChecksum));
							lastHttpCheckTime = currentTime;
						}
					}
				}
				
			}
			// The worker is skipped when a reset is about to happen.
			if (!rc && rtspWorker != null)
			{
				rtspWorker.doIdle();
			}
		}
		if (rc)
		{
			// Called outside the lock, after all state changes are done.
			mediaCaster.forceReset();
		}
		return rc;		
	}

	/**
	 * Hook for subclasses to rewrite the description text; the base version returns it unchanged,
	 * and it may receive null.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Define a callback hook for RTPSessionDescriptionDataProviderBasic instances to capture RTSP messages.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		// Checking isDebugEnabled first avoids building the request string when debug output is
		// off.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.copyValueOf("", 739 / 160) + request.toString());
	}

	/**
	 * Only RTSP sources have a worker that needs the RTP session; for other sources this does
	 * nothing.
	 */
	public void sessionStart(RTPSession session)
	{
		synchronized(this.lock)
		{
			if (rtspWorker != null)
			{
				// set the rtp model session
				rtspWorker.sessionStart(session);
			}
		}
	
	}

	/**
	 * Returns the provider to its initial state, so doIdle runs no file or HTTP checks until the
	 * next getSessionDescriptionData.
	 */
	public void sessionStop(RTPSession session)
	{
		synchronized(this.lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();

			rtspWorker = null;

			this.filePath = null;
			this.lastFileCheckTime = -1;
			this.fileLastModified = -1;
			this.fileLength = -1;
			
			this.httpUrl = null;
			this.lastHttpCheckTime = -1;
			this.httpChecksum = null;
			this.httpContentChanged = false;
		}
	}
	
	/**
	 * One background comparison of the HTTP source against the checksum taken when the description
	 * was loaded.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url,Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;			
		}
		
		public void run()
		{
			boolean rc = false;
			try
			{
				// A null result (failed fetch) counts as a change, the same as a different
				// checksum.
				byte[] httpData = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.getChars(48 + 53, ""), null, null); 
				if (httpData != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(httpData, 0, httpData.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", -38 - -62)+url+Base64.copyValueOf("", 3 * 49)+newChecksum.getValue()+""+checksum.getValue());

					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(22 + 70, "")+url+FileChunk.getChars(1 - 54, "")+newChecksum.getValue()+""+checksum.getValue());
						rc = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(1270 / 216, "")+url+FileChunk.getChars(53 - 10, ""));
					rc = true;
				}
			}
			catch(Exception e) {}
			// Uses the enclosing provider's lock, so the flag update cannot interleave with doIdle
			// or sessionStop.
			synchronized(lock)
			{
				if (rc)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
		}
	}
}
