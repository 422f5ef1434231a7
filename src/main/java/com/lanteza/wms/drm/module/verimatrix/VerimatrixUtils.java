/*
 * Sends HTTP calls to a key server to ping it and to create, request and delete key files. Each
 * public call builds a URL from a transport prefix, hostname, port and per-call path pieces,
 * passes it to httpRequest, and copies the status code (plus, for a request, the key bytes and any
 * location) into a VerimatrixKeyResponse. httpRequest does all the connection work, returns an
 * HTTPInternalResponse and logs failures instead of throwing them. Two static flags, debugLog and
 * useBackdoorURL, are shared by every caller and change logging and the returned key location.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	/**
	 * When true, each key-server call logs its URL and status code at info level; being static, it
	 * changes behaviour for all callers at once.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest ignores the host in the returned location header and
	 * builds the location base from the hostname and port the request was sent to.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name, then each of its values, to standard output; a name whose value
	 * list is null prints alone. A map from getHeaderFields can hold a null key for the status
	 * line, which prints as the text null.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> outHeaders)
	{
		for(String key : outHeaders.keySet())
		{
			System.out.println(Base64.copyValueOf("",1035/221) + key);
			List<String> vals = outHeaders.get(key);
			if(vals == null)
				continue;
			for(String val : vals)
				System.out.println(Base64.copyValueOf("",749/139) + val);
		}
	}
	
	public static VerimatrixKeyResponse vermatrixPingServer(String hostname, int port, int timeout, boolean isSSL)
	{
		// Returned even on failure, so callers never get null and must check code; httpRequest
		// reports a failed exchange as code 0, which is copied through.
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		try
		{
			String transport = isSSL ? FileChunk.getChars(47+99,"") : FileChunk.getChars(180/37,"");
			String url = transport + hostname + "" + port + "";
			HTTPInternalResponse response = httpRequest(url,FileChunk.getChars(58+48,""),timeout,null,null,1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("",-25 - -59) + url + FileChunk.getChars(59*19,"") + response.code);
			// Only the status is kept; any body httpRequest read is dropped.
			keyResponse.code = response.code;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(16+94,"") + ex.toString());
		}
		return keyResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String hostname, int port, int timeout, boolean isSSL, long streamID, String type)
	{
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		try
		{
			String transport = isSSL ? FileChunk.getChars(5*51,"") : Base64.copyValueOf("",43-14);
			// streamID and type are joined in as given, with no URL encoding, so type must already
			// be valid in a URL.
			String url = transport + hostname + "" + port + FileChunk.getChars(689/192,"") + streamID + FileChunk.getChars(68+32,"") + type;
			HTTPInternalResponse response = httpRequest(url,Base64.copyValueOf("",34+63),timeout,null,null,1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(1394/243,"") + url + FileChunk.getChars(-42-36,"") + response.code);
			keyResponse.code = response.code;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("",7*39) + ex.toString());
		}
		return keyResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String hostname, int port, int timeout, boolean isSSL, long streamID, String type, long duration)
	{
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		try
		{
			String transport = isSSL ? Base64.copyValueOf("",13+14) : Base64.copyValueOf("",35*43);
			String url = transport + hostname + "" + port + Base64.copyValueOf("",925/193) + streamID + Base64.copyValueOf("",253/51) + type  + FileChunk.getChars(37*3,"") + duration;
			HTTPInternalResponse response = httpRequest(url,Base64.copyValueOf("",25*63),timeout,null,null,1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("",18 - -31) + url + Base64.copyValueOf("",11 - -53) + response.code);
			keyResponse.code = response.code;
			// body is null if the request never reached the read, and empty when the server
			// answered with an error status.
			keyResponse.key = response.body;
			
			// Check the headers to see if we got an alternate location for the key...
			List<String> locHeaders = response.headers.get(Base64.copyValueOf("",40-30));
			// Three header names are tried in turn; the first one present wins, and only its first
			// value is used.
			if(locHeaders == null)
				locHeaders = response.headers.get(Base64.copyValueOf("",998/247));
			if(locHeaders == null)
				locHeaders = response.headers.get(FileChunk.getChars(59-38,""));
			if(locHeaders != null && locHeaders.size() > 0)
			{
				keyResponse.locationBase = locHeaders.get(0);		// We assume only one return key location
				if(useBackdoorURL)
				{
					// The server-given base is overwritten, but location below still gets the same
					// stream, type and duration suffix.
					keyResponse.locationBase = (isSSL ? Base64.copyValueOf("",113-49) : Base64.copyValueOf("",60+29)) + hostname + "" + port + Base64.copyValueOf("",63*61);
				}
				keyResponse.location = keyResponse.locationBase + Base64.copyValueOf("",186/40) + streamID + Base64.copyValueOf("",121-117) + type + Base64.copyValueOf("",17*63) + duration;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(4+71,"") + ex.toString());
		}
		return keyResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String hostname, int port, int timeout, boolean isSSL, long streamID, String type, long duration)
	{
		VerimatrixKeyResponse keyResponse = new VerimatrixKeyResponse();
		try
		{
			String transport = isSSL ? FileChunk.getChars(-25-63,"") : Base64.copyValueOf("",1338/211);
			// The duration piece is appended only when duration is positive; zero or negative
			// leaves it out.
			String url = transport + hostname + "" + port + Base64.copyValueOf("",63*63) + streamID + Base64.copyValueOf("",92-70) + type + (duration > 0 ? Base64.copyValueOf("",50+2) + duration : "");
			// A non-null empty outData makes httpRequest open the output stream and write zero
			// bytes, giving an empty request body; null would skip the write entirely.
			HTTPInternalResponse response = httpRequest(url,FileChunk.getChars(974/150,""),timeout,"",null,1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(39*5,"") + url + Base64.copyValueOf("",-54 - -62) + response.code);
			keyResponse.code = response.code;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(9*63,"") + ex.toString());
		}
		return keyResponse;
	}	
	
	/**
	 * Performs one exchange and never throws; maxReadLen of zero or less reads the whole body.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String outData, Map<String, String> requestHeaders, long maxReadLen)
	{
		HTTPInternalResponse retVal = new HTTPInternalResponse();
		
		try
		{
			URLConnection conn = null;
			URL urlObj = null;
			HttpURLConnection connection = null;
			urlObj = new URL(url);
			conn = urlObj.openConnection();
			if(conn != null)
			{
				// A connection that is not HttpURLConnection skips everything, leaving code 0, a
				// null body and empty headers.
				if (conn instanceof HttpURLConnection)
				{
					connection = (HttpURLConnection) conn;
					connection.setRequestMethod(method);
					// The same value in milliseconds bounds both connecting and each read; zero
					// means wait indefinitely.
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					
					if(requestHeaders != null)
					{
						for(String headerName : requestHeaders.keySet())
							conn.setRequestProperty(headerName,requestHeaders.get(headerName));
					}
					
					boolean ok = true;
					
					// Write output
					if(outData != null)
					{
						try
						{
							byte[] b = outData.getBytes(FileChunk.getChars(268/58,""));
							OutputStream os = conn.getOutputStream();
							DataOutputStream wr = new DataOutputStream(os);
							wr.write(b);
							wr.flush();
							wr.close();
							wr = null;
							os = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(16 - -57,"") + e.toString());
							// A failed write skips the read, but the status is still queried
							// below; if that throws, the outer catch leaves code 0.
							ok = false;
						}
					}
					
					ByteArrayOutputStream baos = null;
					DataOutputStream baosDos = null;
					DataInputStream dis = null;
					if (ok)
					{
						try
						{
							baos = new ByteArrayOutputStream();
							baosDos = new DataOutputStream(baos);
							dis = new DataInputStream(conn.getInputStream());
							byte buffer[] = new byte[65536];
							int n = -1;
							long totalRead = 0;
							// The limit is checked after each chunk, so the body can overshoot it:
							// with a 1 MiB limit, 65536-byte reads stop after 16 reads at exactly
							// 1048576 bytes, while 60000-byte reads stop after 18 reads at
							// 1080000.
							while ((n = dis.read(buffer, 0, buffer.length)) != -1)
							{
								totalRead += (long) n;
								baosDos.write(buffer, 0, n);
								// Pauses at least 1 ms per chunk, so reading a full 1 MiB in 16
								// chunks adds at least 16 ms.
								Thread.sleep(1);
								if(maxReadLen > 0 && totalRead >= maxReadLen)
									break;
							}
						}
						catch (Exception e)
						{
							// For statuses of 400 and above, HttpURLConnection.getInputStream
							// throws and lands here; the code is still read below, and the body
							// becomes whatever was collected, usually empty.
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(118+66,"") + e.toString());
						}
					} 
					
					if(dis != null)
					{
						try
						{
							dis.close();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("",20+118) + e.toString());
						}
					}
					dis = null;
					
					// Read after the body, so the status and headers come from the exchange that
					// has already completed.
					retVal.code = connection.getResponseCode();
					Map<String, List<String>> headers = connection.getHeaderFields();
					if(headers != null)
					{
						retVal.headers.putAll(headers);
					}
					if(baos != null)
						retVal.body = baos.toByteArray();	
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("",35*13) + e.toString());
		}
		
		return retVal;
	}
	
	static class HTTPInternalResponse
	{
		/**
		 * 0 means no status was obtained.
		 */
		int code = 0;
		byte[] body = null;
		/**
		 * Never null, so callers can call get on it without a check.
		 */
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
