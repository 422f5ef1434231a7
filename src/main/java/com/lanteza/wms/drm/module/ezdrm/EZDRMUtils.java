/*
 * Talks to a key server over HTTP. keyRequest builds a text body from accountID and assetID, sends
 * it with two headers through httpRequest, and on a 2xx reply with a body parses the XML into an
 * EZDRMKeyResponse. pingServer sends no body and keeps only the status. httpRequest does the
 * transport for both: it writes the body, reads the input or error stream up to a byte cap, and
 * collects the status and headers. Errors are logged, not thrown, so callers learn of failure from
 * a status of 0; the shared static debugLog flag adds info logging of each URL and status.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils  {
	/**
	 * Sent by keyRequest as the value of one request header.
	 */
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	/**
	 * Ends each of the body lines that carry variable values.
	 */
	public static final String CR = "\n";
	/**
	 * Static and shared by all callers; when true, every keyRequest and pingServer call logs its
	 * URL and status.
	 */
	public static boolean debugLog = false;
	
	// response.code holds the HTTP response code, or 0 if the request failed
	public static EZDRMKeyResponse keyRequest(String keyRequestServerURL, String accountID, String assetID, int timeoutInSeconds) {
		EZDRMKeyResponse response = new EZDRMKeyResponse();
		
		// serviceURL and urlString appear both in the body and, joined in the other order, in the
		// second header.
		String serviceURL = FileChunk.getChars(1333 / 235, "");
		String urlString = Base64.copyValueOf("", 15 - 1);

		try {
			StringBuffer request = new StringBuffer();
			
			// The body is built in a fixed order: six fixed fragments, then lines with the service
			// URL, accountID, assetID and serviceURL again, then two closing fragments; accountID
			// and assetID are inserted as given.
			request.append(FileChunk.getChars(52 - 3, ""));
			request.append(Base64.copyValueOf("", 39 * 25));
			request.append(Base64.copyValueOf("", 65 - 51));
			request.append(FileChunk.getChars(32 - 3, ""));
			request.append(Base64.copyValueOf("", 57 * 47));
			request.append(FileChunk.getChars(39 - -28, ""));
			request.append("" + serviceURL + Base64.copyValueOf("", 94 + 43) + urlString + FileChunk.getChars(31 - 8, "") + CR);
			request.append(FileChunk.getChars(9 * 27, "") + accountID + FileChunk.getChars(47 - 59, "") + CR);
			request.append(Base64.copyValueOf("", -43 - 6) + assetID + Base64.copyValueOf("", 932 / 230) + CR);

			request.append(new StringBuilder().append(Base64.copyValueOf("", 2 - -40)).append(serviceURL).append("").append(CR).toString());
			request.append(Base64.copyValueOf("", 51 * 15));
			request.append(FileChunk.getChars(656 / 185, ""));
			
			// A HashMap, so the order in which httpRequest sets these headers is not fixed.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(814 / 172, ""), EZDRM_KEYREQUEST_SCHEMANAME);
			headers.put(FileChunk.getChars(87 + 111, ""), urlString + serviceURL);
			
			// The cap of 1048576 bytes (1024 × 1024) limits how much of the reply is kept; a reply
			// cut off at the cap makes the XML parse throw, which leaves code set and the four
			// fields null.
			HTTPInternalResponse httpResponse = httpRequest(keyRequestServerURL, Base64.copyValueOf("", 57 * 11), timeoutInSeconds, request.toString(), headers, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.getChars(-21 - -29, "") + keyRequestServerURL + Base64.copyValueOf("", -34 - -40) + httpResponse.code);

			// The status is copied before parsing, so callers see it even when parsing later
			// throws.
			response.code = httpResponse.code;
			
			// Only a 2xx status with a non-empty body is parsed; any other reply leaves the four
			// fields null.
			if (response.code >= 200 && response.code < 300 && httpResponse.body != null && httpResponse.body.length > 0) {
				String bodyString = null;
				// The decoded text serves only as a gate: if the conversion throws, bodyString
				// stays null and nothing is parsed, while the parser itself reads the raw bytes.
				try {
					bodyString = new String(httpResponse.body, Base64.copyValueOf("", -29 - -32));
				}
				catch(Exception e) {}
				if (bodyString != null) {
					XPathFactory pathFactory = XMLUtils.newXPathFactory();
					XPath xpath = pathFactory.newXPath();
					
					// keep the parser from resolving external entities in the server response
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					builderFactory.setExpandEntityReferences(false);
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					// A parse error goes to the outer catch, which logs it and returns response
					// with code already set.
					Document document = builder.parse(new ByteArrayInputStream(httpResponse.body));
					if (document != null) {

						Element documentElement = document.getDocumentElement();
						// Each value is read with XMLUtils.getXMLPropertyStr, using an expression
						// evaluated relative to the root element.
						response.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 104 + 68), documentElement);
						response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 53 * 31), documentElement);
						response.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 1 - 7), documentElement);
						response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(105 + 110, ""), documentElement);
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception ends the attempt; fields set so far are kept and the rest stay at
			// their defaults.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 47 - 34) + e.toString());
		}
		
		return response;
	}
	
	/**
	 * Returns the HTTP status, or 0 when httpRequest never got one.
	 */
	public static int pingServer(String keyRequestServerURL, int timeoutInSeconds) {
		int response = 0;
		
		try	{
			// Passes a null body and null headers, so the write step and the extra headers are
			// skipped; the body read back is ignored.
			HTTPInternalResponse httpResponse = httpRequest(keyRequestServerURL, FileChunk.getChars(36 + 104, ""), timeoutInSeconds, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.getChars(39 * 39, "") + keyRequestServerURL + FileChunk.getChars(31 * 9, "") + httpResponse.code);

			response = httpResponse.code;
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(-24 - 6, "") + e.toString());
		}
		
		// if httpRequest fails, it returns code=0
		return(response);
	}
	
	//////////


	static class HTTPInternalResponse {
		/**
		 * Stays 0 unless getResponseCode returns.
		 */
		int code = 0;
		/**
		 * Left null when no response stream was read.
		 */
		byte body[] = null;
		/**
		 * Created up front so putAll works and callers never see a null map.
		 */
		Map<String, List<String>> headers = new HashMap<>();		
	}
	
	// maxResponseBodySize: -1 for unlimited
	public static HTTPInternalResponse httpRequest(String url, String method, int timeoutInSeconds, String requestBody, Map<String, String> headers, long maxResponseBodySize) {
		// Every exit returns this object; an early return, for example for a URL whose connection
		// is not HTTP, leaves code 0 and body null.
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try 	{
			InputStream errorStream = null;
			InputStream inputStream = null;
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			ByteArrayOutputStream bytesOut = null;
			
			URLConnection urlConnection = new URL(url).openConnection();
			if (urlConnection == null)
				return response;
			
			if (!(urlConnection instanceof HttpURLConnection))
				return response;
				
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setRequestMethod(method);
			
			urlConnection.setConnectTimeout(timeoutInSeconds);
			urlConnection.setReadTimeout(timeoutInSeconds);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			
			if (headers != null) {
				for (String key : headers.keySet()) {
					urlConnection.setRequestProperty(key, headers.get(key));
				}
			}
			
			// When the body write fails, reading is skipped, but the status and headers are still
			// fetched below.
			boolean writeError = false;
			
			if (requestBody != null) {
				try	{
					byte[] data = requestBody.getBytes(Base64.copyValueOf("", 87 - 35));
					dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
					dataOutputStream.write(data);
					dataOutputStream.flush();
					dataOutputStream.close();
					dataOutputStream = null;
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(21 * 23, "") + e.toString());
					writeError = true;
				}
			}
			
			if (!writeError) {
				if (inputStream == null) {
					try	{
						inputStream = httpURLConnection.getInputStream();
					}
					catch(Exception e) {}
				}
				
				// HttpURLConnection.getInputStream throws for statuses of 400 and above, so the
				// error stream is tried to keep the error body.
				if (inputStream == null) {
					try	{
						inputStream = httpURLConnection.getErrorStream();
					}
					catch(Exception e) 	{}
				}
				
				if (inputStream != null) {
					dataInputStream = new DataInputStream(inputStream);
				
					if (dataInputStream != null) {
						bytesOut = new ByteArrayOutputStream();
						dataOutputStream = new DataOutputStream(bytesOut);
						
						try	{
							int readBlockSize = 65536;
							byte[] readBlock = new byte[readBlockSize];

							long totalBytesReceived = 0;
							// Reads blocks of up to 64 KiB until end of stream (-1), copying each
							// into bytesOut.
							while (true) 	{
								int bytesRead = dataInputStream.read(readBlock, 0, readBlockSize);
								if (bytesRead == -1)
									break;
						
								totalBytesReceived += bytesRead;
								dataOutputStream.write(readBlock, 0, bytesRead);
								// Pauses 1 ms per block; a 1 MiB body read in full 64 KiB blocks
								// adds about 16 ms.
								Thread.sleep(1);

								// stop reading when max response body size hit
								if (maxResponseBodySize > 0 && totalBytesReceived >= maxResponseBodySize)
									break;
							}
						}
						catch(Exception e) 	{
							// Bytes read before the error remain in bytesOut and are still
							// returned as the body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(61 * 23, "") + e.toString());
						}
					}
				}

				// Closing the wrapper also closes the underlying input or error stream.
				if (dataInputStream != null) {
					try	{
						dataInputStream.close();
						dataInputStream = null;
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", 59 * 41) + e.toString());
					}
				}
			}

			errorStream = null;
			// The status is read after the body; if this call throws, the outer catch leaves code
			// 0 and body null, even when bytes were read.
			response.code = httpURLConnection.getResponseCode();
			// The map from HttpURLConnection includes the status line under a null key, which the
			// HashMap accepts.
			Map<String, List<String>> responseHeaders = httpURLConnection.getHeaderFields();
			if (responseHeaders != null)
				response.headers.putAll(responseHeaders);

			// Set whenever a stream was opened, even if it gave no bytes, in which case the array
			// is empty.
			if (bytesOut != null)
				response.body = bytesOut.toByteArray();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.copyValueOf("", -65 - 22) + e.toString());
		}

		return response;
	}
}
