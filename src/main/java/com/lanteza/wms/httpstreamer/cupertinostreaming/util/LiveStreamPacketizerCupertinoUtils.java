/*
 * Shared helpers for encrypted HLS output: playlist tag and URL-pattern constants, mapping from
 * stream mode to chunk file extension and from chunk filename to index, and conversion of codec
 * details into playlist attribute strings. getEncInfo reads a per-stream key file from the
 * application instance's key folder. When that file gives both a key URL and a 32-hex-digit key,
 * it builds a CupertinoEncInfo. encryptChunk then uses such an object to replace a chunk's block
 * list with its encrypted form. The static initProvider flag is shared state, so registering the
 * security provider is attempted on the first encryption that has a key and skipped afterwards.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Set to false after the first attempt to register the provider, whether or not that attempt
	 * succeeded, so later chunks skip the step.
	 */
	public static boolean initProvider = true;
	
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

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYSTARTVALUE = "{playStartValue}";
    public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String PLAYDURATIONVALUE = "{playDurationValue}";
    public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * A template for the key tag, with {encmethod} and {enckeyurl} to be replaced, for example by
	 * ENCMETHOD_DEFAULT and the key URL from CupertinoEncInfo.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * A suffix for a stream-info line; a width of 1280 and a height of 720 turn it into
	 * ,RESOLUTION=1280x720.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

	
	/**
	 * This is the filename pattern for chunks contained in the HLS stream.	  
	 */
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * The URLPATTERN string shows the URL pattern for playlist or chunk requests.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	/**
	 * This is a relative url pattern made of the filename and the {query} placeholder. 
	 */
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	/**
	 * This is the default value of the encryption method written to the playlist key tag.
	 */
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	
	/**
	 * Modes 2 and 3 each get their own extension, and every other mode keeps the default assigned
	 * first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExt = FileChunk.getChars(1217 / 180, "");
		
		switch (streamMode)
		{
			case 2:
				fileExt = FileChunk.getChars(21 - -17, "");
				break;
			case 3:
				fileExt = FileChunk.getChars(385 / 117, "");
				break;
		}
    	
		return fileExt;
	}
	
	/**
	 * Parses the text between the last underscore and the last dot, so media_42.ts gives 42.
	 * Returns -1 when there is no underscore, when no dot follows it, or when that text is not an
	 * integer, as in media_abc.ts or media_.ts.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		int filenamePos = filename.lastIndexOf("_");
		int extPos = -1;
		if (filenamePos >= 0)
		{
			extPos = filename.lastIndexOf(".");	
			if (extPos >= 0 && filenamePos < extPos)
			{
				filenamePos++;   						// move past _
				String numStr = filename.substring(filenamePos, extPos);
				try
				{
					chunkIndex = Integer.parseInt(numStr);
				}
				catch (Exception ex)
				{
				}
			}
		}
		return chunkIndex;
	}
	
	/**
	 * Encrypts the chunk's blocks with the key bytes in encKeyBytes and swaps in the encrypted
	 * list. A null encKeyBytes leaves the chunk untouched. On any failure the error is logged and
	 * the original block list stays, because setBlockList runs only after every block has gone
	 * through.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encKeyBytes)
	{
		if (encKeyBytes != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception ex)
				{
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(59 - 48, "")+ex.toString());
				}
				initProvider = false;
			}

			try
			{
			    SecretKeySpec encKeySpec = new SecretKeySpec(encKeyBytes.getEncKeyBytes(),Base64.copyValueOf("",1490 / 218));

                long chunkIndex = chunk.getChunkIndex();
                // the IV holds the chunk index in its last 8 bytes
                byte ivBuf[] = new byte[16];
			    // The IV depends only on the chunk index, so the same key and index always yield
			    // the same IV, and each chunk index has its own.
			    BufferUtils.longToByteArray(chunkIndex, ivBuf, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(ivBuf);
	            Cipher cipher = Cipher.getInstance(FileChunk.getChars(87 + 28, ""),"");
	            cipher.init(Cipher.ENCRYPT_MODE, encKeySpec, ivSpec);
				          
				// A single cipher runs over all blocks in order, so the chunk is encrypted as one
				// continuous stream across block boundaries.
				List<LiveStreamingCupertinoBlock> encryptedBlockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encryptedBlockListResults = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int destSize = 0;
				int len = 0;
				int blockCount = encryptedBlockList.size();
				for(int i=0;i<blockCount;i++)
				{
					LiveStreamingCupertinoBlock currentBlock = encryptedBlockList.get(i);
					len += currentBlock.getLen();
					byte out[] = null;
					// Only the last block calls doFinal, which flushes buffered input and adds any
					// padding. An update call may return fewer bytes than it was given, or null
					// while the cipher is still buffering, which is why null results are skipped.
					if (i == (blockCount-1))
						out = cipher.doFinal(currentBlock.getBuffer(), currentBlock.getOffset(), currentBlock.getLen()); 
					else
						out = cipher.update(currentBlock.getBuffer(), currentBlock.getOffset(), currentBlock.getLen());
					if (out != null)
					{
						destSize += out.length;
						encryptedBlockListResults.add(new LiveStreamingCupertinoBlock(out, 0, out.length));
					}
					out = null;
				}
				
				// The new list holds only the cipher outputs, so its block count and sizes need
				// not match the original blocks.
				chunk.setBlockList(encryptedBlockListResults);
			}
			catch (Exception ex)
			{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",53 - -33)+ex.toString());
			}
		}
	}

	/**
	 * Builds the key file path from the instance's key path and the stream name plus a fixed
	 * suffix. Returns null unless the file lies inside the key folder, exists, and yields both a
	 * URL and a correctly sized key.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyUrl = null;
		String keysFilePath = appInstance.getStreamKeyPath();
        File keyFile = new File(keysFilePath+"/"+streamName+FileChunk.getChars(22 + 94, ""));
        // The canonical-path check rejects a stream name whose path resolves outside the key
        // folder, such as one containing ../.
        if (isInsideFolder(new File(keysFilePath+"/"), keyFile) && keyFile.exists())
        {
        	Map<String, String> keyFileEntries = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

        	// Several entry names are tried in turn, and the first one present supplies the URL.
        	encKeyUrl = keyFileEntries.get(FileChunk.getChars(-40 - -47, ""));
        	if (encKeyUrl == null)
        	{
        		encKeyUrl = keyFileEntries.get(Base64.copyValueOf("",-1 - -20));
        		if (encKeyUrl == null)
        		{
        			encKeyUrl = keyFileEntries.get(Base64.copyValueOf("",-2 + 68));
        			if (encKeyUrl == null)
        			{
        				encKeyUrl = keyFileEntries.get(FileChunk.getChars(13 * 11, ""));
        			}
        		}
        	}
        	
        	// Two entry names are tried in turn for the key text.
        	encKeyStr = keyFileEntries.get(Base64.copyValueOf("",13 * 63));
        	if (encKeyStr == null)
        	{
        		encKeyStr = keyFileEntries.get(FileChunk.getChars(400 / 65, ""));
        	}
    		if (encKeyStr != null)
        	{
        		// A 128-bit key written in hex takes 32 characters. Any other length is logged as
        		// a warning and leaves encKeyBytes null, so no encryption info is returned.
        		if (encKeyStr.length() == (128/4))
        			encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
        		else
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("",7 - 60)+keyFile+FileChunk.getChars(41 - 22, "")+encKeyStr.length());
        	}
        }
        
        CupertinoEncInfo encInfo = null;
        
        if (encKeyUrl != null && encKeyBytes != null)
        {
        	encInfo = new CupertinoEncInfo(encKeyStr, encKeyBytes, encKeyUrl);
        }

        return encInfo;
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
	 * appended so that a folder /keys does not match a sibling file under /keys2. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	/**
	 * Rounds to the nearest second with a floor of one: 2499 ms gives 2, 2500 ms gives 3, and 0 or
	 * 400 ms give 1.
	 */
	public static int millisToSecondsDuration(long durationms)
	{
		int duration = (int)Math.round((double)durationms / 1000.00);
		if (duration <= 0)
			duration = 1;
		return duration;
	}
	
	/**
	 * Returns null when videoInfo is null or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoInfo)
	{
		String resoultionStr = null;
		
		if (videoInfo != null)
		{
			int width = videoInfo.getDisplayWidth();
			int height = videoInfo.getDisplayHeight();
			if (width > 0 && height > 0)
			{
				resoultionStr = width+""+height;
			}
		}
		
		return resoultionStr;
	}
	
	/**
	 * Codec ids 2 and 10 each produce a prefix followed by the audio object type. For id 10, a
	 * non-positive object type yields null, and every other id yields null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo)
	{
		String codecsStr = null;
		if (audioInfo != null)
		{
			switch(audioInfo.getCodecId())
			{
				case 2:
				{
					codecsStr = Base64.copyValueOf("",18 - -51)+audioInfo.getAudioObjectType();
					break;
				}
				case 10:
				{
					if (audioInfo.getAudioObjectType() > 0)
						codecsStr = FileChunk.getChars(52 - -63, "")+audioInfo.getAudioObjectType();
					break;
				}
				default:
					break;
			}
		}
		return codecsStr;
	}


	/**
	 * Delegates with simple set to false, giving the form that includes profile and level.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo)
	{
		return codecInfoVideoToCodecsStr(videoInfo, false);
	}
	
	
	/**
	 * Only codec id 7 produces a value. With simple set, a fixed string is returned. Otherwise the
	 * result is a prefix plus profile.level, so profile 100 and level 31 append 100.31, and the
	 * result is null if either value is not positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, boolean simple)
	{
		String codecsStr = null;
		if (videoInfo != null)
		{
			switch(videoInfo.getCodecId())
			{
				case 7:
				{
					if (simple)
					{
						codecsStr = Base64.copyValueOf("",89 - 15);
					}
					else
					{
						int videoLevel = videoInfo.getVideoLevel();
						int videoProfile = videoInfo.getVideoProfile();
						
						if (videoLevel > 0 && videoProfile > 0)
							codecsStr = FileChunk.getChars(83 + 122, "")+videoProfile+"."+videoLevel;
					}
					break;
				}
				default:
					break;
			}
		}
		return codecsStr;
	}
}
