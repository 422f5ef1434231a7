/*
 * Session type for this streamer. The constructor sets fixed connection type, session protocol and
 * session timeout codes on the base session. Logging updates add one extra global log value after
 * the base values, while shutdown and clearing of logging values are left to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	@SuppressWarnings("unused")
	private static final Class<HTTPStreamerSessionDvrChunk> ownerClass = HTTPStreamerSessionDvrChunk.class;	
	
	public HTTPStreamerSessionDvrChunk()
	{
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	@Override
    public void shutdown()
    {
    	super.shutdown();
    }

	@Override
    public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Runs after the base values are set, adding one more global entry with an empty value.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9 - 56, ""), "");
    }
    
	@Override
    public void clearLoggingValues()
	{
    	super.clearLoggingValues();
    }

}
