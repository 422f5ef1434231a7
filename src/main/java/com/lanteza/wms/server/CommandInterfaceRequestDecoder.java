/*
 * Splits the byte stream into request messages for the MINA demux codec. decodable and decode each
 * rescan the buffer through parseLengths, which finds the blank line that ends the header block
 * and the declared body length without moving the buffer position. isComplete waits until the
 * header and body are fully buffered. decodeRequest then copies the body, consumes the header and
 * body, and fills a CommandInterfaceRequestMessage with the request-line fields and headers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each cap is 1024 * 1024 * 2 = 2097152 bytes, and decodable rejects a buffer whose limit
	 * exceeds their sum, 4194304.
	 */
	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;
	public static final int CONTENTLENTH_MAX = 1024 * 1024 * 2;
		
 	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
 	{
 		MessageDecoderResult ret = MessageDecoderResult.NEED_DATA;
 		
 		// The limit is checked rather than the remaining bytes, so the cap counts from the start
 		// of the buffer.
 		if (in.limit() > HEADERLENGTH_MAX + CONTENTLENTH_MAX)
 			ret = MessageDecoderResult.NOT_OK;
 		else
 		{
			if (isComplete(session, in))
			{
				ret = MessageDecoderResult.OK;
			}
			else
				ret = MessageDecoderResult.NEED_DATA;
 		}
 		
 		return ret;
 	}

	/**
	 * Returns {headerlength, contentlength}, or null while no CR LF CR LF appears between position
	 * and limit. With position 0 and the blank line's CR at index 36, headerlength is 36 + 4 - 0 =
	 * 40. contentlength stays 0 without the length header; a value that fails to parse is logged
	 * and leaves any earlier value.
	 */
	private final int[] parseLengths(IoSession session, ByteBuffer in)
	{
		int headerlength = 0;
		int contentlength = 0;
		int limit = in.limit();
		int position = in.position();
		try
		{
			for(int i = position; i < limit; i++)
			{
				if (in.get(i) == '\r')
				{
					// The four-byte terminator check needs three more bytes past i, so a CR too
					// near the limit is passed over and the header counts as not yet complete.
					if (i + 3 < limit)
					{
						if (in.get(i) == '\r' && 
								in.get(i + 1) == '\n' &&
								in.get(i + 2) == '\r' &&
								in.get(i + 3) == '\n')
						{
							headerlength = i + 4 - position;
							
							byte hbytes[] = new byte[headerlength];
							// This relative get advances the position, so the finally block
							// restores it; parseLengths must leave the buffer unconsumed for
							// decodable and isComplete.
							in.get(hbytes);
							
							String headerstr = new String(hbytes);
							while(headerstr.length()>0)
							{
								String s = headerstr.substring(0, 1);
								if (!s.equals("\n") && !s.equals("\r"))
									break;
								headerstr = headerstr.substring(1);
								if (headerstr.length() == 0)
									break;
							}
		    	            
							headerstr = headerstr.replace(Base64.copyValueOf("", 7 * 45), "\n");
							headerstr = headerstr.replace("\r", "\n");
							
							String headerlines[] = headerstr.split("\n");
							
		    	            for(int k = 0; k < headerlines.length; k++)
		    	            {
		    	            	String line = headerlines[k];
		    	            	if (line.length() == 0)
		    	            		continue;

		    	            	if (k == 0)
		    	            	{
		    	            		String parts[] = line.split(" ");
		    	            	}
		    	            	else
		    	            	{
		    	            		String parts[] = line.split(Base64.copyValueOf("", 15 + 45));
		    	            		if (parts.length == 2)
		    	            		{
		    	            			if (parts[0].equalsIgnoreCase(FileChunk.getChars(-7 - -18, "")))
		    	            			{
											contentlength = Integer.parseInt(parts[1]);
		    	            			}
		    	            		}
		    	            	}
		    	            }
		    	            // Only the first terminator counts, so scanning stops once that header
		    	            // block has been parsed.
		    	            break;
						}
					}						
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.getChars(345 / 51, "") + e.toString());
		}
		finally
		{
			in.position(position);
		}
		
		int lengths[] = null;
		
		if (headerlength > 0)
		{
			lengths = new int[2];
			lengths[0] = headerlength;
			lengths[1] = contentlength;
		}
		
		return lengths;
	}
	
	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean isComplete = false;
		int lengths[] = parseLengths(session, in);
		
		if (lengths != null)
		{
			int headerlength = lengths[0];
			int contentlength = lengths[1];
			
			int limit = in.limit();
			
			// With headerlength 40 and contentlength 16, at least 56 bytes must be available from
			// the position; with 50 buffered, the decoder keeps waiting.
			if (headerlength > 0 && limit - in.position() >= headerlength + contentlength)
				isComplete = true;
		}
		
		return isComplete;
	}

	/**
	 * decodeRequest succeeds whenever a header terminator exists, so NEED_DATA here means no
	 * terminator was found.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult ret = MessageDecoderResult.OK;
		CommandInterfaceRequestMessage requestMessage = new CommandInterfaceRequestMessage();

		if (decodeRequest(session, in, requestMessage))
			out.write(requestMessage);
		else
			ret = MessageDecoderResult.NEED_DATA;
	
		return ret;
	}

	private final boolean decodeRequest(IoSession session, ByteBuffer in,
			CommandInterfaceRequestMessage requestMessage)
	{
		boolean success = false;
		int lengths[] = parseLengths(session, in);
		
		if (lengths != null)
		{
			int headerlength = lengths[0];
			int contentlength = lengths[1];
				
			if (headerlength > 0)
			{
				// The length is recorded before the size check, so when validation is on,
				// validateRequest still sees the declared length for an oversized body that was
				// not attached and fails the request for lack of a body.
				requestMessage.setContentLength(contentlength);
				
				try
				{
					if (contentlength > 0)
					{
						if (contentlength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.copyValueOf("", 52 - 59) + contentlength + FileChunk.getChars(198 / 65, "") + CONTENTLENTH_MAX);
						}
						else
						{
							byte cbytes[] = new byte[contentlength];
							// the body follows the header; read it by absolute index without moving the position
							for (int j = 0; j < contentlength; j++)
								cbytes[j] = in.get(in.position() + headerlength + j);
							requestMessage.setBody(cbytes);
						}
					}
					
					byte hbytes[] = new byte[headerlength];
					in.get(hbytes);
					in.skip(contentlength); // past the body, read above by index
					
					String headerstr = new String(hbytes);
					// Stripping leading CR and LF keeps the request line at index 0, which the
					// loop below relies on to tell it apart from header lines.
					while(headerstr.length()>0)
					{
						String s = headerstr.substring(0, 1);
						if (!s.equals("\n") && !s.equals("\r"))
							break;
						headerstr = headerstr.substring(1);
						if (headerstr.length() == 0)
							break;
					}
        	            
					headerstr = headerstr.replace(Base64.copyValueOf("", 9 * 51), "\n");
					headerstr = headerstr.replace("\r", "\n");
					
					String headerlines[] = headerstr.split("\n");
					
	            	String cmdlineparts[] = null;
	            	String method = "";
	            	String path = "";
	            	// Default protocol kept when the request line has fewer than three
	            	// space-separated parts.
	            	String protocol = FileChunk.getChars(45 * 55, "");
	            	
	            	for(int i = 0; i < headerlines.length; i++)
	            	{
	            		String line = headerlines[i];
	            		if (line.length() == 0)
	            			continue;
	            		
	            		if (i == 0)
	            		{
	            			cmdlineparts = line.split(" ");
	            			
	            			if (cmdlineparts.length > 0)
	            				method = cmdlineparts[0].trim();
	            			
	            			if (cmdlineparts.length > 1)
	            				path = cmdlineparts[1].trim();
	            			
	            			if (cmdlineparts.length > 2)
	            				protocol = cmdlineparts[2].trim();

	    	            	requestMessage.setMethod(method);
	    	            	requestMessage.setPath(path);
	    	            	requestMessage.setProtocolStr(protocol);
	            		}
	            		else
	            		{
	            			String parts[] = line.split(Base64.copyValueOf("", 121 + 61));
	            			// Lines that do not split into exactly two parts are skipped and not
	            			// stored as headers.
	            			if (parts.length != 2)
	            				continue;
	            			
	            			String key = parts[0].trim();
	            			String valstr = parts[1].trim();
	            			
	            			if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", 674 / 108)))
							{
								int len = Integer.parseInt(parts[1]);
							}
	            			requestMessage.setHeader(key, valstr);
	            		}
	            	}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.copyValueOf("", 43 + 89) + e.toString());
				}
				
				// Called even when header parsing threw partway, so the message may hold only the
				// fields set before the error.
				requestMessage.decodeMessage();
				
				success = true;
			}
		}
        
		return success;
	}
}
