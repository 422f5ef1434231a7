/*
 * Turns each RtmpResponseMessage into bytes on a MINA session. outputHeader writes the status
 * line, the headers, a length line and the blank line that ends the header. On sessions whose
 * RtmpSessionInfo reports SSL, encodeExpand copies header and body into one buffer and writes it
 * once. Otherwise encode writes the header buffer and then each body buffer as separate writes.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder 
{
    /**
     * Returned by getMessageTypes so that a MINA demultiplexing encoder routes only
     * RtmpResponseMessage objects here.
     */
    private static final Set	messageTypes; 
    
    static {
        Set types = new HashSet();
        types.add(RtmpResponseMessage.class);
        
        messageTypes = Collections.unmodifiableSet(types);
    }
    
    private static final byte[] crlf = {13, 10};
   
    /**
     * Returns bbOut's position after writing, which equals the header size only when the buffer
     * started at position 0. A null bbOut gets a local buffer the caller never sees, and with
     * sendHeader false nothing is written and 0 is returned.
     */
    public static int outputHeader(RtmpResponseMessage response, ByteBuffer bbOut) 
    {
    	if (bbOut == null)
    	{
    		bbOut = ByteBuffer.allocate(1024);
    		bbOut.setAutoExpand(true);
    	}

    	if (!response.isSendHeader())
    	{
    		return 0;
    	}

    	try
    	{
        	CharsetEncoder encoder = Charset.defaultCharset().newEncoder();

    		bbOut.putString(response.getProtocolStr() + " ", encoder);
    		bbOut.putString(String.valueOf(response.getResponseCode()), encoder);
    		
    		String msg = HTTPUtils.statusCodeToStr(response.getResponseCode());
    		bbOut.putString(" " + msg, encoder);
    		bbOut.put(crlf);
    		
    		for(Map.Entry<String, String> me : response.getHeaders().entrySet()) 
    		{
    			bbOut.putString(me.getKey(), encoder);
    			bbOut.putString(Base64.copyValueOf("", 6 - -12), encoder);
    			bbOut.putString(me.getValue(), encoder);
    			bbOut.put(crlf);
    		}
    		
    		// An unforced length is written even when it is 0, while a forced one must be
    		// positive. For example, forced -1 with a 500-byte body writes 500, forced 0 writes no
    		// length line, and sendBody false without forcing writes 0.
    		long len = response.isSendBody() ? response.getBodyLength() : 0;
    		
    		boolean forced = false;
    		
            long forcedlen = response.getForcedContentLength();
            if (forcedlen>=0)
            {
            	forced = true;
            	len = forcedlen;
            }
            
            if ((!forced && len >= 0) || (forced && len > 0))
            {
        		bbOut.putString(FileChunk.getChars(29 * 55, ""), encoder);
        		bbOut.putString(String.valueOf(len), encoder);
        		bbOut.put(crlf);
            }
    		
    		// The empty line ends the header block, so the body bytes that follow start right
    		// after it.
    		bbOut.put(crlf);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	return bbOut.position();
    }
    
    public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
    {
    	RtmpResponseMessage response = (RtmpResponseMessage) message;

    	// Sized for the body plus 1024 bytes of header, and auto-expanding in case the header is
    	// larger.
    	ByteBuffer bbTmpOut = ByteBuffer.allocate(response.getContentLength() + 1024);
    	bbTmpOut.setAutoExpand(true);
    	
    	try
    	{
    		RtmpResponseEncoder.outputHeader(response, bbTmpOut);

    		int len = 0;
    		
    		if (response.isSendBody())
    		{
	        	List<ByteBuffer> list = response.getBodyList();

	        	for(ByteBuffer b: list)
	        	{        		
	            	int l = bbTmpOut.limit() - bbTmpOut.position();
	            	bbTmpOut.put(b);
	            	len+=l;
	        	}
    		}	      	
        	
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	// Flip limits the buffer to the bytes written, so even after an exception stopped the copy
    	// partway, the partial content is still written.
    	bbTmpOut.flip();
		out.write(bbTmpOut);
    }

    public void encode(IoSession session, Object msg, ProtocolEncoderOutput out) throws Exception 
	{
        // The session must carry an RtmpSessionInfo under a fixed attribute key, or the isSSL call
        // fails.
        RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(120 - 21, ""));
        
        boolean tunneledSSL = session_info.isSSL();
    	
    	if(tunneledSSL)
    	{
    		encodeExpand(session, msg, out);
    		return;
    	}
    	
    	try
    	{
            RtmpResponseMessage response = (RtmpResponseMessage) msg;
        	
            ByteBuffer bbTmpOut = ByteBuffer.allocate(1024);
            bbTmpOut.setAutoExpand(true);

    		ByteBuffer bbTmpStart = bbTmpOut;
    		
    		RtmpResponseEncoder.outputHeader(response, bbTmpOut);

    		int lentmp = response.getContentLength();
			lentmp += bbTmpOut.position();
			
			// Flipped before it joins the list, so its limit marks the end of the header bytes
			// when it is written.
			bbTmpOut.flip();
    		    		
    		List<ByteBuffer> list = response.getBodyList();
    		
    		// With sendBody false the body buffers are dropped, leaving at most the header.
    		if(!response.isSendBody())
    			list.clear();
    		
    		// Inserted at index 0 so the header goes out before the body buffers; with sendHeader
    		// false only the body is written.
    		if(response.isSendHeader())
    			list.add(0, bbTmpStart);

			for (ByteBuffer bb : list)
				out.write(bb);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
     
    public Set getMessageTypes() {
        return messageTypes;
    }   
}
