/*
 * Turns a batch of received bytes into chunked messages for one connection, keeping per-channel
 * assembly state across calls, and routes each message once it is complete. Bytes left over from
 * the previous call are put in front of the new bytes. Each chunk header gives a channel number
 * and, depending on its length, a timecode, size, type and source id, which are stored in that
 * channel's AMFObj; payload slices are appended until the declared size is reached. Complete
 * audio, video and data messages are fed to a media stream, control messages change the chunk size
 * or answer pings, and call and data messages become RequestFunction objects handed to
 * NetConnectionProcessFunctions. An incomplete trailing chunk is saved on the connection as
 * left-over data, and functions still partial are returned to the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds no state of its own: left-over bytes, the per-channel AMFObj list, partial functions and
 * the receive chunk size all live on the INetConnection. Each call consumes and replaces that
 * state, so calls for one connection are expected to run in arrival order.
 */
public class NetConnectionProcessData
{
	/**
	 * The new bytes are the last position bytes before buffer.limit(). On entry reqFunctions also
	 * receives the connection's partial functions. On return it holds only entries that are
	 * neither partial nor dispatched here.
	 */
	public static void processNextRequest(INetConnection nc, ByteBuffer buffer, int limit_offs, int position, List reqFunctions)
    {
        try
        {
        	int step = 0;
        	
        	int limit = 0;
        	byte[] data = null;
        	
        	int expectedSize = 0;
        	// The left-over bytes are taken and cleared up front, so this call owns them; they are
        	// set again at the end only if a new incomplete tail remains.
        	byte[] leftOverData = nc.getLeftOverData();
        	nc.clearLeftOverData();

        	if (leftOverData != null)
        	{
        		// Example: 5 left-over bytes plus 100 new bytes give a 105-byte array, parsed from
        		// index 0 to 105.
        		limit = leftOverData.length + position;
        		data = new byte[limit];
        		
        		System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
            	buffer.position(buffer.limit()-position);
        		buffer.get(data, leftOverData.length, position);        		
        	}
        	else
        	{  		
        		limit = position;
        		
        		try {
        			// A buffer with a backing array is parsed in place: step is the index of the
        			// first new byte, so with limit 1000 and position 100 parsing runs from 900 to
        			// 1000. If array() throws, data stays null and the new bytes are copied into a
        			// fresh array that starts at 0.
        			data = buffer.array();
        			step = buffer.limit()-position;
            		limit += step;
        		}
        		catch (Exception e) {}

        		if (data == null)
        		{
                	data = new byte[position];
                	buffer.position(buffer.limit()-position);
        			buffer.get(data);		
        		}
        		
        	}
        	
        	int pos = step;
        	
        	position = limit-step;

            // Keyed by channel number; entries copied from the connection are also added to
            // reqFunctions so the final pass can save any that are still partial.
            Map partialFunctions = new HashMap();

            Map currentNCPartialFunctions = nc.getPartialFunctions();
            Iterator<Integer> pfIterator = currentNCPartialFunctions.keySet().iterator();
            while(pfIterator.hasNext())
            {
            	Integer key = pfIterator.next();
            	Object partialFunc = currentNCPartialFunctions.get(key);
            	partialFunctions.put(key, partialFunc);
            	reqFunctions.add(partialFunc);
            }
            
            nc.clearPartialFunctions();

            List reqAMFObjs = nc.getReqAMFObjs();

            AMFObj reqAMFObj = null;
            IMediaStream stream = null;
            MediaStreamMap streams = nc.getStreams();

            boolean log_error = false;

            int receiveChunkSize = nc.getReceiveChunkSize();

            // src remembers the last stream id resolved in this call, so consecutive media
            // messages from the same source reuse stream without another lookup. wmsSave does the
            // same for the channel's AMFObj.
            int src = -1;
            int wmsSave = -1, wmsNumber = -1;

            int ndx;

            byte header = 0;
            int headerLen = 0;

            do
            {
            	// ndx keeps the chunk's start, so any break for too few bytes rewinds to it and
            	// the whole chunk is parsed again on the next call.
            	ndx = pos;
            	
            	header = data[pos];
            	
            	headerLen = 1;

                // the two top bits select the chunk header length
                switch (header & 0xc0)
                {
                    case 0x00:
                        headerLen = 12;
                        break;
                    case 0x40:
                        headerLen = 8;
                        break;
                    case 0x80:
                        headerLen = 4;
                        break;
                    case 0xc0:
                        headerLen = 1;
                        break;
                    default:
                    	String hexst = Integer.toHexString(0xff & (int)header);
                    	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error((Base64.copyValueOf("", 946 / 199) + hexst + FileChunk.getChars(1125 / 197, "") + pos));
                        if (!log_error)
                        {
                            nc.close();

                            log_error = true;
                        }
                }
                int sizeLen = 0;
                // Example: header 0x43 has top bits 0x40, so it is an 8-byte header on channel 3.
                wmsNumber = header & 0x3f;
                // channel numbers 0 and 1 mean the real channel follows in one or two extra bytes
                if (wmsNumber <= 1)
                {
                    pos++;
                    // Example: header 0x00 gives sizeLen 1, so a next byte of 10 makes channel 74,
                    // while header 0x01 reads two bytes. pos is left on the last extended byte so
                    // that the pos++ below steps past it.
                    sizeLen = wmsNumber + 1;
                    if (pos + sizeLen > limit)
                    {
                	    pos = ndx;
                        break;
                    }
                	wmsNumber  = 64 + BufferUtils.byteArrayToInt(data, pos, sizeLen, true);
                	pos += sizeLen - 1;
                }

                if (wmsSave != wmsNumber)
                {
                    // Per-channel state sits in the connection's list at the channel number's
                    // index, padded with nulls as needed, so it survives across chunks and across
                    // calls.
                    reqAMFObj = (wmsNumber < reqAMFObjs.size()) ? (AMFObj)reqAMFObjs.get(wmsNumber) : null;

                    if (reqAMFObj == null)
                    {
                        reqAMFObj = new AMFObj(wmsNumber, nc.getObjectEncoding()); //objectEncoding
                        while(reqAMFObjs.size() <= wmsNumber)
                        {
                        	reqAMFObjs.add(null);
                        }
                        reqAMFObjs.set(wmsNumber, reqAMFObj);
                    }

                    wmsSave = wmsNumber;
                }

                // headerLen counts the first byte and sizeLen adds the extended channel bytes, so
                // the whole header must be present before any field is read.
                if (pos + headerLen + sizeLen > limit)
                {
            	    pos = ndx;
                    break;
                }
                
                pos++;

                long timecode = -1;
                int packetSize;
                int packetType;
                
                if (headerLen >= 4)
                {
                	// Headers of 4 bytes or more carry a 3-byte timecode, 8 and 12-byte headers
                	// add the size and type, and only the 12-byte header adds a 4-byte source id.
                	timecode = BufferUtils.byteArrayToInt(data, pos, 3, false);

                	// 0xFFFFFF marks an extended four byte timecode
                    reqAMFObj.setLongTimecode(timecode == 16777215L);

                    pos += 3;

                    if (headerLen >= 8)
                    {
                    	packetSize = BufferUtils.byteArrayToInt(data, pos, 3, false);
                        pos += 3;
                        reqAMFObj.setSize(packetSize);

                        packetType = ((int)data[pos]) & 0xff;
                        reqAMFObj.setType(packetType);
                        pos++;
                        
                        if (headerLen == 12)
                        {
                            reqAMFObj.setSrc(BufferUtils.byteArrayToInt(data, pos, 4, true));
                            pos += 4;
                        }
                    }
                    
                }

                // The flag can come from an earlier header on this channel, so even a 1-byte
                // header reads four extra timecode bytes until the message completes and the flag
                // is cleared.
                if (reqAMFObj.isLongTimecode())
                {
                    if (pos  + 4 > limit)
                    {
                	    pos = ndx;
                        break;
                    }
                    timecode = BufferUtils.byteArrayToLong(data, pos, 4, false);
                    reqAMFObj.setTimecode(timecode);
                    pos += 4;
                }
                
                int src2 = reqAMFObj.getSrc();
                int packetType2 = reqAMFObj.getType();
                int chunk = receiveChunkSize;

                // A header of 4 bytes or more starts a new message, so any bytes already collected
                // on this channel are dropped.
                if (headerLen >= 4)
                {
                    reqAMFObj.clearByteContainer();
                }

                // Takes the bytes still missing from the message, capped at the receive chunk
                // size. Example: size 300 with chunk size 128 gives chunks of 128, 128 and 44.
                chunk = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
                if (chunk < 0)
                {
                    // A negative value means more bytes were collected than the message size. The
                    // first such error in this call closes the connection and stops parsing.
                    WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(23 + 90, "") + chunk);
                    if (!log_error)
                    {
                        nc.close();
                        log_error = true;
                        break;
                    }
                    chunk = 0;
                }
                
                if (receiveChunkSize < chunk)
                {
                	chunk = receiveChunkSize;
                }
                
                if (pos + chunk > limit)
                {
            	    pos = ndx;
                    break;
                }
                // A 1-byte header carries no timecode and reuses the stored one. A 4 or 8-byte
                // header without the long flag stores its value for later 1-byte headers.
                if (timecode == -1)
                {
                    timecode = reqAMFObj.getTimecode();
                }
                else if (headerLen < 12 && !reqAMFObj.isLongTimecode())
                {
                    reqAMFObj.setTimecode(timecode);
                }
                // The absolute timecode is updated once per message, on its first chunk.
                if (reqAMFObj.isByteContainerEmpty())
                {
                	long abs = reqAMFObj.getAbsTimecode();
                	String fmt = "";
                	if (reqAMFObj.isLongTimecode())
                	{
                		reqAMFObj.setAbsTimecodeLong(timecode);
                		Base64.copyValueOf("", 92 - 58);
                	}
                	else if (headerLen == 12)
                	{
                		abs = reqAMFObj.getAbsTimecode();
                		// Splits the absolute timecode into the bits above the low 24 and the low
                		// 24 bits.
                		long atc_hi = abs & ~0xFFFFFFL;
                		long atc_lo = abs & 0xFFFFFFL;
                		// a 24 bit timecode that wrapped around just before this packet
                		if (atc_hi > 0 && atc_lo <= RequestProcessData.TIMEROLLOVERSLOP && timecode >= 16776966)
                		{
                			// The condition needs timecode within 250 of 2^24 (16777216 - 250 =
                			// 16776966). Example: atc_hi 16777216, atc_lo within TIMEROLLOVERSLOP
                			// and timecode 16777000 give nabs 16777000, counted in the previous
                			// 24-bit period, not the current one.
                			long nabs = (atc_hi - 16777216 + timecode);
                			reqAMFObj.setAbsTimecodeLong(nabs);
                			
                			FileChunk.getChars(123 + 107, "");
                			
                			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.copyValueOf("", 39 * 15) + atc_hi + FileChunk.getChars(165 / 45, "") + atc_lo + FileChunk.getChars(14 - -42, "") + timecode + Base64.copyValueOf("", 51 + 93) + nabs);
                		}
                		else
                		{
                			// Otherwise a 12-byte header's timecode is taken as the absolute
                			// value; when the old absolute was 0 it is also stored as the channel
                			// timecode.
                			reqAMFObj.setAbsTimecodeShort(timecode);
                			if (abs == 0)
                    		{
                        		reqAMFObj.setTimecode(timecode);
                    		}
                			Base64.copyValueOf("", 795 / 146);
                		}
                	}
                	else
                	{
                		// 4, 8 and 1-byte headers add their timecode as a delta; for a 1-byte
                		// header this is the stored value reused above.
                		reqAMFObj.incAbsTimecode(timecode);
                		FileChunk.getChars(366 / 100, "");
                	}
                }

                List reqChunks = null;
                
                AMFObjChunk reqFirstChunk = null;

                // Appends this payload slice. The message counts as complete once the collected
                // level reaches the declared size.
                reqAMFObj.addChunk(data, pos, chunk);
                reqAMFObj.incByteContainerLevel(chunk);
                boolean onContent = reqAMFObj.isByteContainerFull();

                // processing packet data
                if (onContent)
                {
                	reqChunks = reqAMFObj.getChunks();
                	if (reqChunks.size() > 0)
                	{
                    	// Control message handlers below read their values from the first chunk
                    	// only.
                    	reqFirstChunk = (AMFObjChunk)reqChunks.get(0);
                	}
                    
                	// Resets the channel so that its next chunk starts a new message.
                	reqAMFObj.clearByteContainer();
                	reqAMFObj.setLongTimecode(false);
                }

                RequestFunction reqFunction = null;

                if (onContent)
                {
                    // audio (8), video (9), data (18) and flex stream (15) messages go to the stream
                    if ((packetType2 == 8 || 
                    		packetType2 == 9 || 
                    		packetType2 == 18 || 
                    		packetType2 == 15) 
                    		&& src2 > 0)
                    {
                        if (src2 != src)
                        {
                        	// A target stream set on the connection takes precedence over a lookup
                        	// by the message's source id.
                        	IMediaStream targetStream = ((NetConnection)nc).getTargetStream();
                        	if (targetStream != null)
                        	{
                        		stream = targetStream;
                        	}
                        	else
                        	{
                        		stream = streams.getStream(nc, src2);
                        	}
                        }
                        if (stream != null)
                        {
                            src = src2;

                            int size = reqAMFObj.getSize();
                            
                            // Each media branch follows the same order: size and absolute
                            // timecode, start of packet, the chunks in arrival order, then the
                            // inbound media byte count.
                            if (packetType2 == 8)
                            {
                            	stream.setAudioSize(size);
                            	stream.setAudioTC(reqAMFObj.getAbsTimecode());
                            	
                            	stream.startAudioPacket();

                            	Iterator<AMFObjChunk> pktIterator = reqChunks.iterator();
                            	while (pktIterator.hasNext())
                            	{
                            		AMFObjChunk reqChunk = pktIterator.next();
                            		stream.addAudioData(reqChunk.buffer, reqChunk.offset, reqChunk.len);
                                	((NetConnection)nc).incrementMediaInBytes(reqChunk.len);                           	
                            	}
                            }
                            else if (packetType2 == 9)
                            {
                            	stream.setVideoSize(size);
                            	stream.setVideoTC(reqAMFObj.getAbsTimecode());
                            	
                            	stream.startVideoPacket();

                            	Iterator<AMFObjChunk> pktIterator = reqChunks.iterator();
                            	while (pktIterator.hasNext())
                            	{
                            		AMFObjChunk reqChunk = pktIterator.next();
                            		stream.addVideoData(reqChunk.buffer, reqChunk.offset, reqChunk.len);
                                	((NetConnection)nc).incrementMediaInBytes(reqChunk.len);                           	
                            	}
                            }
                            else if (packetType2 == 18 || packetType2 == 15)
                            {
                                stream.setDataType(packetType2);
                                stream.setDataSize(size);
                                stream.setDataTC(reqAMFObj.getAbsTimecode());

                               	stream.startDataPacket();

                               	Iterator<AMFObjChunk> pktIterator = reqChunks.iterator();
                               	while (pktIterator.hasNext())
                            	{
                               		AMFObjChunk reqChunk = pktIterator.next();
                               		stream.addDataData(reqChunk.buffer, reqChunk.offset, reqChunk.len);
                                   	((NetConnection)nc).incrementMediaInBytes(reqChunk.len);                          	
                            	}
                            }                            
                        }
                        else
                        {
                            // Clearing src makes the next media message try the lookup again.
                            src = -1;
                        }
                    }
                	
                    // Types 18 and 15 also reach the function branch below after being fed to a
                    // stream.
                    if (packetType2 != 8 && 
                    		packetType2 != 9)
                    {
                        // set chunk size
                        if (packetType2 == 1)
                        {
                            // The new chunk size is read from the first chunk and stored both
                            // locally and on the connection, so later chunks in this call and in
                            // later calls are cut with it.
                            int ckSize = receiveChunkSize;
                            
                            if (reqFirstChunk != null)
                        	{
                                ckSize = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset);
                        	}
                            receiveChunkSize = ckSize;
                            nc.setReceiveChunkSize(receiveChunkSize);
                            
                            WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(561 / 102, "") + ckSize);
                        }
                        // bytes read
                        else if (packetType2 == 3)
                        {
                            int _bytes_read = 0;
                            if (reqFirstChunk != null)
                        	{
                                BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset);
                        	}
                        }
                        // ping
                        else if (packetType2 == 4)
                        {
                            int respType = 0;
                            
                            if (reqFirstChunk != null)
                        	{
                            	// The ping event type is the first two bytes of the payload.
                            	respType = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset, 2);
                        	}
                            
