/*
 * Prepares native code when the class is initialized and declares the JNI entry points into it.
 * The static block reads a list file from the bootstrap's native library directory, passes each
 * entry that survives its line filter to System.load, and then calls nativeInitialize on a
 * temporary instance. Apart from nativeInitialize and createInstance, each native method takes a
 * long handle as its first argument. Objects passed in, such as TranscoderLongByReference, video
 * frames and packet lists, give native code places to write results.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;
	
	/**
	 * Decode result values are distinct powers of two, so several can be combined in one long and
	 * tested separately with a bitwise AND; for example FRAMEREADY | FRAMEVALID is 2 | 4 = 6, and
	 * 6 & 4 is nonzero.
	 */
	public static final long DECODERESULT_FRAMEDONE = 1;
	public static final long DECODERESULT_FRAMEREADY = 2;
	public static final long DECODERESULT_FRAMEVALID = 4;
	public static final long DECODERESULT_FRAMESKIP = 8;
	public static final long DECODERESULT_FRAMEERROR = 16;
	public static final long DECODERESULT_SEQHEADER = 32;
	public static final long DECODERESULT_ERROR = 64;
		
	/**
	 * Profile codes 0 to 26 are consecutive and LAST_H264_TYPE at 27 ends that run, while
	 * HD_DVD_BD_MV stands apart at 64, so a range check against LAST_H264_TYPE does not cover it.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;
	
	/**
	 * The body of the static block runs only while this is true, and the flag is cleared before
	 * any work is done, so a second pass through the block would find it false.
	 */
	private static boolean loaded=true;
	private static Object lock = new Object();
	
	static {
		// Library loading and native initialization happen under a private static lock, so they
		// run as one step.
		synchronized(lock)
		{
			if(loaded)
			{
				loaded = false;
				String libPath = Bootstrap.getNativeLibPath();
				BufferedReader reader = null;
				try
				{
					// The list file's path is the native library directory with a fixed suffix
					// appended.
					File libPathFile = new File(libPath+FileChunk.getChars(14 - 39, ""));
					// A missing list file only logs a warning; nothing is loaded, yet
					// nativeInitialize still runs below.
					if (!libPathFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.copyValueOf("", 107 - 28)+libPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.copyValueOf("", 476 / 145)+libPath+Base64.copyValueOf("", 38 + 80));
							
						reader = new BufferedReader(new FileReader(libPathFile));
						String line;
						// Each line is trimmed. Entries that pass the skip test are either used as
						// they stand or joined onto libPath, depending on the prefix test below.
						while((line = reader.readLine()) != null)
						{
							String libName = line.trim();
							if (libName.startsWith("") || libName.length() == 0) continue;
							String libFile;
							if (libName.startsWith("")) {
								libFile = libName;
							}
							else {
								libFile = libPath+""+libName;
							}
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.copyValueOf("", 1101 / 228)+libFile);
							try
							{
								// System.load needs an absolute file path, which is why relative
								// entries are joined onto libPath first. A failure here is caught
								// for that entry alone, logged as a warning naming libPath and the
								// entry, and the loop moves on to the next line.
								System.load(libFile);
							}
							catch (Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.getChars(45 * 15, "")+libPath+""+libName);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any other failure while reading the list, such as an I/O error, ends the
					// loop and is logged as an error with libPath; initialization still continues.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(120 + 36, "")+libPath);
				}
				
				// The reader is closed in its own try after the main block, so a close failure is
				// logged as an error and does not stop nativeInitialize from running. The reader
				// is still null when the list file was missing.
				try
				{
					if (reader != null) 
					{
						reader.close();
					}
					reader = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(-59 - -11, "")+e.toString());
				}
				
				// nativeInitialize is called on a temporary instance. If no loaded library
				// provides it, the call throws UnsatisfiedLinkError, which escapes the static
				// block and leaves the class unusable.
				TranscoderSessionNative transcoderNative = new TranscoderSessionNative();
				transcoderNative.nativeInitialize();
			}
		}
	}
	
    /**
     * Native methods return a long, and callers get results either from that value or through the
     * objects they pass in.
     */
    public native long nativeInitialize();
    public native long createInstance();
    public native long destroyInstance(long handle);
    /**
     * getLicenseChallenge receives a TranscoderLongByReference that native code can write a size
     * into, while setLicenseResponse is given only a size.
     */
    public native long getLicenseChallenge(long handle, TranscoderLongByReference challengeSize);
    public native long setLicenseResponse(long handle, long responseSize);

	/**
	 * All arguments are longs, so a call picks a videoDecoderCreate overload purely by how many it
	 * passes: count, width and height, or type and implType.
	 */
	public native long videoDecoderCreate(long handle, long count, long width, long height);
	public native long videoDecoderCreate(long handle, long type, long implType);
	public native long videoDecoderBuffersCreate(long handle, long decoderType);
	/**
	 * Video frames, parameter value arrays and crop or rectangle arrays are passed as Java
	 * objects, so native code can read them and write into them through JNI.
	 */
	public native long videoDecoderBufferGetVideoFrame(long handle, long bufferSetId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long handle, long bufferSetId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long handle, long gpuId);
	public native long videoDecoderSetParameterValues(long handle, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long handle, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long handle);
	public native long videoDecoderDecodeCodecConfig(long handle, byte[] codecData, long offSet, long dataSize);
	
	public native long videoDecoderAddFrame(long handle, byte[] frameData, long offSet, long dataSize, long timeStamp, long isKeyFrame);
	/**
	 * decodeResult is a TranscoderLongByReference, which lets native code hand back a long
	 * alongside the method's own return value.
	 */
	public native long videoDecoderDecode(long handle, long bufferSetId, TranscoderLongByReference decodeResult);
	public native long videoDecoderTransferFrame(long handle, long podIndex, long serverBufferSetId);
	
	public native long videoEncoderBufferSetsCreate(long handle, long count);
	public native long videoEncoderBufferAdd(long handle, long count, long width, long height, long bytesPerPixel, TranscoderLongByReference bufferSetId);
	/**
	 * videoEncoderBufferAdd also has two overloads told apart by argument count. One takes count,
	 * width, height and bytesPerPixel, and the other takes width, height and a fourCC value.
	 */
	public native long videoEncoderBufferAdd(long handle, long width, long height, long fourCCValue, TranscoderLongByReference bufferSetId);
	public native long videoEncoderBufferGetVideoFrame(long handle, long bufferSetId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long handle, long bufferSetId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetCrop(long handle, long bufferSetId, long crop[]);
	public native long videoEncoderBufferSetSourceRect(long handle, long bufferSetId, long sourceRect[]);
	
	public native long videoEncoderAdd(long handle, long count, long encImplentation, TranscoderLongByReference encoderId);
	public native long videoEncoderSetDefaults(long handle, long encoderId, long outputFrameWidth, long outputFrameHeight);
	public native long videoEncoderSetBitrate(long handle, long encoderId, long bitRate);
	public native long videoEncoderSetFrameSize(long handle, long encoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long handle, long encoderId, long numberOfSeconds);
	public native long videoEncoderSetFrameRate(long handle, long encoderId, double frameRate);
	public native long videoEncoderSetGPUID(long handle, long encoderId, long gpuId);
	public native long videoEncoderGetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long handle, long encoderId, TranscoderNativeParameterValue[] parameterValues);

			
	public native long videoEncoderInitialize(long handle, long outputStream);
	
	public native long videoEncoderAddFrame(long handle, long outputStream, long bufferSetId, long timeCode, long forceKeyFrame);
	/**
	 * The caller creates lists such as encodedFrames and passes them in. Native code can append to
	 * them, and the caller reads them after the call.
	 */
	public native long videoEncoderGetEncodedFrames(long handle, long outputStream, List<TranscoderPacket> encodedFrames);

	// Audio
	
    public native long audioDecoderCreate(long handle, long count, long sampleRate, long channels);
    /**
     * audioDecoderCreate mirrors videoDecoderCreate: the overload is chosen by argument count,
     * with count, sampleRate and channels in one and type and implType in the other.
     */
    public native long audioDecoderCreate(long handle, long type, long implType);
      
	public native long audioDecoderSetParameterValues(long handle, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long handle, TranscoderNativeParameterValue[] parameterValues);
    
	public native long audioDecoderInitialize(long handle);
    public native long audioDecoderDecodeCodecConfig(long handle, byte[] decoderConfig, long dataOffSet, long dataSize);
    public native long audioDecoderIsFirstFrameDecoded(long handle);
    public native long audioDecoderDecodeFirstFrame(long handle, byte[] encodedFrameData, long offSet, long dataSize);
    public native long audioDecoderDecodeFrame(long handle, byte[] encodedFrameData, long offSet, long dataSize, long timeStamp, long isKeyFrame);
	public native long audioDecoderResetDecodedFrameState(long handle);

    public native long audioDecoderGetSampleRate(long handle, TranscoderLongByReference sampleRate);
    public native long audioDecoderGetChannels(long handle, TranscoderLongByReference channels);
    
    public native long audioDecoderBuffersCreate(long handle, long count);
    

    public native long audioDecoderBuffersAllocate(long handle, long bufferSetId, long bufferSize, long count);

    // Audio Encoder
    
    public native long audioEncoderAdd(long handle, long count, long valid, TranscoderLongByReference id);
    public native long audioEncoderSetSampleRate(long handle, long outputId, long sampleRate);
    public native long audioEncoderSetChannels(long handle, long outputId, long channels);
    public native long audioEncoderSetQuality(long handle, long outputId, double quality);
    public native long audioEncoderSetBitrate(long handle, long outputId, long bitRate);
    public native long audioEncoderSetParameterValues(long handle, long outputId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long handle, long outputId, TranscoderNativeParameterValue[] parameterValues);
    public native long audioEncoderInitialize(long handle, long outputId);
    public native long audioEncoderGetHeaders(long handle, long outputId, List<TranscoderPacket> encodedStreamHeaders);

    public native long audioEncoderAddSampleBuffer(long handle, long outputId, long bufferSetId, List<TranscoderPacket> encodedSampleBufferList);
    /**
     * The caller passes a list for native code to fill with TranscoderLogStatement entries for the
     * given handle.
     */
    public native long getLogStatements(long handle, List<TranscoderLogStatement> statements);
}
