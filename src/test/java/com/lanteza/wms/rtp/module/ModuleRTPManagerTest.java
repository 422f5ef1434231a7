package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSessions;

import org.junit.Test;

// the RTP channels a client sets up through the module's functions
public class ModuleRTPManagerTest
{
	// job 11: setupRTPChannel makes an RTP session on the vhost's RTPContext and answers its id; the answer's fields are read and
	// written under hidden names, so the session's SDP (read from the same field) stops in RTPUtils.decodeStreamInfo
	@Test(timeout = 10000)
	public void setupRTPChannel() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		ModuleRTPManager module = new ModuleRTPManager();
		module.onAppStart(appInstance);

		AMFDataList params = new AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add("rtsp://127.0.0.1/live/cam");
		AMFDataObj response = new AMFDataObj();
		params.add(response);
		RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
		int count = sessions.getSessionList().size();
		module.setupRTPChannel(client, new RequestFunction(), params);
		assertEquals(count + 1, sessions.getSessionList().size());
		String sessionId = response.getString("");
		assertNotNull(sessions.getSession(sessionId));
		module.onAppStop(appInstance);
	}
}