                            if (respType == 3)
                            {
                                int timeCheck = 0, timeServ = 0;

                                if (reqFirstChunk != null)
                            	{
                                	// Two 4-byte values, at payload offsets 2 and 6.
                                	timeCheck  = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset + 2, 4);
                                	timeServ = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset + 6, 4);
                            	}
                                // Builds a four-item AMF list and serializes it. It is wrapped as
                                // a type 20 function with src set to timeCheck and dispatched at
                                // once through processFunctions as if it had been received, so a
                                // positive timeCheck routes it to that stream's callback.
                                AMFDataList msg = new AMFDataList();
                                msg.add(new AMFDataItem(FileChunk.getChars(117 - 73, "")));
                                msg.add(new AMFDataItem(0.0D));
                                msg.add(new AMFDataItem());
                                msg.add(new AMFDataItem((double)timeServ));

                                
                                byte[] data2 = msg.serialize();

                                RequestFunction reqF = new RequestFunction();
                                
                                reqF.setSize(data2.length);
                                reqF.setSrc(timeCheck);
                                reqF.setType(20);
                                reqF.setTimecode(reqAMFObj.getAbsTimecode());
                                reqF.setWmsNumber(wmsNumber);
                                reqF.addData(data2, 0, data2.length);

                                List respFunctions = new ArrayList();
                                respFunctions.add(reqF);

                                NetConnectionProcessFunctions.processFunctions(nc, respFunctions);
                            } 
                            else if (respType == 6)
                            {
                                int pingTime = 0;

                                if (reqFirstChunk != null)
                            	{
                                	pingTime = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset + 2, 4);
                            	}

                                byte[] respData = { };
                                
                                // Queues a ResponseFunction with no bytes on the connection's
                                // response list.
                                ResponseFunction rf = new ResponseFunction(nc);
                                rf.addBytes(respData);
                                
                                nc.getRespFunctions().add(rf);
                            }
                            else if (respType == 7)
                            {
                                int readyBits = 0;
                                
                                if (reqFirstChunk != null)
                            	{
                                	// readyBits is the 4-byte value at payload offset 2, passed on
                                	// to the connection.
                                	readyBits = BufferUtils.byteArrayToInt(reqFirstChunk.buffer, reqFirstChunk.offset + 2, 4);
                            	}
                                
                                nc.handlePingResult(readyBits, true);
                            }
                        }
                        // function calls and data messages
                        else if (packetType2 == 20 || packetType2 == 17 || packetType2 == 18 || packetType2 == 15 || packetType2 == 19 || packetType2 == 16)
                        {
                            // Looks up any function already registered for this channel in this
                            // call.
                            reqFunction = (RequestFunction)partialFunctions.get(new Integer(wmsNumber));

                            // A message of size 0 or less is logged; the first such error in this
                            // call closes the connection and stops parsing.
                            if (reqAMFObj.getSize() <= 0)
                            {
                                WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(85 + 25, "") + packetType2 + FileChunk.getChars(125 - 77, "") + reqAMFObj.getSize());
                                if (!log_error)
                                {
                                    nc.close();
                                    log_error = true;
                                    break;
                                }
                            }
                            // an existing partial function is always replaced by a new one
                            boolean hadPartialFunction = reqFunction != null;
                            if (hadPartialFunction)
                            {
                                hadPartialFunction = false;
                            }
                            if (hadPartialFunction == false)
                            {
                                // The new function takes its size, source, type, absolute timecode
                                // and channel from the channel's header state. It is registered
                                // under the channel and, when its size is positive, also in
                                // reqFunctions.
                                reqFunction = new RequestFunction();
                                reqFunction.setSize(reqAMFObj.getSize());
                                reqFunction.setSrc(reqAMFObj.getSrc());
                                reqFunction.setType(packetType2);
                                reqFunction.setTimecode(reqAMFObj.getAbsTimecode());
                                reqFunction.setWmsNumber(wmsNumber);

                                partialFunctions.put(new Integer(wmsNumber), reqFunction);
                                
                                if (reqAMFObj.getSize() > 0)
                                {
                                	reqFunctions.add(reqFunction);
                                }
                            }

                            if (reqFunction != null)
                            {
                                // Copies the payload into the function chunk by chunk, in arrival
                                // order.
                                Iterator<AMFObjChunk> pktIterator = reqChunks.iterator();
                            	while (pktIterator.hasNext())
                            	{
                            		AMFObjChunk reqChunk = pktIterator.next();
                                    reqFunction.addData(reqChunk.buffer, reqChunk.offset, reqChunk.len);
                            	}
                            	
                                if (onContent)
                                {
                                    // A complete function is dispatched in its own list, then
                                    // removed from both collections so that the final pass does
                                    // not hand it back as partial.
                                    List processList = new ArrayList();
                                    processList.add(reqFunction);
                                    NetConnectionProcessFunctions.processFunctions(nc, processList);
                                    reqFunctions.remove(reqFunction);
                                    partialFunctions.remove(new Integer(wmsNumber));
                                }
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.copyValueOf("", 49 * 51));
                            }
                        }
                    }
                }

                // Skips past the payload; the loop ends when limit is reached or on a break.
                pos += chunk;
                
            } while(pos < limit);
            
            // pos is below limit after the loop only when a break rewound to a chunk start; those
            // remaining bytes are kept for the next call.
            if (pos < limit)
            {
            	nc.setLeftOverData(data, pos, limit-pos);
            }
            
            // Functions still partial go back to the connection, keyed by channel number, and out
            // of reqFunctions.
            Iterator<RequestFunction> it = reqFunctions.iterator();
            while(it.hasNext())
            {
            	RequestFunction func = it.next();
            	
            	if (func.isPartial())
            	{
            		nc.addPartialFunction(new Integer(func.getWmsNumber()), func);
                    it.remove();	
            	}
            }

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(21 * 11, "") + e.toString());
        	
        	e.printStackTrace();
        }
        finally
        {
        	// The buffer is released on every path, including exceptions, so the caller must not
        	// use it after this call.
        	buffer.release();
        }
       
    }

}
