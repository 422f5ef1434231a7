/*
 * Writes a short body that contains the product name, version and build number twice, embedded in
 * fixed text. Authentication runs first, and a write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Returns the current server version and build number.
 */
public class HTTPServerVersion extends HTTProvider2Base
{
	public HTTPServerVersion()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		if (!doHTTPAuthentication(vhost, httpReq, httpResp))
			return;

		// The version and build number are joined by a fixed separator.
		String ver = MediaStreamBase.productName + " " + ReleaseInfo.getVersion()
				+ Base64.copyValueOf("", 36 - 7)
				+ ReleaseInfo.getBuildNumber();

		String data = FileChunk.getChars(-21 - 62, "") + ver + FileChunk.getChars(8 - 14, "") + ver + Base64.copyValueOf("", 20 + 66);
		try
		{
			httpResp.getOutputStream().write(data.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(26 + 13, "")+e.toString());
		}
	}
}
