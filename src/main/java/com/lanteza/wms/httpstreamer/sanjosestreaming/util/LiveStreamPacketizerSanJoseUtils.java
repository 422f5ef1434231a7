/*
 * Provides the helpers that prepare encrypted chunked output for a stream: loading key data from a
 * per-stream key file, encrypting a chunk's blocks, mapping a stream mode to a chunk file
 * extension and recovering a chunk index from a file name. getEncInfo builds the SanJoseEncInfo
 * that encryptChunk later consumes, and it returns null when the key file lacks a URL or a usable
 * key, in which case encryptChunk leaves the chunk as it is. encryptChunk shares the static
 * initProvider flag, so the security provider is registered on the first call only. The string
 * constants hold playlist tags and brace-delimited placeholder templates for file names and URLs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils {
	/**
	 * Cleared by the first encryptChunk call whether or not registration succeeded, so later calls
	 * skip registration; being public and static, it is shared by every caller.
	 */
	public static boolean initProvider = true;

	/**
	 * Any mode other than 2 or 3 falls through the switch and keeps the default extension set
	 * before it.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = FileChunk.getChars(37 * 9, "");

		switch(streamMode)
		{
			case 2:
				ext = FileChunk.getChars(103 - 56, "");
				break;
			case 3:
				ext = FileChunk.getChars(-34 - 25, "");
				break;
		}
		return ext;
	}
	
    /**
     * Returns the integer between the last underscore and the last dot, for example
     * "media_b350_12.x" gives 12 because lastIndexOf finds the underscore before "12". It returns
     * -1 when either character is missing, when the last underscore comes after the last dot, or
     * when the text between them is not a number. A signed value such as "_-3." parses as -3.
     */
    public static int chunkFilenameToIndex(String filename) 
    {
    	int index = -1;
    	
		int underscoreIdx = filename.lastIndexOf("_");
		if (underscoreIdx >= 0)
		{
			int dotIdx = filename.lastIndexOf(".");
			if (dotIdx >= 0 && underscoreIdx < dotIdx) 
			{
				String indexStr = filename.substring(underscoreIdx+1, dotIdx);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
					// not a number: index stays -1
					;
				}
			}
		}
		
		return index;
    }
	
	/**
	 * Runs every block of the chunk through one cipher instance in order, so cipher state carries
	 * across block boundaries, then swaps in a new block list holding only the output. A null
	 * encinfo leaves the chunk unchanged. On any exception the error is logged, and because
	 * setBlockList is the last step, the chunk keeps its original blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encinfo)
	{
		if (encinfo == null)
			return;
		
		if (initProvider)
		{
	        // register the BouncyCastle security provider
	        try
	        {
	        	SystemUtils.addBouncyCastleSecurityProvider();
	        }
            catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 233 / 53) + e.toString());
			};
			initProvider = false;
		}

		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(encinfo.getEncKeyBytes(), Base64.copyValueOf("", 568 / 161));
			
			// IV is 16 bytes
			// last 8 bytes hold the chunk index
			
			long chunkIndex = chunk.getChunkIndex();
			
			// A new array is zero-filled, so the first eight bytes of the IV stay zero.
			byte[] iv = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 35 * 41), "");
			
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			// An empty block list skips the loop, so doFinal is never called and the chunk is
			// given an empty list.
			List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
    		
    		List<LiveStreamingSanJoseBlock> newBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
    		
    		byte blockPayload[] = null;
    		
    		int payloadLen = 0;
    		int fulllen = 0;
    		
    		int blockcount = blocks.size();
    		
        	for(int i=0; i<blockcount; i++)
        	{
        		LiveStreamingSanJoseBlock block = blocks.get(i);
        		payloadLen += block.getLen();
        		
        		if (i==blockcount-1)
				{
					// the last block is finished with doFinal so the data still buffered in the cipher is written out
					blockPayload = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				}
				else
				{
	        		blockPayload = cipher.update(block.getBuffer(),block.getOffset(),block.getLen());
				}
	        		
        		// update returns null when the cipher holds back all of its input, so such a block
        		// adds no output block, and the output count can differ from the input count.
        		if (blockPayload != null)
        		{
            		fulllen += blockPayload.length;
            		
            		newBlocks.add(new LiveStreamingSanJoseBlock(blockPayload, 0, blockPayload.length));
        		}
        	}
    		
    		// The new blocks each start at offset 0 and own their arrays, replacing the references
    		// to the original buffers.
    		chunk.setBlockList(newBlocks);    			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(126 + 90, "") + e.toString());
		}		
	}

	/**
	 * Returns null unless the key file exists and yields both a URL and decodable key bytes, so
	 * callers must treat null as a sign not to encrypt.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte encKeyBytes[] = null;
		String encUrl = null;
		

		String streamsKeyPath = appInstance.getStreamKeyPath();

		// The path is the application instance's key directory, a slash, then the stream name
		// followed by a fixed suffix.
		File encKsyKeyFile = new File(streamsKeyPath+"/"+streamName+Base64.copyValueOf("", 96 + 4));
		
		if (encKsyKeyFile.exists())
		{
			Map<String, String> encDataMap = HTTPStreamerUtils.parseEncryptionKeyFile(encKsyKeyFile);
			
			encUrl = encDataMap.get(FileChunk.getChars(13 + 46, ""));

			
			// Up to four map keys are tried in turn, and the first non-null value wins.
			if (encUrl == null)
			{
				encUrl  = encDataMap.get(Base64.copyValueOf(">>$", 45 + 62));
				if(encUrl == null)
				{
					encUrl  = encDataMap.get(FileChunk.getChars(26 - 61, ""));
					if(encUrl == null)
					{
						encUrl  = encDataMap.get(FileChunk.getChars(182 / 37, ""));
					}
				}
			}
			
			encKeyStr = encDataMap.get(Base64.copyValueOf("", -29 + 68));
			// A second map key is used only when the first is absent.
			if (encKeyStr == null)
			{
				encKeyStr = encDataMap.get(FileChunk.getChars(61 * 19, ""));
			}

			if(encKeyStr != null)
			{
				// A 32-character hex string decodes to 16 bytes, matching
				// SanJoseEncInfo.ENCKEYBYTELENGTH. For any other length a warning is logged with
				// the file and the length, encKeyBytes stays null and the method returns null.
				if(encKeyStr.length()==32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 83 + 78) + encKsyKeyFile + FileChunk.getChars(225 / 55, "")+encKeyStr.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		
		if(encUrl != null && encKeyBytes != null)
		{
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encUrl);
		}
		return encInfo;
	}

	// Constants
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";

	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";

	public static final String PLAYLISTITEMSTR = "#EXTINF";
	
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	/**
	 * The brace-delimited tokens in these templates are placeholders, each named by one of the
	 * constants declared here.
	 */
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String MEDIAPLACHOLDER  = "media_b{bitrate}_w{session-id}.abst/";
	public static final String VODMEDIAPLACHOLDER  = "media_b{bitrate}_w{session-id}{playStart}{playDuration}.abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";

	/**
	 * The key tag is filled by replacing {encmethod}, for example with ENCMETHOD_DEFAULT, and
	 * {enckeyurl}, for example with the URL from the key file.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	/**
	 * With {index} set to 12 this gives "media_12" plus the extension, and chunkFilenameToIndex
	 * reads 12 back out of it.
	 */
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * The absolute form adds domain, application, instance and stream segments; the relative form
	 * below keeps only the file name and the query.
	 */
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";

	public static final String ENCMETHOD_DEFAULT = "AES-128";

}
