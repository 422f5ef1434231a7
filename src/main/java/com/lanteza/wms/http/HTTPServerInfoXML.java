/*
 * Builds a nested report covering every virtual host, each of its application folders, each
 * running application's instances and each connected client, all into one buffer. At the vhost,
 * application and instance levels, appendCounter adds connection counts. Authentication runs
 * first. An exception during the walk is logged and ends it at that point, and whatever was built
 * is still written as the response body after one header is set.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	public HTTPServerInfoXML()
	{
	}

	/**
	 * Same escaping as the debugger page. Only client-supplied text passes through it (Flash
	 * version, referrer and URI). Numbers, IPs and names are appended as they are.
	 */
	private static String encodeText(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Appends the counter's current, total, accepted and rejected counts in that order, each
	 * between fixed markers. The same block shape is used at the vhost, application and instance
	 * levels.
	 */
	private final void appendCounter(StringBuffer sb, ConnectionCounter counter)
	{
		sb.append(Base64.copyValueOf("", 10 + 52)+counter.getCurrent()+FileChunk.getChars(3 + 55, ""));
		sb.append(Base64.copyValueOf("", 15 * 7)+counter.getTotal()+FileChunk.getChars(5 * 27, ""));
		sb.append(Base64.copyValueOf("", 5 - -7)+counter.getTotalAccepted()+Base64.copyValueOf("", 37 + 97));
		sb.append(Base64.copyValueOf("", -53 - 31)+counter.getTotalRejected()+FileChunk.getChars(5 * 9, ""));
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		if (!doHTTPAuthentication(vhost, httpReq, httpResp))
			return;

		StringBuffer sb = new StringBuffer();
		try
		{
			// Lists every vhost known to the singleton, not just the one that received the
			// request. The vhost parameter is used only for authentication.
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.copyValueOf("", 70 + 95));
			for(String vhostName: vhostNames)
			{
				IVHost _vhost = VHostSingleton.getInstance(vhostName);
				// A name whose vhost lookup returns null is skipped and produces no output at all.
				if (_vhost == null)
					continue;
						
				sb.append(Base64.copyValueOf("", 32 + 11));
				sb.append(FileChunk.getChars(326 / 47, "")+vhostName+FileChunk.getChars(-23 - -19, ""));
		
				sb.append(Base64.copyValueOf("", 28 - -62)+_vhost.getTimeRunningSeconds()+Base64.copyValueOf("", 65 - 48));
				sb.append(Base64.copyValueOf("", 38 + 49)+_vhost.getConnectionLimit()+Base64.copyValueOf("", 47 + 47));
				
				appendCounter(sb, _vhost.getConnectionCounter());
				
				// The folder list drives the loop, so applications that exist on disk but are not
				// loaded are listed too. An application counts as running only if its folder name
				// also appears in the loaded-names list.
				List<String> liveAppNames = _vhost.getApplicationNames();
				for(String appName : (List<String>)_vhost.getApplicationFolderNames())
				{
					sb.append(FileChunk.getChars(50 + 51, ""));
					sb.append(FileChunk.getChars(-40 - -54, "")+appName+FileChunk.getChars(49 * 59, ""));
					boolean isRunning = liveAppNames.contains(appName);	
					// The running flag picks one of two fixed strings.
					sb.append(FileChunk.getChars(25 - -51, "")+(isRunning ? FileChunk.getChars(471 / 115, "") : FileChunk.getChars(24 - 45, ""))+Base64.copyValueOf("", 655 / 136));
					if (isRunning)
					{
						IApplication liveApp = _vhost.getApplication(appName);
						if (liveApp == null)
							continue;

						sb.append(Base64.copyValueOf("", 53 + 1)+liveApp.getTimeRunningSeconds()+Base64.copyValueOf("", 289 / 66));
						appendCounter(sb, liveApp.getConnectionCounter());
						
						// Only running applications get uptime, counters and an instance list. A
						// null instance lookup is skipped.
						for(String appInstanceName : liveApp.getAppInstanceNames())
						{
							IApplicationInstance appInstance = liveApp.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
						
							sb.append(Base64.copyValueOf("", 17 * 15));
							sb.append(Base64.copyValueOf("", 98 - 3)+appInstance.getName()+FileChunk.getChars(33 * 45, ""));
							sb.append(Base64.copyValueOf("", 21 * 17)+appInstance.getTimeRunningSeconds()+Base64.copyValueOf("", 670 / 101));
							appendCounter(sb, appInstance.getConnectionCounter());
	
							// For each non-null client, the report writes its id, Flash version,
							// IP, referrer, uptime, start date and URI, then a protocol label, the
							// SSL and encrypted flags, and the server port.
							for(IClient client : appInstance.getClients())
							{
								if (client == null)
									continue;
								sb.append(FileChunk.getChars(264 / 40, ""));
								sb.append(Base64.copyValueOf("", 13 * 53)+client.getClientId()+FileChunk.getChars(1603 / 252, ""));
								sb.append(Base64.copyValueOf("", 15 - -2)+encodeText(client.getFlashVer())+FileChunk.getChars(38 - 36, ""));
								sb.append(FileChunk.getChars(7 + 96, "")+client.getIp()+Base64.copyValueOf("", 6 - 5));
								sb.append(FileChunk.getChars(610 / 127, "")+encodeText(client.getReferrer())+FileChunk.getChars(1165 / 246, ""));
								sb.append(Base64.copyValueOf("", -34 - 14)+client.getTimeRunningSeconds()+FileChunk.getChars(-9 - 25, ""));
								sb.append(Base64.copyValueOf("", 29 * 49)+client.getDateStarted()+FileChunk.getChars(29 - 22, ""));
								sb.append(FileChunk.getChars(87 - 23, "")+encodeText(client.getUri())+FileChunk.getChars(887 / 155, ""));
								// A fixed default label is used. Protocol code 1 picks between two
								// labels by the encrypted flag. Code 3 checks SSL before
								// encryption, so a client that is both SSL and encrypted gets the
								// SSL label. Any other code keeps the default.
								String clientStrProtocol = FileChunk.getChars(28 - -37, "");
								switch(client.getProtocol())
								{
									case 1:
										if (client.isEncrypted())
											clientStrProtocol=FileChunk.getChars(757 / 160, "");
										else
											clientStrProtocol=FileChunk.getChars(15 * 31, "");
										break;
									case 3:
										if (client.isSSL())
											clientStrProtocol=Base64.copyValueOf("", 45 * 39);
										else if (client.isEncrypted())
											clientStrProtocol=FileChunk.getChars(30 - -48, "");
										else
											clientStrProtocol=FileChunk.getChars(101 + 13, "");
										break;
								}
								sb.append(Base64.copyValueOf("", 24 - -33)+clientStrProtocol+FileChunk.getChars(49 + 25, ""));
								sb.append(FileChunk.getChars(1331 / 193, "")+client.isSSL()+FileChunk.getChars(744 / 150, ""));
								sb.append(Base64.copyValueOf("", -48 - -41)+client.isEncrypted()+FileChunk.getChars(13 * 9, ""));
								sb.append(Base64.copyValueOf("", 1127 / 253)+client.getServerHostPort().getPort()+FileChunk.getChars(35 + 54, ""));
								sb.append(FileChunk.getChars(-27 - 48, ""));
							}
							sb.append(Base64.copyValueOf("", 49 - 1));
						}
					}
					sb.append(Base64.copyValueOf("", -13 - 24));
				}
				sb.append(FileChunk.getChars(-42 - 24, ""));
			}
			sb.append(Base64.copyValueOf("", 1 - -50));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(55 * 33, "")+e.toString());
			e.printStackTrace();
		}
	
		// Runs even after a failure while building, so the client receives whatever part of the
		// report was completed.
		try
		{
			httpResp.setHeader(Base64.copyValueOf("", 63 * 7), "");
			// The body is encoded with the platform default charset in a single write.
			httpResp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 1274 / 240)+e.toString());
			e.printStackTrace();
		}
	}
}
