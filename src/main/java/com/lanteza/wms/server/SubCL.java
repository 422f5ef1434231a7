package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Checks this server against a list of remote hosts over HTTP and reports machine details to them,
 * ending the process on some failures. cs first compares the given bytes with a key-derived table
 * and fills the version, the sorted hardware-address list and the serial from local sources. It
 * then calls runCheck, which tries each host through checkHost. checkHost runs
 * performAuthHandshake, performKeyExchange and performValidation in that order on one SubSes, then
 * posts stored and fresh reports with sendLogReport. Reports that cannot be sent are kept in a
 * local file as RC4-encrypted hex lines, at most ten. A successful cs sets lastRunTime, and from
 * then on pg starts an MR thread at most once per checkIntervalMs to rerun runCheck.
 */
public class SubCL
{
	/**
	 * Milliseconds passed to setConnectTimeout in sendRequest. It limits only connection setup,
	 * because sendRequest sets no read timeout.
	 */
	private int connectTimeout = 8000;
	/**
	 * Version text, built by collectSystemInfo and copied into every SubSes made by runCheck and
	 * checkHost.
	 */
	private String wowzaProVersion = null;
	/**
	 * Sorted, joined hardware addresses from collectSystemInfo, or a fixed fallback text when no
	 * interface reports a non-zero address.
	 */
	private String macAddress = null;
	/**
	 * Serial read from MediaStreamBase.sinfo by collectSystemInfo. performValidation encodes it
	 * and compares it in its checks.
	 */
	private String serialNumber = null;
	/**
	 * Refreshed from Server on every collectSystemInfo call and written verbatim into each report
	 * by buildSystemReport.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;

	/**
	 * A value of -1 means cs has never finished with code 0. While it holds, pg returns at once,
	 * so no background check can start before a first good cs.
	 */
	private long lastRunTime = -1;
	/**
	 * Set by pg and cleared by MR, both while holding this object's lock. It stops pg from
	 * starting a second thread while one is still running.
	 */
	private boolean checkRunning = false;
	/**
	 * Added to each report before it is incremented, so the first report carries 0. It is
	 * incremented only when buildSystemReport finishes without an exception.
	 */
	private int checkCount = 0;
	/**
	 * Default of 3,600,000 ms (one hour). cs may replace it with a whole number of hours read from
	 * the decoded info string.
	 */
	private int checkIntervalMs = 1000 * 60 * 60;
	/**
	 * Stays null unless the constructor finds a proxy address property, in which case sendRequest
	 * opens every connection through this HTTP proxy.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * Holds the MR thread started by pg. MR sets it back to null when it finishes.
	 */
	private MR checkThread = null;

	/**
	 * Reads the proxy settings once from the server properties. When there is no server instance,
	 * or any lookup throws, the exception is swallowed and requests go out without a proxy.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyAddress = server.getProperties().getPropertyStr(FileChunk.getChars(225 / 33, ""), null);
				if (proxyAddress != null)
				{
					// The port is read only when an address is present and defaults to 8080.
					int proxyPort = server.getProperties().getPropertyInt(Base64.copyValueOf("", -60 - -1), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
				}
				// The current field value, null, is passed as the default, so a missing user or
				// password property leaves the field null.
				proxyUser = server.getProperties().getPropertyStr(Base64.copyValueOf("", 1265 / 250), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(FileChunk.getChars(-18 - 58, ""), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the connect timeout in milliseconds used by every later sendRequest call.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Takes effect on the next connection. Requests already open keep their timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each key and value with one separator and puts another separator between pairs; the
	 * length test keeps the first pair unprefixed. Pair order follows the map's iteration order,
	 * so with a HashMap it is not fixed. Values are not URL-encoded, and an empty map yields an
	 * empty string.
	 */
	private final String buildQueryString(Map<String, String> parms)
	{
		Iterator<String> itr = parms.keySet().iterator();
		StringBuffer queryStr = new StringBuffer();
		while (itr.hasNext())
		{
			String key = itr.next();
			String val = parms.get(key);
			if (queryStr.length() > 0)
				queryStr.append(FileChunk.getChars(454 / 99, ""));
			queryStr.append(key + Base64.copyValueOf("", 11 * 33) + val + "");
		}
		return queryStr.toString();
	}

