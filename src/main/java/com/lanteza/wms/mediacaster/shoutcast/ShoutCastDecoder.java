/*
 * Turns a byte stream into audio frames and metadata for an IShoutCastFrameReceiver. addData first
 * collects an HTTP-like header block ended by a blank line, parses it into a map, picks MP3 or AAC
 * from the content type and reads the metadata interval chunkSize. Audio bytes are then appended
 * to a growing buffer, synced once enough have arrived, and cut into frames that go to the
 * receiver, with consumed bytes shifted out after each call. When chunkSize is positive, every
 * chunkSize audio bytes are followed by a length-prefixed block that parseMetaData turns into
 * name/value pairs. A failed sync makes addData schedule a ForceReset on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Bytes that must be buffered before the first sync attempt in processMp3 or processAac, so
	 * the start search sees a sizeable sample.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	/**
	 * Upper bound in the MP3 safety test; a decoded frame size above it counts as a sync failure.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * Set when a header or metadata block is complete; while it is true addData routes bytes to
	 * audio. After the header it stays true until chunkSize audio bytes pass, and with chunkSize 0
	 * it never clears, so every later byte is audio.
	 */
	private boolean blockReady = false;				
	/**
	 * Header bytes seen so far without a terminator, carried over to the next addData call.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
	/**
	 * audioBuffer holds bufferedLength valid bytes and readPosition indexes the next unconsumed
	 * one; each process call ends by shifting the unread tail to index 0 and zeroing readPosition.
	 */
	private byte[] audioBuffer = null;				// used by mp3 and aac
	private long bufferedLength = 0;				// used by mp3 and aac
	private long readPosition = 0;					// used by mp3 and aac
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Four-byte sliding window that processMp3 tests for an MP3 sync header.
	 */
	private byte[] syncBuffer = new byte[4];
	private Object lock = new Object();
	/**
	 * True until the start of audio has been located; set again when frame decoding fails, so the
	 * next call waits for SYNCBLOCKSIZE bytes and searches again.
	 */
	private boolean awaitingFirstChunk = true;
	/**
	 * Single map reused by parseHeaders, which clears it each time; processMp3 reads the bitrate
	 * entry from it later.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks; 0 means the stream has no metadata blocks.
	 * chunkPosition counts audio bytes already passed in the current interval.
	 */
	private int chunkSize = 0;
	private int chunkPosition = 0;
	private boolean readingHeader = true;
	private int format = 1;	// default to mp3
	
	private boolean firstAacFrame = true;
	
	/**
	 * -1 means no warning has been reported yet.
	 */
	private long lastWarningTime = -1;
	/**
	 * Counts MP3 and AAC sync failures; once it exceeds 5, each further failure makes the process
	 * method return false, which forces a reset.
	 */
	private int errorCount = 0;
	
	/**
	 * -1 means the length byte of the next metadata block has not been read yet.
	 */
	private int aacBlockSize = -1;
	private byte[] aacBlockBuffer = null;
	private int aacBlockPosition = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Rate limiter for log output: true on the first call, then only when more than 5000 ms have
	 * passed since the last true result. With the last at 1000, a call at 5500 returns false and
	 * one at 6001 returns true.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean warn = false;
		if (lastWarningTime == -1)
		{
			warn = true;
			lastWarningTime = now;
		}
		else if ((now - lastWarningTime) > 5000L)
		{
			warn = true;
			lastWarningTime = now;
		}
		return warn;
	}
	
	/**
	 * Runs under lock so it cannot interleave with an addData call that is mid-frame.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockReady = false;
			headerBlock = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			format = 1;
			firstAacFrame = true;
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Loops until all length bytes are consumed. Each pass first feeds bytes to the header or
	 * metadata reader if no block is ready, then sends at most the rest of the current interval to
	 * the audio decoder. Example: chunkSize 8192, chunkPosition 8000 and 500 input bytes send 192
	 * bytes to audio and clear blockReady, and the next pass reads the metadata block from the
	 * other 308. The forced reset is scheduled after the lock is released.
	 */
	public void addData(byte[] buffer, int start, int length)
	{
		boolean forceReset = false;
		synchronized(lock)
		{
			try
			{
				int localOffset = 0;
				do
				{
					if (!blockReady)
					{
						if (readingHeader)
						{
							// The return value counts only bytes from this input, not carried-over
							// pending header bytes, so localOffset stays an index into buffer.
							localOffset += readHeaderBlock(buffer, start+localOffset, length - localOffset);
							if (blockReady)
							{
								processHeaders(headerBlock);
								readingHeader = false;
								// Also zeroes chunkPosition, so the metadata interval is counted
								// from the first audio byte after the header.
								resetHeaderBlock();
							}	
						}
						else
						{
							localOffset += readAacBlock(buffer, start+localOffset, length - localOffset);
							if (blockReady)
							{
								parseMetaData(headerBlock);
								resetAacBlock();
							}
						}
					}					
					
					// Skipped when the header or metadata reader consumed the rest of the input.
					if (localOffset < length)
					{
						if (chunkSize > 0)
						{
							int tmpLength = length - localOffset;
							// Clamp so the audio slice ends exactly at the metadata block
							// boundary.
							if (tmpLength >= (chunkSize - chunkPosition))
								tmpLength = (chunkSize - chunkPosition);
							if (tmpLength > 0)
							{
								switch(format)
								{
								case SOUNDFORMAT_MP3:	
									if (!processMp3(buffer, start+localOffset, tmpLength))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:	
									if (!processAac(buffer, start+localOffset, tmpLength))
										forceReset = true;
									break;
								}
								
								localOffset += tmpLength;
								chunkPosition += tmpLength;
							}
							
							// Interval done: the next pass of the loop reads a metadata block.
							if (chunkPosition == chunkSize)
							{
								blockReady = false;
								chunkPosition = 0;
							}
						}
						else
						{
							switch(format)
							{
							case SOUNDFORMAT_MP3:	
								if (!processMp3(buffer, start+localOffset, length - localOffset))
									forceReset = true;
								break;
							case SOUNDFORMAT_AAC:	
								if (!processAac(buffer, start+localOffset, length - localOffset))
									forceReset = true;
								break;
							}
							localOffset += length - localOffset; // consumed all
						}
					}
				}while(localOffset != length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", -58 - 45) + e.toString());
				e.printStackTrace();
			}
		}
		if (forceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 976 / 207)+receiver.getStream().getName()+Base64.copyValueOf("", 19 * 45));
			// The reset runs on a pool thread rather than inside this call.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetAacBlock()
	{
		aacBlockSize = -1;
		aacBlockBuffer = null;
		aacBlockPosition = 0;
	}
	
	/**
	 * Reads a metadata block that may span several calls. The first byte times 16 gives its
	 * length, so 0x02 means 32 bytes; a zero byte yields an empty block that is ready at once and
	 * that parseMetaData ignores. The return value includes the length byte.
	 */
	private final int readAacBlock(byte[] buffer, int start, int length)
	{
		int readLength = 0;
		if (aacBlockSize == -1)
		{
			aacBlockSize = buffer[start] & 0xff;
			aacBlockSize <<= 4;
			aacBlockBuffer = new byte[aacBlockSize];
			aacBlockPosition = 0;
			readLength++;
			start++;
			length--;
		}
		
		if (length > aacBlockSize - aacBlockPosition)
			length = aacBlockSize - aacBlockPosition;
		
		if (length > 0)
		{
			System.arraycopy(buffer, start, aacBlockBuffer, aacBlockPosition, length);
			aacBlockPosition += length;
			readLength += length;
		}
		
		if (aacBlockPosition == aacBlockSize)
		{
			blockReady = true;
		}
		
		return readLength;
	}
	
	/**
	 * Works on aacBlockBuffer, not its parameter. Decodes the block with the receiver's character
	 * encoding, splits it into items, cuts each at its first delimiter into name and value, and
	 * strips one pair of surrounding single quotes, so 'abc' becomes abc. onMetaData is called
	 * only if at least one pair was found.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (aacBlockBuffer != null && aacBlockBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String metaString = new String(aacBlockBuffer, receiver.getCharacterEncoding());
				
				String[] metaDataItems = metaString.split(FileChunk.getChars(-66 - -24, ""));
				for(int i=0; i<metaDataItems.length; i++)
				{
					String item = metaDataItems[i].trim();
					if (item.length() > 0)
					{
						int delim = item.indexOf("");
						if (delim > 0)
						{
							String n = item.substring(0, delim);
							String v = item.substring(delim+1);
							// The length check keeps a lone quote from producing an inverted
							// substring range.
							if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'')
								v = v.substring(1, v.length() - 1);
							metaData.put(n, v);
						}							
					}
				}
				
				if (metaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(785 / 229, "")+e.toString());
			}
		}
	}
	
	private final void resetHeaderBlock()
	{
		headerBlock = null;
		chunkPosition = 0;
	}
	
	/**
	 * Prepends pending bytes to the input and scans for a four-byte terminator: CRLFCRLF, four LFs
	 * or four CRs. The result is the number of input bytes used up to and including the
	 * terminator: with 10 pending and 20 new bytes and the terminator at 14, the header is 14
	 * bytes and 14 + 4 - 10 = 8 is returned, leaving 12 bytes for audio.
	 */
	private final int readHeaderBlock(byte[] buffer, int start, int length)
	{
		byte[] newBuffer = null;
		int pendingLength = 0;
		if (pendingHeader != null)
		{
			pendingLength = pendingHeader.length;
			newBuffer = new byte[pendingHeader.length + length];
			System.arraycopy(pendingHeader, 0, newBuffer, 0, pendingHeader.length);
			System.arraycopy(buffer, start, newBuffer, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			newBuffer = new byte[length];
			System.arraycopy(buffer, start, newBuffer, 0, length);
		}
		
		int idx = 0;
		// The bound keeps idx+3 inside the array.
		while(idx <= newBuffer.length - 4)
		{
			if ((newBuffer[idx] == '\r' && newBuffer[idx+1] == '\n' && newBuffer[idx+2] == '\r' && newBuffer[idx+3] == '\n') ||
				(newBuffer[idx] == '\n' && newBuffer[idx+1] == '\n' && newBuffer[idx+2] == '\n' && newBuffer[idx+3] == '\n') ||
				(newBuffer[idx] == '\r' && newBuffer[idx+1] == '\r' && newBuffer[idx+2] == '\r' && newBuffer[idx+3] == '\r'))
			{
				blockReady = true;
				break;
			}
			idx++;
		}

		if (!blockReady)
		{
			pendingHeader = newBuffer;
			// For a combined buffer of at least four bytes the scan stops at length-3, so this
			// step makes the return equal the whole input length.
			idx--;
		}
		else
		{
			pendingHeader = null;
			// The stored header excludes the terminator.
			headerBlock = new byte[idx];
			System.arraycopy(newBuffer, 0, headerBlock, 0, idx);
		}
		return idx + 4 - pendingLength;
	}
	
	/**
	 * Format is reset to MP3 and becomes AAC only when the content type starts with the AAC
	 * prefix. An absent or unparsable interval value leaves chunkSize at 0, so no metadata blocks
	 * are read. The status code and label decide whether the stream is redirected through
	 * receiver.doRedirect, the headers are passed to onHeaderData, or a warning is logged.
	 */
	private final void processHeaders(byte[] headerBlock)
	{
		Map<String, String> headers = parseHeaders(headerBlock);
		String statusCode = headers.get(FileChunk.getChars(56 + 110, ""));
		String statusLabel = headers.get(Base64.copyValueOf("", 723 / 138));
		String contentType = this.headers.get(Base64.copyValueOf("", 63 + 5));
		format = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(FileChunk.getChars(841 / 152, "")))
			format = SOUNDFORMAT_AAC;
		
		chunkSize = 0;
		
		String chunkSizeString = headers.get(FileChunk.getChars(53 + 82, ""));
		if (chunkSizeString != null)
		{
			try
			{
				chunkSize = Integer.parseInt(chunkSizeString);
			}
			catch (Exception e)
			{
			}
		}

		if (statusCode != null && statusLabel != null)
		{
			if (statusCode.toLowerCase().startsWith(FileChunk.getChars(10, "")))
			{
				if (statusLabel.equals(FileChunk.getChars(35 * 11, "")))
				{
					String location = headers.get(Base64.copyValueOf("", 37 + 68));
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(807 / 198, "")+receiver.getStream().getName()+Base64.copyValueOf("", 55 * 57)+location);
						receiver.doRedirect(location);
					}
				}
				else if (statusLabel.equals(FileChunk.getChars(-60 - -5, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(55 * 41, "")+receiver.getStream().getName()+Base64.copyValueOf("", 51 + 65));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(61 * 51, "")+receiver.getStream().getName()+FileChunk.getChars(49 - 43, "")+statusLabel);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(34 - 47, "")+receiver.getStream().getName()+Base64.copyValueOf("", 812 / 189)+headers.get(Base64.copyValueOf("", 82 + 74)));
				if (statusLabel.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}
	
	private final Map<String, String> parseHeaders(byte[] headerBlock)
	{
		headers.clear();
		String[] split = null;
		try
		{
			split = (new String(headerBlock, receiver.getCharacterEncoding())).replace(FileChunk.getChars(40 + 33, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 106 - 19)+ e.toString());
		}
		
		if (split != null)
		{
			for(int i=0; i<split.length; i++)
			{
				if (split[i].length() == 0)	// blank line
					continue;
				if (i == 0)
				{
					try
					{
						String[] split2 = split[i].split(" ");
						headers.put(FileChunk.getChars(5 * 31, ""), split[i]);
						headers.put(FileChunk.getChars(55 - 1, ""), split2[0]);
						headers.put(Base64.copyValueOf("", 9 * 29), split2[1]);
						headers.put(FileChunk.getChars(21 * 19, ""), split2[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 61 * 53)+e.toString());
					}
				}
				else
				{
					try
					{
						String[] split2 = split[i].split(FileChunk.getChars(-59 - -60, ""));
						if (split2.length != 2)
							split2 = split[i].split("");
						if (split2.length != 2)
							continue;
						headers.put(split2[0].toLowerCase(), split2[1]);
					}
					catch(Exception e2)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(37 - 28, "")+e2.toString());
					}
				}
			}
		}

		return headers;
	}
	

	/**
	 * No bounds check here; callers must first make sure enough bytes are available.
	 */
	private final void readAudio(byte[] dst, int offset, int length)
	{
		System.arraycopy(audioBuffer, (int)readPosition, dst, offset, length);
		readPosition += length;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long r)
	{
		readPosition = r;
	}

	private final long getAvailableBytes()
	{
		return bufferedLength - readPosition;
	}
	
	/**
	 * Channels are 1 for mode 3 and 2 otherwise. tcRateInfo starts at 0x22 plus channels-1 and
	 * gains rate bits: 44100 Hz stereo gives 0x23|0x0c = 0x2f, 16000 Hz mono gives 0x2a, and 8000
	 * Hz adds none. codecConfig holds the sync header big-endian. The frame is the frameSize bytes
	 * that follow the four header bytes already read.
	 */
	private final void emitMp3Frame(MP3HeaderData frameHeader, int syncHeader, int frameSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(frameHeader);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(frameHeader);

		int numChannels = 0;
		switch (frameHeader.h_mode)
		{
			case 3:		// single channel
				numChannels = 1;
				break;
			case 1:
				numChannels = 2;
				break;
			case 2:
				numChannels = 2;
				break;
			case 0:
				numChannels = 2;
				break;
		}
		
		byte[] codecConfig = new byte[4];
		byte[] tcRateInfo = new byte[1];
		tcRateInfo[0] = 0x22;
		tcRateInfo[0] += (numChannels-1);
		if (sampleRate > 22050)
			tcRateInfo[0] |= 0x0c;
		else if (sampleRate > 11025)
			tcRateInfo[0] |= 0x08;
		else if (sampleRate > 8000)
			tcRateInfo[0] |= 0x04;

		codecConfig[3] = (byte)(syncHeader & 0xff);
		codecConfig[2] = (byte)((syncHeader >> 8) & 0xff);
		codecConfig[1] = (byte)((syncHeader >> 16) & 0xff);
		codecConfig[0] = (byte)((syncHeader >> 24) & 0xff);

		byte[] buf = new byte[frameSize];

		readAudio(buf, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, numChannels, codecConfig, tcRateInfo, buf);
	}
	
	
	/**
	 * Appends input to audioBuffer, growing it to the exact size needed. Before the first sync it
	 * waits for SYNCBLOCKSIZE bytes and takes the start from decodeFirstChunkAACP. It then emits
	 * whole frames while at least 7 bytes remain, and the first frame also goes to
	 * onCodecConfigAAC. Receivers get the shared buffer and a position, which holds only until the
	 * compaction at the end.
	 */
	private final boolean processAac(byte[] buffer, int bufferOffset, int bufferLength)
	{
		boolean continueProcessing = true;
		try
		{
			if (this.audioBuffer == null)
				this.audioBuffer = new byte[bufferLength];

			// Cast to int because Java array sizes are int.
			int newBufferSize = (int)(bufferedLength + (long)bufferLength);

			if (audioBuffer.length < newBufferSize)
			{
				byte[] tmpBuffer = new byte[newBufferSize];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int)bufferedLength);
				audioBuffer = tmpBuffer;
			}

			System.arraycopy(buffer, bufferOffset, audioBuffer, (int)bufferedLength, bufferLength);
			bufferedLength += bufferLength;

			// check we start with an ADTS block
			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return continueProcessing;

				long startPos = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength);
				setReadPosition(startPos);
				awaitingFirstChunk = false;
			}
			
			AACFrame frame = null;
			long bytesAvail = 0;
			int frameCount = 0;
			while(true)
			{
				bytesAvail = getAvailableBytes();
				if (bytesAvail < 7L)
					break;

				frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				// Undecodable data: sync again on a later call; after more than five failures
				// return false so addData forces a reset.
				if (frame == null)
				{
					awaitingFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(536 / 158, "")+receiver.getStream().getName()+FileChunk.getChars(43 * 15, ""));
						continueProcessing = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(396 / 84, "")+receiver.getStream().getName()+FileChunk.getChars(85, ""));
					}
					break;
				}

				// Incomplete frame: keep the bytes for the next call.
				if (bytesAvail < (long)frame.getSize())
					break;

				if (firstAacFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					firstAacFrame = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());

				setReadPosition(getReadPosition() + frame.getSize());
				frameCount++;
			}

			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Shift the unread tail to the front, e.g. bufferedLength 12000 and readPosition 11500
			// move 500 bytes to index 0.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;


		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", -16 - 57)+bufferOffset+FileChunk.getChars(587 / 151, "")+bufferLength+Base64.copyValueOf("", 3 * 25)+e.toString());
			e.printStackTrace();
		}
		return continueProcessing;
	}
	
	/**
	 * Buffers input the same way as processAac. The first sync uses the bitrate header as an int,
	 * or -1 if it is absent or unparsable, and clamps a negative start to 0. The scan slides a
	 * four-byte window: a valid header with enough bytes after it emits a frame, and a miss logs a
	 * warning and moves the window one byte.
	 */
	private final boolean processMp3(byte[] buffer, int bufferOffset, int bufferLength)
	{
		boolean continueProcessing = true;
		try
		{
			if (this.audioBuffer == null)
				this.audioBuffer = new byte[bufferLength];

			int newBufferSize = (int)(bufferedLength + (long)bufferLength);

			if (audioBuffer.length < newBufferSize)
			{
				byte[] tmpBuffer = new byte[newBufferSize];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int)bufferedLength);
				audioBuffer = tmpBuffer;
			}


			System.arraycopy(buffer, bufferOffset, audioBuffer, (int)bufferedLength, bufferLength);
			bufferedLength += bufferLength;

			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return continueProcessing;

				int theBitrate = -1;

				String strBitrate = headers.get(Base64.copyValueOf("", 17 + 35));
				if (strBitrate != null)
				{
					try
					{
						theBitrate = Integer.parseInt(strBitrate);
					}
					catch (Exception e)
					{
						theBitrate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.copyValueOf("", 1268 / 219)+ strBitrate);
					}
				}

				long startPos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, theBitrate);
				if (startPos < 0)
					startPos = 0;
				setReadPosition(startPos);

				awaitingFirstChunk = false;
			}


			long bytesAvail = getAvailableBytes();

			// scan for mp3 header
			int syncHeader = 0;
			int frameSize = 0;
			int bitrate = 0;
			int samplesPerFrame = 0;
			int frameCount = 0;

			if (bytesAvail >= 4L)
			{
				readAudio(syncBuffer, 0, 4);
				bytesAvail -= 4;

				while(true)
				{
					syncHeader = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);

					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
						frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						bitrate = mp3Header.bitrate_instant();
						// safety test
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
						{
							awaitingFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(864 / 218, "")+receiver.getStream().getName()+FileChunk.getChars(496 / 129, ""));
								continueProcessing = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 27 * 9)+receiver.getStream().getName()+Base64.copyValueOf("", 33 * 47));
							}
							break;
						}

						// The frame plus the four bytes of the next window must be present;
						// otherwise rewind over the header so the next call reads it again from
						// the compacted buffer.
						if ((frameSize + 4L) > bytesAvail)
						{
							// not enough left, reset reader
							setReadPosition(getReadPosition() - 4);
							break;
						}

						emitMp3Frame(mp3Header, syncHeader, frameSize);
						frameCount++;

						// Bytes 1 to 3 take the first three bytes after the frame; the shift below
						// moves them down and reads a fourth, forming the next header window.
						readAudio(syncBuffer, 1, 3);
						bytesAvail -= frameSize + 3;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 380 / 92)+receiver.getStream().getName()+Base64.copyValueOf("", 5 * 53));
					}

					if (bytesAvail == 0)
					{
						break;
					}
					else
					{
						// shift the buffer down and read a byte.
						syncBuffer[0] = syncBuffer[1];
						syncBuffer[1] = syncBuffer[2];
						syncBuffer[2] = syncBuffer[3];
						readAudio(syncBuffer, 3, 1);
						bytesAvail--;
					}
				}
			}

			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;

		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(50 + 22, "")+bufferOffset+Base64.copyValueOf("", 47 - -41)+bufferLength+FileChunk.getChars(67 + 40, "")+e.toString());
			e.printStackTrace();
		}
		return continueProcessing;
	}
	
	/**
	 * Calls receiver.forceReset on a pool thread and discards any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{}
		}
	}
	

}
