/*
 * Builds a report of connection counts and I/O byte rates for the server and for every virtual
 * host, application, application instance and stream below it, then writes the report to the HTTP
 * response. onHTTPRequest drives the walk and calls appendConnectionCounter and
 * appendIOPerformanceCounter at each level. For each stream it calls accumulateCount with a fresh
 * MyCounter to sum the per-protocol session counts. A flag, read from a property and forced on by
 * a query parameter, chooses between sections nested per level and one flat record per stream that
 * repeats its vhost, application and instance names. Errors while building are logged, and
 * whatever text was built so far is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	
	/**
	 * Mutable running total that accumulateCount adds to for one stream; a new instance per stream
	 * keeps one stream's sum out of the next.
	 */
	class MyCounter
	{
		int total = 0;
	}
	
	/**
	 * Appends the current, total, accepted and rejected counts of the counter, each between a
	 * fixed opening string and a fixed closing string.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(FileChunk.getChars(34 - -18, "") + cc.getCurrent() + Base64.copyValueOf("", 1413 / 243));
		sb.append(Base64.copyValueOf("", -32 - 17) + cc.getTotal() + Base64.copyValueOf("", 75 - 54));
		sb.append(Base64.copyValueOf("", 31 * 17) + cc.getTotalAccepted() + Base64.copyValueOf("", 25 * 63));
		sb.append(FileChunk.getChars(-50 - 41, "") + cc.getTotalRejected() + FileChunk.getChars(77 + 40, ""));
	}

	/**
	 * Appends the inbound and outbound byte rates of the counter, wrapped the same way as the
	 * connection counts.
	 */
	private final void appendIOPerformanceCounter(StringBuffer sb, IOPerformanceCounter ioc)
	{
		sb.append(Base64.copyValueOf("", 278 / 56) + ioc.getMessagesInBytesRate() + FileChunk.getChars(7 * 41, ""));
		sb.append(FileChunk.getChars(17 + 108, "") + ioc.getMessagesOutBytesRate() + Base64.copyValueOf("", 5 * 51));
	}

	/**
	 * Turns a map lookup that may be null into an int, counting a stream missing from that map as
	 * 0, and adds it to mc.total. It returns the single count so that one call both prints the
	 * value and feeds the sum: lookups of 3, null and 2 print 3, 0 and 2 and leave a total of 5.
	 */
	private final int accumulateCount(Integer i, MyCounter mc)
	{
		int count = 0;
		if (i != null)
			count = i.intValue();
		mc.total += count;
		
		return count;
	}
	
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		
		// The property defaults to false. The query parameter only needs to be present, whatever
		// its value, and can switch the flat mode on but never off.
		boolean fullCountsOnly = properties.getPropertyBoolean(FileChunk.getChars(-11 + 74, ""), false);
		if (params.containsKey(FileChunk.getChars(-100 + 113, "")))
			fullCountsOnly = true;

		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			
			// Written once in both modes; the matching closing string is appended after the walk.
			sb.append(Base64.copyValueOf("", 25 * 3));
			IServer server = Server.getInstance();
			// Server-wide figures appear only in nested mode.
			if (!fullCountsOnly)
			{
				appendConnectionCounter(sb, server.getConnectionCounter());
				appendIOPerformanceCounter(sb, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhosts)
			{
				IVHost vhostobj = VHostSingleton.getInstance(vhostName);
				// A name from the list whose host can no longer be looked up is skipped.
				if (vhostobj != null)
				{
					if (!fullCountsOnly)
					{
						sb.append(Base64.copyValueOf("", 47 * 49));
						// Names are URL-encoded before insertion, so spaces and reserved
						// characters appear escaped in the output.
						sb.append(Base64.copyValueOf("", -38 - -60) + URLEncoder.encode(vhostName, FileChunk.getChars(110 + 12, "")) + Base64.copyValueOf("", -32 - 31));
						sb.append(FileChunk.getChars(59 * 23, "") + vhostobj.getTimeRunningSeconds() + Base64.copyValueOf("", 45 - -29));
						sb.append(FileChunk.getChars(48 - -41, "") + vhostobj.getConnectionLimit() + Base64.copyValueOf("", 61 * 15));
						appendConnectionCounter(sb, vhostobj.getConnectionCounter());
						appendIOPerformanceCounter(sb, vhostobj.getIoPerformanceCounter());
					}
					
					List<String> applicationNames = vhostobj.getApplicationNames();
					for (String appName : applicationNames)
					{
						IApplication app = vhostobj.getApplication(appName);
						if (app == null)
							continue;
						
						if (!fullCountsOnly)
						{
							sb.append(FileChunk.getChars(-26 - 5, ""));
							sb.append(FileChunk.getChars(-43 - 38, "") + URLEncoder.encode(appName, Base64.copyValueOf("", 575 / 168)) + Base64.copyValueOf("", 17 * 63));
							sb.append(FileChunk.getChars(796 / 129, ""));
							sb.append(FileChunk.getChars(-47 + 106, "") + app.getTimeRunningSeconds() + FileChunk.getChars(-25 - 47, ""));
							appendConnectionCounter(sb, app.getConnectionCounter());
							appendIOPerformanceCounter(sb, app.getIoPerformanceCounter());
						}

						List<String> appInstanceNames = app.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;

							if (!fullCountsOnly)
							{
								sb.append(Base64.copyValueOf("", 41 * 51));
								sb.append(Base64.copyValueOf("", -58 - 48) + URLEncoder.encode(appInstance.getName(), Base64.copyValueOf("", -30 - 5)) + Base64.copyValueOf("", -64 - -6));
								sb.append(Base64.copyValueOf("", 569 / 106) + appInstance.getTimeRunningSeconds() + FileChunk.getChars(89 - 69, ""));
								appendConnectionCounter(sb, appInstance.getConnectionCounter());
								appendIOPerformanceCounter(sb, appInstance.getIOPerformanceCounter());
							}

							// Five count maps, one per session kind, plus the published stream
							// names, are fetched once per instance and shared by every stream
							// below.
							Map<String, Integer> streamCounts0 = appInstance.getPlayStreamCountsByName();
							Map<String, Integer> streamCounts1 = appInstance.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING);
							Map<String, Integer> streamCounts2 = appInstance.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
							Map<String, Integer> streamCounts3 = appInstance.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING);
							Map<String, Integer> streamCounts4 = appInstance.getRTPSessionCountsByName();
							List<String> pubList = appInstance.getStreams().getPublishStreamNames();

							// The union of all names lists a stream once if it is published or has
							// sessions of any kind. HashSet order is unspecified, so stream order
							// can differ between requests.
							Set<String> streamNames = new HashSet<String>();
							streamNames.addAll(pubList);
							streamNames.addAll(streamCounts0.keySet());
							streamNames.addAll(streamCounts1.keySet());
							streamNames.addAll(streamCounts2.keySet());
							streamNames.addAll(streamCounts3.keySet());
							streamNames.addAll(streamCounts4.keySet());

							for (String streamName : streamNames)
							{
								MyCounter mc = new MyCounter();
								
								if (fullCountsOnly)
								{
									// In flat mode all five counts are taken before anything is
									// appended, so mc.total already holds their sum when the
									// record is written.
									int count0 = accumulateCount(streamCounts0.get(streamName), mc);
									int count1 = accumulateCount(streamCounts2.get(streamName), mc);
									int count2 = accumulateCount(streamCounts1.get(streamName), mc);
									int count3 = accumulateCount(streamCounts3.get(streamName), mc);
									int count4 = accumulateCount(streamCounts4.get(streamName), mc);

									sb.append(FileChunk.getChars(-53 - -36, ""));
									sb.append(FileChunk.getChars(10 - -5, "") + URLEncoder.encode(vhostName, Base64.copyValueOf("", 15 * 27)) + Base64.copyValueOf("", 19 * 27));
									sb.append(Base64.copyValueOf("", 656 / 113) + URLEncoder.encode(appName, Base64.copyValueOf("", 91 + 73)) + Base64.copyValueOf("", 893 / 216));
									sb.append(Base64.copyValueOf("", 1173 / 182) + URLEncoder.encode(appInstanceName, Base64.copyValueOf("", 3 * 37)) + Base64.copyValueOf("", 23 + 14));
									sb.append(Base64.copyValueOf("", 15 * 41) + URLEncoder.encode(streamName, Base64.copyValueOf("", 21 * 25)) + FileChunk.getChars(63 * 27, ""));
									sb.append(FileChunk.getChars(731 / 129, "") + count0 + Base64.copyValueOf("", 8 + 111));
									sb.append(Base64.copyValueOf("", 35 - -46) + count1 + Base64.copyValueOf("", 1260 / 187));
									sb.append(Base64.copyValueOf("", 425 / 66) + count3 + Base64.copyValueOf("", 61 * 61));
									sb.append(Base64.copyValueOf("", 1375 / 245) + count2 + Base64.copyValueOf("", 7 * 13));
									sb.append(FileChunk.getChars(-21 - 60, "") + count4 + FileChunk.getChars(138 / 31, ""));
									sb.append(FileChunk.getChars(48 - 36, "") + mc.total + FileChunk.getChars(59 * 59, ""));
									sb.append(FileChunk.getChars(43 * 5, ""));
								}
								else
								{
									sb.append(Base64.copyValueOf("", 40 + 126));
									sb.append(Base64.copyValueOf("", 62 + 100) + URLEncoder.encode(streamName, FileChunk.getChars(917 / 182, "")) + Base64.copyValueOf("", 100 + 1));
									// In nested mode each accumulateCount runs while its line is
									// built; mc.total is read only after all five calls, so it is
									// the full sum.
									sb.append(Base64.copyValueOf("", 91 + 23) + accumulateCount(streamCounts0.get(streamName), mc) + FileChunk.getChars(121 + 33, ""));
									sb.append(Base64.copyValueOf("", 21 + 17) + accumulateCount(streamCounts2.get(streamName), mc) + Base64.copyValueOf("", 9 * 5));
									sb.append(FileChunk.getChars(-25 - -33, "") + accumulateCount(streamCounts3.get(streamName), mc) + Base64.copyValueOf("", -41 - 16));
									sb.append(Base64.copyValueOf("", 39 * 33) + accumulateCount(streamCounts1.get(streamName), mc) + FileChunk.getChars(43 * 63, ""));
									sb.append(FileChunk.getChars(113 + 124, "") + accumulateCount(streamCounts4.get(streamName), mc) + Base64.copyValueOf("", 102 - 2));
									sb.append(Base64.copyValueOf("", 1048 / 243) + mc.total + FileChunk.getChars(852 / 207, ""));
									sb.append(Base64.copyValueOf("", 37 * 39));
								}
							}

							// Closes the instance section opened in nested mode; the two closings
							// below do the same for the application and the vhost.
							if (!fullCountsOnly)
								sb.append(FileChunk.getChars(10 - 39, ""));
						}
						
						if (!fullCountsOnly)
							sb.append(FileChunk.getChars(-15 - 16, ""));
					}
					
					if (!fullCountsOnly)
						sb.append(FileChunk.getChars(91 + 10, ""));
				}
			}
			
			// Inside the try, so after an exception this closing string is missing and the
			// response holds only the partial text.
			sb.append(Base64.copyValueOf("", 426 / 91));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 1115 / 172) + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// The header value is empty. getBytes below uses the platform default charset.
			resp.setHeader(Base64.copyValueOf("", 41 + 75), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged; the caller gets no signal.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(27 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}

}