	/**
	 * Opens the connection, sets fixed headers and then caller headers, writes postData when
	 * given, and reads the whole body into memory. The response headers are copied into
	 * responseHeaders after the body is read. Exceptions are not caught here; each caller turns
	 * them into code 4. The body is returned, but the callers in this class use only the headers.
	 */
	private final byte[] sendRequest(String url, String method, byte[] postData, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	{
		HttpURLConnection httpConnection = null;
		DataInputStream is = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		URL urlObj = new URL(url);
		if (proxy != null)
		{
			httpConnection = (HttpURLConnection) urlObj.openConnection(proxy);

			// Credentials are sent only when both parts are set, as a header value built from the
			// Base64 of user and password joined together.
			if (proxyUser != null & proxyPassword != null)
			{
				httpConnection.setRequestProperty(FileChunk.getChars(-51 - 15, ""), FileChunk.getChars(35 - 20, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		}
		else
		{
			httpConnection = (HttpURLConnection) urlObj.openConnection();
		}

		httpConnection.setConnectTimeout(gct());
		// A null method keeps the HttpURLConnection default. Only sendLogReport passes one.
		if (method != null)
			httpConnection.setRequestMethod(method);
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);
		httpConnection.setUseCaches(false);

		httpConnection.setRequestProperty(Base64.copyValueOf("", 62 - -25), "");

		if (postData != null)
			httpConnection.setRequestProperty(FileChunk.getChars(-37 - -62, ""), postData.length + "");

		// Caller headers are applied after the fixed ones, so a caller header with the same name
		// replaces the default value.
		if (requestHeaders != null)
		{
			for (String key : requestHeaders.keySet())
			{
				httpConnection.setRequestProperty(key, requestHeaders.get(key));
			}
		}

		if (postData != null)
		{
			OutputStream os = httpConnection.getOutputStream();
			os.write(postData);
			os.flush();
		}

		is = new DataInputStream(httpConnection.getInputStream());
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// Reads in 64 KiB chunks until read returns -1, sleeping 1 ms per chunk to yield the CPU.
		// A large body therefore costs about one millisecond per chunk.
		byte ba[] = new byte[64 * 1024];
		while (true)
		{
			int len = is.read(ba, 0, ba.length);
			if (len == -1)
				break;
			dos.write(ba, 0, len);
			Thread.sleep(1);
		}
		if (responseHeaders != null)
			responseHeaders.putAll(httpConnection.getHeaderFields());

		is.close();
		is = null;
		return baos.toByteArray();
	}

	/**
	 * First step of the exchange. It sends the session's client nonce and fixed parameters, packed
	 * by buildQueryString into one header, together with the session cookies. It returns 0 only
	 * when the status entry matches, authorize accepts the info header, and both a server nonce
	 * and a realm come back. Otherwise it returns 4 on a transport failure, 5 on a wrong status, 2
	 * on any missing or rejected auth value, and 1 when anything else throws.
	 */
	private final int performAuthHandshake(String url, SubSes subSes)
	{
		int result = 1;
		try
		{
			Map<String, String> authPostMap = null;
			Map<String, String> authHeaders = null;
			Map<String, List<String>> authResponseHeaders = null;
			authPostMap = new HashMap<String, String>();
			authHeaders = new HashMap<String, String>();
			authResponseHeaders = new HashMap<String, List<String>>();
			authPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			authPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			authPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			authPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// The parameters travel as a header value, not a body, because sendRequest is called
			// with null postData.
			authHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(authPostMap));
			authHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				sendRequest(url, null, null, authHeaders, authResponseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			// A missing status entry makes the cast value null. The equals call then throws
			// NullPointerException, which the outer catch absorbs, leaving result at 1.
			Map headerInfo = subSes.processHeaders(authResponseHeaders);
			if (!((String) headerInfo.get(FileChunk.getChars(45 * 55, ""))).equals(FileChunk.getChars(1004 / 196, "")))
			{
				result = 5;
			}
			else
			{
				String authInfoHeader = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authInfoHeader == null)
				{
					result = 2;
				}
				else
				{
					if (!subSes.authorize(authInfoHeader, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					{
						result = 2;
					}
					else
					{
						String serverNonce = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before its null check, so a failed step can still
						// leave a null nonce in the session. performKeyExchange checks for that
						// before using it.
						subSes.setServerNonce(serverNonce);
						if (serverNonce == null)
						{
							result = 2;
						}
						else
						{
							String serverRealm = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							// The realm is kept in the session because performKeyExchange needs
							// both the nonce and the realm to build its authorize response.
							subSes.setServerRealm(serverRealm);
							if (serverRealm == null)
							{
								result = 2;
							}
							else
							{
								result = 0;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Second step, run on the same SubSes after a successful handshake. It sends the session's key
	 * and, when nonce and realm are both present, an authorize response. The server's key from the
	 * reply is handed to calculateEncryptionKey. It returns 0 only if a server key arrives and
	 * getEncKey is non-null afterwards; it returns 6 if either is missing, and 4, 5 and 1 as in
	 * performAuthHandshake.
	 */
	private final int performKeyExchange(String url, SubSes subSes)
	{
		int result = 1;
		try
		{
			Map<String, String> keyPostMap = null;
			Map<String, String> keyHeaders = null;
			Map<String, List<String>> keyResponseHeaders = null;
			keyPostMap = new HashMap<String, String>();
			keyHeaders = new HashMap<String, String>();
			keyResponseHeaders = new HashMap<String, List<String>>();
			keyPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			keyPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = subSes.getServerNonce();
			// If either value is null the authorize entry is left out and the request is still
			// sent; the server's reply then decides the outcome.
			if (serverNonce != null)
			{
				String serverRealm = subSes.getServerRealm();
				if (serverRealm != null)
				{
					keyPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}
			keyPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			keyHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(keyPostMap));
			keyHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				sendRequest(url, null, null, keyHeaders, keyResponseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map headerInfo = subSes.processHeaders(keyResponseHeaders);
			// As in the handshake, a missing status entry ends in the outer catch with result 1
			// rather than 5.
			if (!((String) headerInfo.get(Base64.copyValueOf("", 6 - 54))).equals(Base64.copyValueOf("", 89 + 45)))
			{
				result = 5;
			}
			else
			{
				String serverKey = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (serverKey == null)
				{
					result = 6;
				}
				else
				{
					// The derived key is what later encodeToStr calls on this session rely on, so
					// it must be set before performValidation and sendLogReport run.
					subSes.calculateEncryptionKey(serverKey);
					if (subSes.getEncKey() == null)
					{
						result = 6;
					}
					else
					{
						result = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Third step. It sends the serial encoded with encodeToStr and a flag entry whose value
	 * depends on the decoded info string. The reply header must equal getValidateResponse for the
	 * serial, or the result is 3. An optional second header must equal the same expected value, or
	 * the result is 7. It returns 0 when both checks pass, or when the second header is absent.
	 */
	private final int performValidation(String url, SubSes subSes)
	{
		int result = 1;
		try
		{
			Map<String, String> validatePostMap = null;
			Map<String, String> validateHeaders = null;
			Map<String, List<String>> validateResponseHeaders = null;
			validatePostMap = new HashMap<String, String>();
			validateHeaders = new HashMap<String, String>();
			validateResponseHeaders = new HashMap<String, List<String>>();
			validatePostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			validatePostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] serialBytes = subSes.getSerialNumber().getBytes();
			String encEncSerial = subSes.encodeToStr(serialBytes, 0, serialBytes.length);
			validatePostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), encEncSerial);
			validatePostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String myName = (String) MediaStreamBase.sinfo.get("");
				BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
				String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					validatePostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e1)
			{
			}
			validateHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(validatePostMap));
			validateHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				sendRequest(url, null, null, validateHeaders, validateResponseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map headerInfo = subSes.processHeaders(validateResponseHeaders);
			if (!((String) headerInfo.get(FileChunk.getChars(1001 / 254, ""))).equals(Base64.copyValueOf("", 1062 / 200)))
			{
				result = 5;
			}
			else
			{
				String validateHeader = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validateHeader == null)
				{
					result = 3;
				}
				else
				{
					// Missing and mismatched validation headers both give 3. Together with 7 this
					// is one of the codes that stop runCheck's host loop.
					if (!validateHeader.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						result = 3;
					}
					else
					{
						String qualifierHeader = (String) headerInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (qualifierHeader != null)
						{
							// Compared against the same expected value as the first header. A
							// mismatch here gives 7, which cs logs with block A and MR treats as a
							// reason to exit.
							if (!qualifierHeader.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
							{
								result = 7;
							}
							else
							{
								result = 0;
							}
						}
						else
							result = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Builds a newline-separated text of one label followed by one value per line. It holds the
	 * session's version, address list and serial, the check count, both GUIDs, seven system
	 * properties, the processor count, the first field of each listed info entry, and the license
	 * summary when that is non-empty. If anything not caught locally throws, the partly built
	 * buffer is returned and checkCount is not incremented.
	 */
	private final StringBuffer buildSystemReport(SubSes subSes)
	{
		StringBuffer buf = new StringBuffer();
		try
		{
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + checkCount + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");

			FileChunk.getChars(-38 - 19, "");
			String firstProperty = null;
			// Each property lookup has its own catch, so a SecurityException from
			// System.getProperty puts a fixed fallback text in that line instead of ending the
			// report.
			try
			{
				firstProperty = System.getProperty(FileChunk.getChars(964 / 190, ""));
			}
			catch (Exception e)
			{
				firstProperty = Base64.copyValueOf("", 9 * 61);
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + firstProperty + "\n");

			Base64.copyValueOf("", 93 - 12);
			String secondProperty = null;
			try
			{
				secondProperty = System.getProperty(Base64.copyValueOf("", 102 - 48));
			}
			catch (Exception e)
			{
				secondProperty = FileChunk.getChars(7 * 45, "");
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + secondProperty + "\n");

			FileChunk.getChars(630 / 194, "");
			String thirdProperty = null;
			try
			{
				thirdProperty = System.getProperty(FileChunk.getChars(-49 - -28, ""));
			}
			catch (Exception e)
			{
				thirdProperty = FileChunk.getChars(21 * 21, "");
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + thirdProperty + "\n");

			Base64.copyValueOf("", 15 - 8);
			String numProcessors = null;
			try
			{
				// Taken at report time, so the value reflects the processors available to the JVM
				// at that moment.
				numProcessors = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				numProcessors = FileChunk.getChars(19 - 7, "");
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + numProcessors + "\n");

			Base64.copyValueOf("", -14 - 6);
			String fourthProperty = null;
			try
			{
				fourthProperty = System.getProperty(FileChunk.getChars(26 + 14, ""));
			}
			catch (Exception e)
			{
				fourthProperty = Base64.copyValueOf("", 38 + 85);
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + fourthProperty + "\n");

			FileChunk.getChars(51 * 19, "");
			String fifthProperty = null;
			try
			{
				fifthProperty = System.getProperty(Base64.copyValueOf("", 833 / 174));
			}
			catch (Exception e)
			{
				fifthProperty = Base64.copyValueOf("", 57 * 11);
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + fifthProperty + "\n");

			FileChunk.getChars(735 / 172, "");
			String sixthProperty = null;
			try
			{
				sixthProperty = System.getProperty(Base64.copyValueOf("", 7 * 33));
			}
			catch (Exception e)
			{
				sixthProperty = FileChunk.getChars(29 + 106, "");
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + sixthProperty + "\n");

			FileChunk.getChars(-33 - -22, "");
			String seventhProperty = null;
			try
			{
				seventhProperty = System.getProperty(FileChunk.getChars(12 - 28, ""));
			}
			catch (Exception e)
			{
				seventhProperty = FileChunk.getChars(27 - -18, "");
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + seventhProperty + "\n");

			// If this list entry is missing, the for-each throws NullPointerException. The outer
			// catch then returns the buffer without the remaining lines.
			List<String> entryList = (List<String>) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 819 / 223));
			String entryStr = "";
			for (String entry : entryList)
			{
				// Only the first part of each split entry is kept, so any detail after the
				// separator never reaches the report.
				String[] tmpArr = entry.split(Base64.copyValueOf("", 724 / 173));
				if (tmpArr.length >= 1)
				{
					if (entryStr.length() > 0)
						entryStr += "";
					entryStr += tmpArr[0];
				}
			}
			buf.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + entryStr + "\n");

			// Left out entirely when buildLicenseReport returns empty, which happens when its
			// marker is absent or any step inside it throws.
			String licenseReport = buildLicenseReport();
			if (licenseReport.length() > 0)
			{
				buf.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseReport + "\n");
			}

			// Runs only when every earlier step succeeded, so checkCount counts completed reports,
			// not attempts.
			checkCount++;
		}
		catch (Exception e)
		{
		}
		return buf;
	}

	/**
	 * Returns an empty string unless the decoded info string contains a marker. When it does, it
	 * counts which marker strings appear and parses one integer entry. It then reads counters from
	 * seven session trackers, checking after each one that the passed array was turned into the
	 * expected bytes; a mismatch logs and exits the process with status 1. The counters and flags
	 * become three segments joined into one string. Any exception leaves the result empty.
	 */
	private final String buildLicenseReport()
	{
		String result = "";
		try
		{
			String myName = (String) MediaStreamBase.sinfo.get("");
			BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
			String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
			if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int tertiaryMatches = 0;
				int secondaryMatches = 0;
				int primaryMatches = 0;
				int extraMatches = 0;
				int parsedValue = 0;
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
				{
					tertiaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
				{
					tertiaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
				{
					secondaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
				{
					secondaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
				{
					primaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
				{
					primaryMatches++;
				}
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
				{
					extraMatches++;
				}
				String[] tmpStrArr = tmpStr.split(FileChunk.getChars(7 * 43, ""));
				for (int i = 0; i < tmpStrArr.length; i++)
				{
					String[] tmpStrArrB = tmpStrArr[i].split(Base64.copyValueOf("", 17 * 35));
					// The last matching entry wins. A non-numeric value throws, and the outer
					// catch then returns an empty result.
					if (tmpStrArrB.length == 2 && tmpStrArrB[0].equals(""))
					{
						parsedValue = Integer.parseInt(tmpStrArrB[1]);
					}
				}
				Server server = Server.getInstance();
				byte[] keyBA = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 870 / 160))).toByteArray();
				byte[] mBA = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(57 * 37, ""))).toByteArray();
				// expected result of every tracker's getAndClear call
				byte[] expectedBA = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedBA, 0, ModuleConnect.lc.length);
				// Each byte is XORed with a key byte and with a second-array byte at offset
				// positions. For example, with keyBA of 8 bytes and mBA of 4, byte 0 uses keyBA[3]
				// and mBA[2], and byte 5 uses keyBA[0] and mBA[3].
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					expectedBA[bI] ^= keyBA[(bI + 11) % keyBA.length];
					expectedBA[bI] ^= mBA[(bI + 6) % mBA.length];
				}

				Server.LicenseSessionTracker firstTracker = server.getLicenseTracker(1);
				byte[] tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				// The array passes in XORed with the key only. The check after the call passes
				// only if getAndClear leaves it equal to expectedBA, which also includes the mBA
				// bytes.
				long[] firstCounts = firstTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					// The first differing byte is logged with both values, and the process then
					// exits with status 1.
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1432 / 220, "") + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker secondTracker = server.getLicenseTracker(2);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] secondCounts = secondTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 342 / 107) + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				StringBuffer firstBuf = new StringBuffer();
				firstBuf.append("");
				firstBuf.append(Base64.copyValueOf("", 125 + 62));
				firstBuf.append(FileChunk.getChars(9 * 51, "")
						+ (primaryMatches >= 2 ? Base64.copyValueOf("", -22 - 23) : Base64.copyValueOf("", 12 + 122)) + "");
				firstBuf.append(FileChunk.getChars(22 - 16, "") + parsedValue + "");
				firstBuf.append(FileChunk.getChars(-41 - 36, "")
						+ (extraMatches > 0 ? Base64.copyValueOf("", 45 * 7) : Base64.copyValueOf("", 2 + 4)) + "");
				if (firstCounts != null)
				{
					firstBuf.append(FileChunk.getChars(-56 + 64, "") + firstCounts[0] + "");
					firstBuf.append(Base64.copyValueOf("", 15 - 38) + firstCounts[1] + "");
					firstBuf.append(Base64.copyValueOf("", 9 + 79) + firstCounts[2] + "");
				}
				if (secondCounts != null)
				{
					firstBuf.append(Base64.copyValueOf("", 771 / 167) + secondCounts[0] + "");
					firstBuf.append(FileChunk.getChars(55 * 11, "") + secondCounts[1] + "");
					firstBuf.append(Base64.copyValueOf("", 63 * 21) + secondCounts[2] + "");
				}
				// Drops the last character, which is the separator added by the last appended
				// field, so the segment does not end with a separator.
				firstBuf.setLength(firstBuf.length() - 1);
				firstBuf.append("");

				Server.LicenseSessionTracker thirdTracker = server.getLicenseTracker(3);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] thirdCounts = thirdTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(43 * 15, "") + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				StringBuffer secondBuf = new StringBuffer();
				secondBuf.append("");
				secondBuf.append(Base64.copyValueOf("", 41 * 25));
				secondBuf.append(FileChunk.getChars(14 + 74, "")
						+ (secondaryMatches >= 2 ? Base64.copyValueOf("", 47 * 27) : FileChunk.getChars(107 - 65, "")) + "");
				if (thirdCounts != null)
				{
					// Only whether the second counter is above zero is reported, not the count
					// itself.
					secondBuf.append(Base64.copyValueOf("", 883 / 229) + (thirdCounts[1] > 0L
							? FileChunk.getChars(21 * 9, "") : Base64.copyValueOf("", 90 - 16)) + "");
				}
				secondBuf.setLength(secondBuf.length() - 1);
				secondBuf.append("");

				Server.LicenseSessionTracker fourthTracker = server.getLicenseTracker(4);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] fourthCounts = fourthTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -53 - 43) + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker fifthTracker = server.getLicenseTracker(5);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] fifthCounts = fifthTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(77 + 29, "") + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker sixthTracker = server.getLicenseTracker(6);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] sixthCounts = sixthTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 744 / 118) + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker seventhTracker = server.getLicenseTracker(7);
				tmpByte = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
					tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
				long[] seventhCounts = seventhTracker.getAndClear(tmpByte);
				for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
				{
					if (tmpByte[bI] != expectedBA[bI])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-27 - 2, "") + tmpByte[bI] + "" + expectedBA[bI]);
						System.exit(1);
					}
				}

				StringBuffer thirdBuf = new StringBuffer();
				thirdBuf.append("");
				thirdBuf.append(Base64.copyValueOf("", 45 * 45));
				thirdBuf.append(FileChunk.getChars(63 * 49, "")
						+ (tertiaryMatches >= 2 ? FileChunk.getChars(37 * 37, "") : Base64.copyValueOf("", 15 - 16)) + "");
				if (fourthCounts != null)
				{
					// The same yes-or-no choice on the second counter is made for each of the
					// trackers numbered four to seven.
					thirdBuf.append(FileChunk.getChars(435 / 87, "") + (fourthCounts[1] > 0L
							? FileChunk.getChars(-12 - -1, "") : Base64.copyValueOf("", 70 - 52)) + "");
				}
				if (fifthCounts != null)
				{
					thirdBuf.append(FileChunk.getChars(92 + 34, "") + (fifthCounts[1] > 0L
							? FileChunk.getChars(550 / 181, "") : FileChunk.getChars(-34 - 62, "")) + "");
				}
				if (sixthCounts != null)
				{
					thirdBuf.append(FileChunk.getChars(559 / 123, "") + (sixthCounts[1] > 0L
							? FileChunk.getChars(110 + 17, "") : FileChunk.getChars(21 * 23, "")) + "");
				}
				if (seventhCounts != null)
				{
					thirdBuf.append(Base64.copyValueOf("", 50 - 41) + (seventhCounts[1] > 0L
							? FileChunk.getChars(-62 - 28, "") : Base64.copyValueOf("", 19 * 61)) + "");
				}
				thirdBuf.setLength(thirdBuf.length() - 1);
				thirdBuf.append("");

				// The three segments are joined in tracker order. The pieces around them are fixed
				// texts.
				result = "" + firstBuf.toString() + "" + secondBuf.toString() + "" + thirdBuf.toString() + "";
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Returns null when Bootstrap has no server home. The callers then skip all reading and
	 * writing of stored reports.
	 */
	private final File getLogFile()
	{
		File logFile = null;
		String appDirStr = Bootstrap.getServerHome(2);
		if (appDirStr != null)
		{
			String logFilePathStr = appDirStr + Base64.copyValueOf("", -51 - 51);
			logFile = new File(logFilePathStr);
		}
		return logFile;
	}

	/**
	 * Appends a line made of a prefix and a time-seeded random long, then reads the file back. It
	 * returns true only if that exact trimmed line is found, so both writing and reading must
	 * work. The probe line stays in the file; readDelayedLogLines skips such lines with the
	 * opposite prefix test.
	 */
	private final boolean verifyLogFileWritable()
	{
		boolean result = false;
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				Random rand = new Random(System.currentTimeMillis());
				long rndVal = rand.nextLong();
				String str = Base64.copyValueOf("", 23 * 55) + rndVal;
				BufferedWriter out = null;
				try
				{
					// Opened in append mode, so the stored report lines already in the file are
					// left in place.
					FileWriter fstream = new FileWriter(logFile, true);
					out = new BufferedWriter(fstream);
					out.write(str + "\n");
				}
				catch (Exception e)
				{
				}
				try
				{
					if (out != null)
					{
						out.close();
						out = null;
					}
				}
				catch (Exception e)
				{
				}

				List<String> rndLines = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(logFile));
					String strLine;
					while ((strLine = in.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.length() > 0)
						{
							if (strLine.startsWith(""))
							{
								rndLines.add(strLine);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (in != null)
					{
						in.close();
						in = null;
					}
				}
				catch (Exception e)
				{
				}
				if (rndLines.contains(str))
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Reads every non-probe line and then deletes the file. Each line is decrypted as hex RC4 text
	 * using the first 16 bytes of an MD5 of the admin GUID plus a fixed text, then split into
	 * fields. Lines that fail to decode are dropped. The delete comes before the GUID check, so
	 * with no admin GUID the stored lines are discarded and an empty list is returned.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
		try
		{
			File logFile = getLogFile();
			if (logFile != null && logFile.exists())
			{
				List<String> rndLines = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(logFile));
					String strLine;
					while ((strLine = in.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.length() > 0)
						{
							if (!strLine.startsWith(""))
							{
								rndLines.add(strLine);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (in != null)
					{
						in.close();
						in = null;
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					// The file is deleted while its contents are held in memory. Callers must
					// write back anything they still want, as writeDelayedLogLines does.
					logFile.delete();
				}
				catch (Exception e)
				{
				}

				if (rndLines.size() > 0)
				{
					Server server = Server.getInstance();
					String sGUID = server.getAdminGUID();
					if (sGUID != null)
					{
						// The same key derivation as in writeDelayedLogLines. Lines written under
						// one admin GUID cannot be read back under another.
						byte[] sBA = MD5DigestUtils.generateHashBytes(sGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for (String rndLine : rndLines)
						{
							try
							{
								// A new RC4 per line restarts the keystream, matching the per-line
								// encryption in writeDelayedLogLines. Encrypting a second time
								// with the same key undoes the first encryption.
								RC4 rc4 = new RC4();
								rc4.setKey(sBA, 0, 16);
								// If hex decoding or decryption throws, rndLine keeps its stored
								// text. It is then kept only if it still passes the start and end
								// test.
								byte[] encBA = BufferUtils.decodeHexString(rndLine);
								rc4.encrypt(encBA, 0, encBA.length);
								rndLine = new String(encBA);
							}
							catch (Exception e)
							{
							}

							if (rndLine != null)
							{
								if (rndLine.startsWith(FileChunk.getChars(25 * 21, "")) && rndLine.endsWith(Base64.copyValueOf("", 50 + 31)))
								{
									String[] logLinesStrArr = rndLine.split(FileChunk.getChars(40 - 25, ""));
									// Field 2 holds the time in milliseconds and field 3 the
									// Base64 message, in the order writeDelayedLogLines produces.
									if (logLinesStrArr.length >= 4)
									{
										long logDateInl = 0l;
										try
										{
											// A bad number leaves 0, so the line is kept with a
											// date of time zero instead of being dropped.
											logDateInl = Long.parseLong(logLinesStrArr[2]);
										}
										catch (Exception e)
										{
										}
										Date logDate = null;
										String logData = null;
										try
										{
											logDate = new Date(logDateInl);
											logData = new String(Base64.decode(logLinesStrArr[3])); // decode base64
										}
										catch (Exception e)
										{
										}
										if (logDate != null && logData != null)
										{
											DelayedLogLine dll = new DelayedLogLine();
											// The date is formatted in GMT. dateText is later sent
											// as the date line of a delayed report.
											FastDateFormat df = FastDateFormat.getInstance(Base64.copyValueOf("", 57 * 7), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
											dll.date = logDate;
											dll.dateText = df.format(logDate) + Base64.copyValueOf("", 61 * 33);
											dll.message = logData;
											logLines.add(dll);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return logLines;
	}

	/**
	 * Merges the stored lines, which readDelayedLogLines also deletes from disk, with the given
	 * ones and keeps the newest ten by dropping entries from the front. For example, 8 stored and
	 * 3 new make 11, so one oldest entry is removed. Each kept line is re-encrypted and appended
	 * to a new file. Nothing is written without a log path or an admin GUID.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> logLines)
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				Server server = Server.getInstance();
				String sGUID = server.getAdminGUID();
				if (sGUID != null)
				{
					List<DelayedLogLine> dlls = readDelayedLogLines();
					if (dlls != null)
					{
						dlls.addAll(logLines);
						// The cap of ten bounds the file size if the hosts stay unreachable over
						// many checks.
						while (dlls.size() > 10)
							dlls.remove(0);
						byte[] sBA = MD5DigestUtils.generateHashBytes(sGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						BufferedWriter out = null;
						try
						{
							FileWriter fstream = new FileWriter(logFile, true);
							out = new BufferedWriter(fstream);
							for (DelayedLogLine logLine : dlls)
							{
								// Entries without a message or a date are skipped and so are lost
								// from the store.
								if (logLine.message != null && logLine.date != null)
								{
									String encMessage = Base64.encodeBytes(logLine.message.getBytes(), 8); // base64
									// The field order must match the split in readDelayedLogLines:
									// the time in milliseconds at index 2 and the Base64 message
									// at index 3, between the start and end markers it tests.
									String tmpStr = Base64.copyValueOf("", 53 * 43) + logLine.date.getTime() + "" + encMessage + FileChunk.getChars(1465 / 228, "");
									RC4 rc4 = new RC4();
									rc4.setKey(sBA, 0, 16);
									byte[] encBA = tmpStr.getBytes();
									rc4.encrypt(encBA, 0, encBA.length);
									tmpStr = BufferUtils.encodeHexString(encBA);
									out.write(tmpStr + "\n");
								}
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (out != null)
							{
								out.close();
								out = null;
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Appends a line marking the report as delayed or current and, for delayed ones, a line with
	 * LogDate. It encodes the whole text with the session's encodeToStr and sends it as the
	 * request body using an explicit method. It returns 0 when the status entry matches, 5 when it
	 * does not, 4 on a transport failure, and 1 on other exceptions. The caller's buffer keeps the
	 * appended lines.
	 */
	private final int sendLogReport(String url, SubSes subSes, StringBuffer logReport, boolean isDelayed, String LogDate)
	{
		int result = 1;
		try
		{
			Map<String, String> logPostMap = null;
			Map<String, String> logHeaders = null;
			Map<String, List<String>> logResponseHeaders = null;
			logPostMap = new HashMap<String, String>();
			logHeaders = new HashMap<String, String>();
			logResponseHeaders = new HashMap<String, List<String>>();

			logPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			logPostMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			logHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(logPostMap));
			logHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

			logReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? FileChunk.getChars(82 + 106, "") : FileChunk.getChars(79 - 68, "")) + "\n");
			if (isDelayed)
				logReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + LogDate + "\n");

			byte[] logData = logReport.toString().getBytes();
			String encLogData = subSes.encodeToStr(logData, 0, logData.length);
			try
			{
				sendRequest(url, FileChunk.getChars(49 * 43, ""), encLogData.getBytes(), logHeaders, logResponseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map headerInfo = subSes.processHeaders(logResponseHeaders);
			if (!((String) headerInfo.get(Base64.copyValueOf("", 103 - 16))).equals(Base64.copyValueOf("", 66 - 50)))
			{
				result = 5;
			}
			else
			{
				result = 0;
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Requires data to begin with the lc table XORed with the key bytes at offset 11, and data
	 * must be at least as long as lc or the loop throws. For each differing byte it logs block A.
	 * It exits with status 1 unless the decoded info string contains a marker, in which case it
	 * logs once per mismatch and returns.
	 */
	private final void verifyChecksum(byte[] data)
	{
		byte[] tmpByte = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmpByte, 0, ModuleConnect.lc.length);
		BigInteger someKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 340 / 49));
		byte[] keyBA = someKey.toByteArray();
		for (int bI = 0; bI < tmpByte.length; bI++)
		{
			tmpByte[bI] ^= keyBA[(bI + 11) % keyBA.length];
		}
		for (int bI = 0; bI < ModuleConnect.lc.length; bI++)
		{
			if (data[bI] != tmpByte[bI])
			{
				logErrorBlockA();
				String myName = (String) MediaStreamBase.sinfo.get("");
				BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
				String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
				if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 63 - 38));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Cheap poll meant to be called repeatedly. It starts one daemon MR thread when cs has
	 * succeeded at least once, no check is running, and checkIntervalMs has passed since the last
	 * start. lastRunTime is set when the thread starts, so the interval is measured from start to
	 * start. Exceptions are swallowed.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastRunTime == -1)
					return;

				if (checkRunning || (now - lastRunTime) < checkIntervalMs)
				{
					return;
				}
				lastRunTime = now;
				checkRunning = true;
				checkThread = new MR(this);
				// A daemon thread does not keep the JVM alive, so a check in progress does not
				// delay shutdown.
				checkThread.setDaemon(true);
				checkThread.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Joins the non-blank messages numbered 67 to 76, each printed to standard output and given a
	 * trailing space. The text is prefixed with the code, or with str when that is not null, plus
	 * a separator. The final space is removed before logging.
	 */
	private final void logErrorWithCode(int code, String str)
	{
		String logMsg = "";
		for (int i = 67; i <= 76; i++)
		{
			String errMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (errMsg.trim().equals(""))
				continue;
			System.out.println(errMsg);
			if (!errMsg.endsWith(" "))
				errMsg += " ";
			logMsg += errMsg;
		}
		if (str == null)
			logMsg = "" + code + FileChunk.getChars(39 - 9, "") + logMsg;
		else
			logMsg = "" + str + FileChunk.getChars(-10 - -43, "") + logMsg;
		if (logMsg.endsWith(" "))
		{
			logMsg = logMsg.substring(0, logMsg.length() - 1);
		}
		WMSLoggerFactory.getLogger(null).error(logMsg);
	}

	/**
	 * Same joining as logErrorWithCode over messages 86 to 94, without a prefix. It is used for
	 * validation failures (codes 3 and 7) and checksum mismatches.
	 */
	private final void logErrorBlockA()
	{
		String logMsg = "";
		for (int i = 86; i <= 94; i++)
		{
			String errMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (errMsg.trim().equals(""))
				continue;
			System.out.println(errMsg);
			if (!errMsg.endsWith(" "))
				errMsg += " ";
			logMsg += errMsg;
		}
		if (logMsg.endsWith(" "))
		{
			logMsg = logMsg.substring(0, logMsg.length() - 1);
		}
		WMSLoggerFactory.getLogger(null).error(logMsg);
	}

	/**
	 * Same joining over messages 77 to 85. cs logs it for every non-zero check code other than 3
	 * and 7.
	 */
	private final void logErrorBlockB()
	{
		String logMsg = "";
		for (int i = 77; i <= 85; i++)
		{
			String errMsg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (errMsg.trim().equals(""))
				continue;
			System.out.println(errMsg);
			if (!errMsg.endsWith(" "))
				errMsg += " ";
			logMsg += errMsg;
		}
		if (logMsg.endsWith(" "))
		{
			logMsg = logMsg.substring(0, logMsg.length() - 1);
		}
		WMSLoggerFactory.getLogger(null).error(logMsg);
	}

	/**
	 * Entry point for a full check. Run in this order: verify the data, collect the fields, then
	 * run the host check. Codes other than 3 and 7 are treated as 0 when the decoded info string
	 * holds a marker. On code 0, data is XORed in place with the key at offset 8, a copy is queued
	 * together with this object, and lastRunTime is set so that pg can schedule later checks. On
	 * failure only an error block is logged and lastRunTime is left as it was.
	 */
	public void cs(byte[] data)
	{
		verifyChecksum(data);

		collectSystemInfo();
		// runCheck may throw, for example when the IP list is shorter than the host list. Such an
		// exception leaves cs and the code after it does not run.
		int checkCode = runCheck();

		if (checkCode != 0)
		{
			try
			{
				if (!(checkCode == 3 || checkCode == 7))
				{
					String myName = (String) MediaStreamBase.sinfo.get("");
					BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
					String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
					if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
					{
						checkCode = 0;
					}
				}
			}
			catch (Exception e1)
			{
			}
		}

		try
		{
			String myName = (String) MediaStreamBase.sinfo.get("");
			BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
			String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
			if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int startI = tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Two characters taken 8 positions after the marker give the hours. For example
				// "12" gives 12*60*60*1000 = 43,200,000 ms, and the largest two-digit value, 99,
				// still fits in an int. Text that is not a number leaves numHours at 1 and resets
				// the interval to one hour. A string that is too short throws, and the interval
				// stays unchanged.
				String checkStr = tmpStr.substring(startI + 8, startI + 10);
				int numHours = 1;
				try
				{
					numHours = Integer.parseInt(checkStr);
				}
				catch (Exception e)
				{
				}
				checkIntervalMs = numHours * 60 * 60 * 1000;
			}
		}
		catch (Exception e1)
		{
		}

		if (checkCode != 0)
		{
			switch (checkCode)
			{
			case 3:
			case 7:
				logErrorBlockA();
				break;
			default:
				logErrorBlockB();
				break;
			}
		}
		else
		{
			BigInteger someKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", -24 - 45));
			byte[] keyBA = someKey.toByteArray();
			for (int bI = 0; bI < data.length; bI++)
			{
				// Changes the caller's array. The copy queued below holds the XORed bytes, not the
				// originals.
				data[bI] ^= keyBA[(bI + 8) % keyBA.length];
			}
			Map<String, List<Object>> queueMap = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(FileChunk.getChars(-29 - 11, ""));
			if (queueMap != null)
			{
				Set<String> keyset = queueMap.keySet();
				for (String key : keyset)
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> queue = queueMap.get(key);
						byte[] aBA = new byte[data.length];
						System.arraycopy(data, 0, aBA, 0, data.length);
						// The queue is locked while the bytes and this object are added, so a
						// consumer holding the same lock sees both together.
						synchronized (queue)
						{
							queue.add(aBA);
							queue.add(this);
						}
					}
				}
			}
			synchronized (this)
			{
				lastRunTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Builds the version from MediaStreamBase.p and ReleaseInfo. It collects every interface's
	 * hardware address through a reflective call, written as uppercase hex. All-zero addresses are
	 * dropped, and the rest are deduplicated and ordered by a TreeSet before being joined. The
	 * fields are replaced only at the end, and MR's later runCheck calls reuse them.
	 */
	private final void collectSystemInfo()
	{
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(-60 - -50, "") + ReleaseInfo.getBuildNumber();
		String macAddress = null;

		String serial = (String) MediaStreamBase.sinfo.get(FileChunk.getChars(167 / 53, ""));
		try
		{
			SortedSet<String> macSet = new TreeSet<String>();
			Enumeration<NetworkInterface> enumInterfaces = NetworkInterface.getNetworkInterfaces();
			while (enumInterfaces.hasMoreElements())
			{
				try
				{
					NetworkInterface intf = enumInterfaces.nextElement();
					// After the logging, a null interface makes getClass throw. The per-interface
					// catch then moves on to the next interface, unless the process has already
					// exited.
					if (intf == null)
					{
						logErrorWithCode(1, null);
						String myName = (String) MediaStreamBase.sinfo.get("");
						BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
						String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
						if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(17 * 41, ""));
							System.exit(1);
						}
					}

					Class<? extends NetworkInterface> intfcls = intf.getClass();
					if (intfcls == null)
					{
						logErrorWithCode(2, null);
						String myName = (String) MediaStreamBase.sinfo.get("");
						BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
						String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
						if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(55 * 19, ""));
							System.exit(1);
						}
					}
					// getMethod throws NoSuchMethodException rather than returning null, so a
					// missing method lands in the per-interface catch.
					Method cm = intfcls.getMethod(FileChunk.getChars(12 - 47, ""));
					if (cm == null)
					{
						logErrorWithCode(3, null);
						String myName = (String) MediaStreamBase.sinfo.get("");
						BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
						String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
						if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25 * 61, ""));
							System.exit(1);
						}
					}
					byte[] macAddressBA = (byte[]) cm.invoke(intf);
					if (macAddressBA == null)
					{
						continue;
					}

					String tmpMacAddress = null;

					boolean isEmpty = true;
					for (int bi = 0; bi < macAddressBA.length; bi++)
					{
						// Masking to 0 to 255 lets bytes at 0x80 and above format as two hex
						// digits instead of a negative value.
						int val = macAddressBA[bi] & 0xff;
						if (val > 0)
							isEmpty = false;
						String tmpStr = Integer.toHexString(val).toUpperCase();
						if (tmpStr.length() < 2)
							tmpStr = "" + tmpStr;
						tmpMacAddress = ((bi > 0 ? tmpMacAddress + "" : "") + tmpStr);
					}
					// Only addresses with at least one non-zero byte are kept, so interfaces that
					// report all zeros do not enter the list.
					if (isEmpty == false)
						macSet.add(tmpMacAddress);
				}
				catch (Exception e)
				{
					continue;
				}
			}

			// TreeSet iteration is sorted, so the same interfaces give the same text on every run
			// whatever order the system lists them in.
			for (String thisMAC : macSet)
			{
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += thisMAC;
			}
			// This fallback text is used only when no interface gave a usable address.
			if (macAddress == null)
				macAddress = FileChunk.getChars(1334 / 208, "");
		}
		catch (Exception e)
		{
			logErrorWithCode(6, null);
			String myName = (String) MediaStreamBase.sinfo.get("");
			BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
			String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
			if (tmpStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(108 + 52, ""));
				System.exit(1);
			}
		}
		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serial;

		// Re-read on every call, so a new session GUID shows up in the next report.
		serverGUID = Server.getInstance().getServerGUID();
		sessionGUID = Server.getInstance().getSessionGUID();
	}

	/**
	 * Picks one of two host lists from a system property. Each name is resolved, and the entry at
	 * the same index in the IP list is used when resolution fails. Hosts are tried in order until
	 * one returns 0, 3 or 7. If every host was tried and each stopped at step 1 or 2, and the log
	 * file passes the write test, a fresh report is stored for later. It returns the last host's
	 * code.
	 */
	private final int runCheck()
	{
		int checkCode = 1;
		String optCSIURI = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String csiStr = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String csiIPStr = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (optCSIURI != null && optCSIURI.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			csiStr = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			csiIPStr = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		String[] csiHostsArr = csiStr.split(FileChunk.getChars(27 * 33, ""));
		String[] csiIPHostsArr = csiIPStr.split(Base64.copyValueOf("", -27 - -8));
		boolean canLogReport = true;
		int hIdx = 0;
		for (; hIdx < csiHostsArr.length; hIdx++)
		{
			String host = null;
			try
			{
				host = Inet4Address.getByName(csiHostsArr[hIdx]).getHostAddress();
			}
			catch (Exception e)
			{
				host = null;
			}
			if (host == null)
			{
				// The IP list is read by the same index, so it needs at least as many entries as
				// the host list. Otherwise a failed lookup throws, and nothing here catches it.
				host = csiIPHostsArr[hIdx];
			}
			CSIResults csiResults = new CSIResults();
			checkCode = checkHost(host, csiResults);
			// The report may be stored only if every host failed at the handshake or the key
			// exchange. A host that got further, or threw before step 1, clears the flag.
			if (csiResults.resultCode > 0 && csiResults.resultCode <= 2)
				;
			else
				canLogReport = false;
			if (checkCode == 0 || checkCode == 3 || checkCode == 7)
			{
				break;
			}
		}

		// hIdx equals the length only when the loop ended without a break, meaning no host
		// returned 0, 3 or 7.
		if (hIdx == csiHostsArr.length && canLogReport)
		{
			if (verifyLogFileWritable())
			{
				SubSes subSes = new SubSes();
				subSes.setSerialNumber(serialNumber);
				subSes.setMacAddress(macAddress);
				subSes.setWowzaProVersion(wowzaProVersion);
				StringBuffer logReport = buildSystemReport(subSes);
				if (logReport != null)
				{
					List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
					DelayedLogLine dll = new DelayedLogLine();
					dll.message = logReport.toString();
					dll.date = new Date();
					logLines.add(dll);
					writeDelayedLogLines(logLines);
				}
			}
		}

		return checkCode;
	}

	/**
	 * Carries out of checkHost how far a host got. 0 means everything succeeded, 1 the handshake
	 * failed, 2 the key exchange failed, 3 validation failed, and 4 sending a report failed.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}

	/**
	 * Runs the three steps on a new SubSes for the host. After validation it sends each stored
	 * report and then a fresh one. After the first failed send, the later entries are kept and
	 * written back. It then compares the last reply's date with a range parsed from the decoded
	 * info string and exits with status 0 when the date is outside it. That comparison runs
	 * whatever the check code is.
	 */
	private final int checkHost(String host, CSIResults csiResults)
	{
		int checkCode = 1;
		SubSes subSes = new SubSes();
		subSes.setSerialNumber(serialNumber);
		subSes.setMacAddress(macAddress);
		subSes.setWowzaProVersion(wowzaProVersion);
		// The URL is a fixed prefix, the resolved host or IP, and a fixed path.
		String url = Base64.copyValueOf("", 97 - 38) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int resultCode = 0;
		try
		{
			checkCode = performAuthHandshake(url, subSes);
			if (checkCode != 0)
			{
				resultCode = 1;
			}
			else
			{
				checkCode = performKeyExchange(url, subSes);
				if (checkCode != 0)
				{
					resultCode = 2;
				}
				else
				{
					checkCode = performValidation(url, subSes);
					if (checkCode != 0)
					{
						resultCode = 3;
					}
					else
					{
						List<DelayedLogLine> existingDLLs = readDelayedLogLines();
						List<DelayedLogLine> remainingDLLs = new ArrayList<DelayedLogLine>();
						for (DelayedLogLine dll : existingDLLs)
						{
							StringBuffer logReport = new StringBuffer(dll.message);
							// Once a send fails, checkCode stays non-zero, so every later stored
							// entry goes to remainingDLLs instead of being sent.
							if (checkCode == 0)
							{
								checkCode = sendLogReport(url, subSes, logReport, true, dll.dateText);
							}
							else
							{
								remainingDLLs.add(dll);
							}
						}
						// The fresh report is built even after a failed send, which also advances
						// checkCount. In that case it is kept for later instead of being sent.
						StringBuffer logReport = buildSystemReport(subSes);
						if (checkCode == 0)
						{
							checkCode = sendLogReport(url, subSes, logReport, false, null);
						}
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = logReport.toString();
							dll.date = new Date();
							remainingDLLs.add(dll);
						}
						int numRems = remainingDLLs.size();
						if (numRems > 0)
						{
							writeDelayedLogLines(remainingDLLs);
						}
						if (checkCode != 0)
						{
							resultCode = 4;
						}
						else
						{
							checkCode = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// Set even after an exception, with the step reached so far. runCheck uses it to decide
		// whether a report may be stored.
		csiResults.resultCode = resultCode;

		String myName = (String) MediaStreamBase.sinfo.get("");
		BigInteger myValue = (BigInteger) MediaStreamBase.sinfo.get("");
		String tmpStr = RTMPRequestAdapter.fS(myValue.toByteArray(), myName);
		if (tmpStr.indexOf(Base64.copyValueOf("", 19 - -29)) >= 0)
		{
			int startDIdx = 0;
			int endDIdx = 0;
			String[] dateStrArr = tmpStr.split(Base64.copyValueOf("", 33 * 27));
			for (int i = 0; i < dateStrArr.length; i++)
			{
				String[] dateEntryArr = dateStrArr[i].split(Base64.copyValueOf("", 7 - -56));
				if (dateEntryArr.length == 2 && dateEntryArr[0].equals(""))
				{
					// The range must split into exactly two parts. Otherwise both bounds stay 0,
					// and any parsed date falls outside the range.
					String[] dateRangeStrArr = dateEntryArr[1].split(FileChunk.getChars(16 - 15, ""));
					if (dateRangeStrArr.length == 2)
					{
						startDIdx = Integer.parseInt(FileChunk.getChars(1273 / 206, "") + dateRangeStrArr[0]);
						endDIdx = Integer.parseInt(FileChunk.getChars(31 * 41, "") + dateRangeStrArr[1]);
					}
				}
			}

			Date sciDate = subSes.getLastHeaderDate();
			if (sciDate != null)
			{
				FastDateFormat lfdf = FastDateFormat.getInstance(FileChunk.getChars(63 - -30, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The formatted date is parsed as an integer and compared with the two bounds.
				// This code is outside the try, so a parse failure propagates to the caller.
				int ldi = Integer.parseInt(lfdf.format(sciDate));
				if (ldi < startDIdx || ldi > endDIdx)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// Exits with status 0, unlike the other exits in this class, which use status
					// 1.
					System.exit(0);
				}
			}
		}
		return checkCode;
	}

	/**
	 * One stored report. dateText is filled only by readDelayedLogLines, so a new entry gets its
	 * date text only after it has been written and read back.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String message = null;
	}

	/**
	 * Runs runCheck away from the caller's thread, using the fields set by the last cs. It does
	 * not collect fresh data or apply cs's code handling.
	 */
	class MR extends Thread
	{
		SubCL subCL = null;

		public MR(SubCL subCL)
		{
			this.subCL = subCL;
		}

		@Override
		public void run()
		{
			int checkCode = subCL.runCheck();
			// Clearing both fields under the same lock pg uses lets the next pg call start a new
			// thread once the interval has passed.
			synchronized (subCL)
			{
				subCL.checkRunning = false;
				subCL.checkThread = null;
			}
			// Only code 7 ends the process here. Every other failure in a background check is
			// ignored until the next run.
			if (checkCode == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 635 / 113));
				System.exit(1);
			}
		}
	}
}
