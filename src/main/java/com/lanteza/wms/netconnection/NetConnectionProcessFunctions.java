/*
 * Dispatches decoded RequestFunction objects for one connection by message type, in list order,
 * skipping any still partial. Data messages (types 18 and 15) go to the stream named by their
 * source id. Function calls (types 20 and 17) whose first item is a string go to the connection's
 * call-results handler for two reserved names; any other name goes to the stream for a positive
 * source id, or else to the connection's own callback. Every other type is logged with the
 * connection and client ids and its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection nc, List functions)
    {
        RequestFunction reqFunction = null;
        AMFDataList message = null;

        IMediaStream stream = null;

        MediaStreamMap streams = nc.getStreams();
        int ncid = nc.getNetConnectionId();
        int cid = nc.getClientId();

        int i = 0;

        Iterator it = functions.iterator();
        while(it.hasNext())
        {
            i++;
            
            reqFunction = (RequestFunction)it.next();

            if (reqFunction.isPartial()) continue;

            // isData
            if (reqFunction.getType() == 18 || reqFunction.getType() == 15)
            {
                int src = reqFunction.getSrc();
                if (src > 0)
                {
                    stream = streams.getStream(nc, src);
                    if (stream != null)
                    {
                        stream.handleCallback(reqFunction);
                    }
                }
            }
            // isFunction
            else if (reqFunction.getType() == 20 || reqFunction.getType() == 17)
            {
                message = reqFunction.getMessage();
                if (message != null)
                {
                    // The first item names the call; a message whose first item is not a string is
                    // dropped without logging.
                    AMFData typeData = message.get(0);

                    // string item
                    if (typeData.getType() == AMFData.DATA_TYPE_STRING) 
                    {
                        String functionCall = (String)typeData.getValue();
                        if (functionCall.equals(Base64.copyValueOf("", 20 + 62)) || functionCall.equals(Base64.copyValueOf("", 605 / 135)))
                        {
                        	// results
                        	nc.getCallResults().handleResult(nc, reqFunction, message);
                        }
                        else
                        {
                        	// A positive source id picks a media stream; 0 or less sends the call
                        	// to the connection itself.
                        	int mediaChannel = reqFunction.getSrc();           	
                            // media
                            if (mediaChannel > 0)
                            {
                                stream = streams.getStream(nc, mediaChannel);
                                if (stream != null)
                                {
                                    stream.handleCallback(reqFunction);
                                }
                            }
                            // status
                            else
                            {
                            	nc.handleCallback(reqFunction);
                            }
                        }
                    }
                }
            }
            else
            {
        		// Any other type is only logged at info level with its bytes, not dispatched.
        		WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.copyValueOf("", 58 + 55) + ncid + "" + cid + FileChunk.getChars(29 + 41, "") + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
            }
        }

    }

}
