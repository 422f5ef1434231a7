/*
 * Answers with current connection counts built into one string: first the server-wide count, then,
 * if request parameters name them, counts for a list of virtual hosts and for a list of
 * applications. Names that cannot be found report 0, so the order of the values matches the order
 * of the names in the request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String method = req.getMethod();
		// For the matching method the body is parsed for parameters, so getParameter also sees
		// fields sent in the body.
		if (method.equalsIgnoreCase(FileChunk.getChars(61 * 51, "")))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();
		Server server = Server.getInstance();

		sb.append(Base64.copyValueOf("", 547 / 151) + server.getConnectionCounter().getCurrent());

		IVHost host = null;

		String vhosts = req.getParameter(FileChunk.getChars(3 + 9, ""));
		if (vhosts != null)
		{
			// The parameter is split on a fixed separator. The first value is preceded by a label
			// string.
			String[] vhArr = vhosts.split(FileChunk.getChars(23 * 11, ""));
			for (int i = 0; i < vhArr.length; i++)
			{
				host = VHostSingleton.getInstance(vhArr[i]);
				long count = 0;
				if (host != null)
					count = host.getConnectionCounter().getCurrent();

				if (i == 0)
					sb.append(Base64.copyValueOf("", 104 + 53));
				else
					sb.append("");

				sb.append("" + count);
			}

		}

		String apps = req.getParameter(Base64.copyValueOf("", 44 - -4));
		if (apps != null)
		{
			String[] appArr = apps.split(FileChunk.getChars(34 - -17, ""));

			for (int i = 0; i < appArr.length; i++)
			{
				// Applications are looked up in the vhost that received the request, not in the
				// hosts listed above.
				IApplication app = vhost.getApplication(appArr[i]);
				long count = 0;
				if (app != null)
					count = app.getConnectionCounter().getCurrent();

				if (i == 0)
					sb.append(FileChunk.getChars(31 - 39, ""));
				else
					sb.append("");

				sb.append("" + count);
			}
		}

		try
		{
			// No header is set here. A write failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 47 * 5) + e.toString());
		}

	}

}
