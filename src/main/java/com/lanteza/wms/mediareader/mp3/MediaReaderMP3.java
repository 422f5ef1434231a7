/*
 * Reads an MP3 file frame by frame and turns each frame into audio packets for a media stream. The
 * packets are either written straight to an output stream with chunk headers or collected as
 * AMFPacket objects. Calls go setMediaReaderItem, then init, which builds the file reader and a
 * read-ahead wrapper, then open. open wraps the reader in a Bitstream and runs readMetadata, which
 * fills the shared frequency, size, frame-count, duration and packet-header fields that seek, both
 * writePackets methods and getDuration rely on. readMetadata also serializes ID3 tags and the
 * duration into the list returned by getMetadata, and close releases the readers and resets those
 * derived fields.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes seek reads at a guessed position before searching them for the first frame,
	 * or fewer near the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying file reader, created in init; the write methods reach it through fileReader.
	 */
	protected IRandomAccessReader fileStream = null; 
	/**
	 * Read-ahead wrapper over fileStream that the Bitstream reads from, sized by readAheadSize and
	 * readAheadTrigger.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	/**
	 * Frame decoder over fileReader; null until open succeeds and again after close, and the write
	 * methods end playback when it is null.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged error so later failures in the same open are not logged again;
	 * open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for stream-facing work; init replaces it with the stream itself when one is given,
	 * so the reader and the stream share one lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(31*27, "");
	protected String mediaReaderExt = Base64.copyValueOf("", 99-57);
	/**
	 * Holds the 4 header bytes of the current frame, refilled for each packet.
	 */
	protected byte[] syncHeader;
	/**
	 * The single byte written before each frame's sync header; the constructor starts it at 0x2F
	 * and readMetadata recomputes it from channels and frequency.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for one packet header: byte 0 is the chunk selector and channel, bytes 1 to 3
	 * the timecode, 4 to 6 the size, 7 the type, and 8 to 11 the stream id in little-endian order;
	 * it is also reused for the extended timecode.
	 */
	protected byte[] workBuffer;
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	/**
	 * Sample rate in Hz from the first frame; sample2TC and tc2Sample divide or multiply by it, so
	 * it must be set before they run.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio between headerOffset and tailOffset, which seek maps timecodes onto linearly.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Frame count estimated from the first header, or from measured frame sizes when
	 * calculateMoreAccurateFrameSize is on.
	 */
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, which makes getDuration compute it from
	 * a separate reader.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.copyValueOf("", 5*17);
	/**
	 * Sample index of the next frame to send, advanced by samplesPerFrame per frame and used to
	 * derive timecodes.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Defaults to half the read-ahead size, so 16384 gives 8192.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = FileChunk.getChars(60+18, "");
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false; 
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;  
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null; 
	/**
	 * Attached pictures found in ID3v2 tags, keyed by picture type, so a later picture of the same
	 * type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte)(0x2F);  
	}
	
	/**
	 * Reads reader options from the properties, keeping the current field values as defaults
	 * except for justID3Tags, which defaults to false.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(FileChunk.getChars(1140/187, ""), false);
		readID3Tags = props.getPropertyBoolean(Base64.copyValueOf("", 694/133), readID3Tags);

		readAttachedPictures = props.getPropertyBoolean(Base64.copyValueOf("", 49*47), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.copyValueOf("", 84+35), readAheadSize);
		// The trigger is reset to half the possibly new read-ahead size before its own property is
		// read, so it keeps tracking the size unless set explicitly.
		readAheadTrigger = readAheadSize/2; 
		readAheadTrigger = props.getPropertyInt(FileChunk.getChars(77-46, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.getChars(33+113, ""), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.getChars(11*27, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.getChars(-63-41, ""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(31+93, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(41*13, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(54-32, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 6+87)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 103-61)+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(954/190, "")+randomAccessReaderClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and builds the file reader and read-ahead wrapper; mediaReaderItem must
	 * already be set because its file extension names the file.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName) 
	{
		this.appInstance = appInstance;
		
		this.stream = stream;
		// With a stream the stream object itself becomes the lock, so this reader serializes with
		// other code locking that stream.
		this.lock = (stream == null)?lock:stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		mediaExtension = mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens the file for reading and extracts metadata, first closing any earlier open so fields
	 * are recomputed from scratch.
	 */
	public void open(String mediaName, String extension)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, not the raw reader, so frame
				// reads use the scheduled buffering.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				// readMetadata throws when no positive duration results, which lands in the catch
				// below, so the extract-metadata notification is skipped for such files.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
				
			}
			catch (Exception e)
			{
				// Only the first failure of this open is logged; errorReported stays set until the
				// next open.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-16-56, "")+e.toString());
				errorReported = true;
			}
		}
	}
	
	/**
	 * Closes the decoder, wrapper and underlying reader in that order, each guarded on its own so
	 * one failure still lets the rest close.
	 */
	public void close()
	{
		try
		{	
			synchronized (lock)
			{
				if (bitstream != null)
				{
					bitstream.close();
				}
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 68+102));
						fileReader.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(48+102, "")+e.toString());
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 19+70));
						fileStream.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 21*23)+e.toString());
				}
				
				// Clearing the derived fields, and setting duration back to -1, makes getDuration
				// and the write methods treat the file as unread until the next open.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 60+124)+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	/**
	 * Reads the first frame header to derive format and duration, optionally refines the frame
	 * count by measuring real frame sizes, then computes packetHeader. Each stage catches its own
	 * errors so later stages still run, but the method throws at the end if duration is not
	 * positive, which makes open fail.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			Header header = bitstream.readFrame();  
			
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				// headerOffset and tailOffset come from the Bitstream and mark where audio starts
				// and how many trailing bytes are not audio.
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				// The frame count comes from the first header and the audio byte count, so it
				// assumes every frame matches the first unless refined below.
				maxFrames = header.max_number_of_frames((int)streamSize);	
				// Duration in ms is samples per frame times frames times 1000 over the rate; for
				// 1152 samples, 1000 frames and 44100 Hz that is 1152000000 / 44100 = 26122.4,
				// rounded to 26122.
				if (frequency > 0)
					duration = Math.round((1000l * samplesPerFrame * maxFrames) / (double)frequency);
				else
					duration = 0;
				// Mode 3 gives one channel and modes 0, 1 and 2 give two; any other value leaves
				// channels unchanged.
				switch (header.mode()) {
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
				case 2:
					channels = 2;
					break;
				}
				layers = header.layer();
		
				// Tags are read through a separate reader opened on the same file path, so the
				// main stream position is not moved.
				if (readID3Tags)
					decodeID3V2Tags();
				
				// Closing the frame releases the first header so the next readFrame moves past it.
				bitstream.closeFrame();
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 29*35)+e.toString());
			errorReported = true;
		}
		
		// Only constant-bitrate files are remeasured; the loop reads frames from the start and
		// adds up how far the file pointer moves for each one.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long lastFilePos = -1;
				long filePos = 0;
				int totals = 0;
				int framesCount = 0;
				
				while(true)
				{
					// On the first pass lastFilePos is still -1, so nothing is counted until one
					// frame has been read; the loop stops after calculateMoreAccurateFrameWindow +
					// 1 measured frames or at the first missing header.
					if (lastFilePos > 0)
					{
						filePos = fileReader.getFilePointer();
						totals += (filePos - lastFilePos);
						framesCount++;
						if (framesCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFilePos = fileReader.getFilePointer();						
					Header currentHeader = bitstream.readFrame();
					if (currentHeader != null)
					{
						bitstream.closeFrame();
						continue;
					}
					break;
				}
					
				if (framesCount > 0)
				{
					double avgFrameSize = ((double)totals) / ((double)framesCount);
					if (avgFrameSize > 0)
					{
						// The frame count becomes the audio byte count over the average frame
						// size; for example 101 frames totaling 42218 bytes give 418 bytes each,
						// and 4180000 bytes give 10000 frames.
						maxFrames = (int)Math.round((double)streamSize / avgFrameSize);	
						if (frequency > 0)
							duration = Math.round((1000l * samplesPerFrame * maxFrames) / (double)frequency);
					}
				}
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(49-43, "")+e.toString());
				errorReported = true;
			}
		}
		
		// Calculate the header bits
		try
		{
			// Rewinding leaves the decoder at the first frame for playback after the metadata
			// passes.
			bitstream.rewind();
			// The byte starts at 0x22 plus channels minus 1 and gets rate bits by frequency; two
			// channels at 44100 Hz give 0x22 + 1 = 0x23, then OR 0x0C gives 0x2F.
			packetHeader[0] = (byte)(0x22);
			packetHeader[0]+=(byte)(channels-1);
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;
			
			// When the client check passes, the byte is replaced by 0x2E with only the low bit set
			// for two or more channels, so the frequency bits above are dropped.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte)(0x2E);
				if (channels >= 2)
					packetHeader[0] |= 0x01;  // set the stereo bit
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(885/172, "")+e.toString());
			errorReported = true;
		}
		// A non-positive duration fails the whole open, so files whose first frame cannot be read
		// are rejected here.
		if (duration <= 0)
			throw new Exception(Base64.copyValueOf("", 611/109)+mediaName);
	}

	/**
	 * True only when there is a stream with a client and the client's version test on an empty
	 * array returns a non-negative value; it is false for a stream without a client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream == null)
			return false; 
		IClient client = stream.getClient();
		if (client == null) 
			return false;
		
		return (client.testFlashVersion(new int[] {}) >= 0);
	}
	
	/**
	 * Collects ID3v2 frames and six ID3v1 fields into one AMF object, fills attachedPictures, and
	 * rebuilds metaData as serialized lists for the tags and for the duration. Any error is logged
	 * and the temporary reader is closed at the end.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader tagStream = null;
		try
		{
			// A second reader is opened only to get the file path for the tag library, which reads
			// the file on its own.
			tagStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tagStream.open();
			
			int tagsFound = 0;
			AMFDataObj tags = new AMFDataObj();

			MP3File mp3File = new MP3File(new java.io.File(tagStream.getPath()), false);
			if (mp3File != null)
			{
				String id; 
				String value;
				
				// Names from the virtual host's tag map rename tags when a stream is present;
				// without a stream an empty map keeps the raw frame ids.
				Map tagMap = null;
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					Iterator i = mp3File.getID3v2Tag().iterator();
					while(i.hasNext())
					{
						value = FileChunk.getChars(791/148, "");
						id = FileChunk.getChars(-48-(-3), "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) i.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body == null)
								continue;
							id = frame.getIdentifier();
							// Map lookups use at most the first four characters of the frame id,
							// while unmapped tags keep the full id as their key.
							String testId = id;
							if (testId.length() > 4)
								testId = testId.substring(0, 4);
							
							value = body.getBriefDescription();
							if (value == null)
								continue;
							
							if (readAttachedPictures)
							{
								// Picture frames are copied into ID3V2FrameAttachedPicture objects
								// in addition to being stored as text tags below.
								if (testId.equals(Base64.copyValueOf("", 25*49)))
								{
									// ID3V2FrameAttachedPicture 
									
									int textEncoding = 0;
									// Defaults used when the frame body lacks an encoding or type;
									// any lookup error leaves them, and later fields stay null.
									int pictureType = 16;
									String mimeType = null;
									String description = null;
									byte[] pictureBytes = null;
									
									try
									{
										Long textEncodingObj = (Long) body.getObject(FileChunk.getChars(-36-28, ""));
										if (textEncodingObj != null)
											textEncoding = textEncodingObj.intValue();
										Long pictureTypeObj = (Long) body.getObject(FileChunk.getChars(86-15, ""));
										if (pictureTypeObj != null)
											pictureType = pictureTypeObj.intValue();
										mimeType = (String)body.getObject(FileChunk.getChars(736/137, ""));
										description = (String)body.getObject(FileChunk.getChars(31-50, ""));
										pictureBytes = (byte[])body.getObject(FileChunk.getChars(872/206, ""));
									}
									catch (Exception e) { }
									
									// A picture is stored only when its bytes were found.
									if (pictureBytes != null)
									{
										ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
										attachedPicture.setTextEncoding(textEncoding);
										attachedPicture.setPictureType(pictureType);
										attachedPicture.setPictureData(pictureBytes);
										if (mimeType != null)
											attachedPicture.setMimeType(mimeType);
										if (description != null)
											attachedPicture.setDescription(description);
										attachedPictures.put(new Integer(pictureType), attachedPicture);
									}
								}
							}							
							
							// A mapped tag with a name stored in its definition is renamed to that
							// name, and every other case falls back to the full frame id.
							Map tagDef = (Map)tagMap.get(testId);
							if (tagDef != null)
							{
								String mftagDefName = (String)tagDef.get(Base64.copyValueOf("", 43*7));
								if (mftagDefName != null)
								{
									tags.put(mftagDefName, new AMFDataItem(value));
								}
								else
								{
									tags.put(id, new AMFDataItem(value));
								}
							}
							else
							{
								tags.put(id, new AMFDataItem(value));
							}
							tagsFound++;
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(926/141, "")+id+FileChunk.getChars(-30-(-35), "")+value+Base64.copyValueOf("", 93+70)+e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(85+35, "")+id+Base64.copyValueOf("", 47*27)+value+Base64.copyValueOf("", -21-21)+e.toString());
						}
					}
				}
				// Each ID3v1 field sits in its own try block, so one failing field does not stop
				// the others; only non-empty fields are added.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v11 = mp3File.getID3v1Tag();
					try
					{
						if (id3v11.getSongTitle() != null && id3v11.getSongTitle().length() > 0)
						{
							id = FileChunk.getChars(-15-42, "");
							value=id3v11.getSongTitle();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(-7-(-43), "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
								
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 653/126)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 73+74)+e.toString());
					}

					try
					{
						if (id3v11.getLeadArtist() != null && id3v11.getLeadArtist().length() > 0)
						{
							id = FileChunk.getChars(-31-19, "");
							value=id3v11.getLeadArtist();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(Base64.copyValueOf("", 26-(-30))), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", -29-(-7))+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 124-19)+e.toString());
					}

					try
					{
						if (id3v11.getAlbumTitle() != null && id3v11.getAlbumTitle().length() > 0)
						{
							id = Base64.copyValueOf("", 45*33);
							value=id3v11.getAlbumTitle();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(1266/207, "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(539/82, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 27*63)+e.toString());
					}
					
					try
					{
						if (id3v11.getYearReleased() != null && id3v11.getYearReleased().length() > 0)
						{
							id = FileChunk.getChars(13*49, "");
							value=id3v11.getYearReleased();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(11-25, "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 109+73)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 436/123)+e.toString());
					}
	
					try
					{
						if (id3v11.getSongComment() != null && id3v11.getSongComment().length() > 0)
						{
							id = Base64.copyValueOf("", 1237/236);
							value=id3v11.getSongComment();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(886/248, "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(53*35, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -6-(-56))+e.toString());
					}
	
					try
					{
						if (id3v11.getSongGenre() != null && id3v11.getSongGenre().length() > 0)
						{
							id = Base64.copyValueOf("", 7-16);
							value=id3v11.getSongGenre();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(89+41, "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(98+101, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(1047/185, "")+e.toString());
					}
	
					try
					{
						if (id3v11.getTrackNumberOnAlbum() != null && id3v11.getTrackNumberOnAlbum().length() > 0)
						{
							id = FileChunk.getChars(-55-11, "");
							value=id3v11.getTrackNumberOnAlbum();
							Map tagDef = (Map)tagMap.get(id);
							if (tagDef != null)
								tags.put((String)tagDef.get(FileChunk.getChars(95+21, "")), new AMFDataItem(value));
							else
								tags.put(id, new AMFDataItem(value));
							tagsFound++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(72-19, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 55*39)+e.toString());
					}
				}
			}
			
			// The logger is kept only when debug is enabled, so the per-tag dump below is skipped
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger=null;
			
			// metaData is rebuilt on every call, so an earlier result is dropped even if no tags
			// are found.
			metaData = null;
			
			if (tagsFound > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				String tagName;
				AMFDataItem data;
				if (logger != null)
				{
					// Dumps the first tagsFound keys by index, pairing each key with its value.
					for(int i=0; i<tagsFound; i++)
					{
						tagName = tags.getKey(i);
						data = (AMFDataItem)tags.get(tagName);
						logger.debug(FileChunk.getChars(95+76, "")+tagName+""+data.toString());
					}
				}
				
				// The tag list holds a name string followed by the tags object and is stored
				// serialized as a ByteBuffer.
				AMFDataList amfdata = new AMFDataList();
				amfdata.add(new AMFDataItem(Base64.copyValueOf("", 81-34)));
				amfdata.add(tags);
				byte[] serializedData = amfdata.serialize();
				
				metaData.add(ByteBuffer.wrap(serializedData));
			}
			
			// A second serialized list carries the duration in seconds whenever duration is
			// positive, even if no tags were found.
			if (duration > 0)
			{
				
				if (metaData == null)
					metaData = new ArrayList();
				
				AMFDataObj mp3Props = new AMFDataObj();
				
				// Milliseconds become fractional seconds, so 26122 becomes 26.122.
				double dur = (double)duration / (double)1000;
				mp3Props.put(Base64.copyValueOf("", 15*3), new AMFDataItem(dur));
				if (logger != null)
					logger.debug(FileChunk.getChars(60+78, "")+dur);
				
				AMFDataList amfdata = new AMFDataList();
				amfdata.add(new AMFDataItem(Base64.copyValueOf("", 267/86)));
				amfdata.add(mp3Props);
				byte[] serializedData = amfdata.serialize();
				
				metaData.add(ByteBuffer.wrap(serializedData));
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 665/102)+e.toString());
			e.printStackTrace();
		}		
		
		try
		{
			if (tagStream != null)
				tagStream.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 1235/247)+e.toString());
		}
	}

	public List getMetadata() {
		return metaData;
	}

	/**
	 * Moves the decoder back to the start under the lock, and does nothing before open or after
	 * close.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample index to milliseconds with integer division: 1152 samples at 44100 Hz give
	 * 1152000 / 44100 = 26.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000l) / frequency;
	}
	
	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives sample 44100.
	 */
	protected long tc2Sample(long timecode)
	{
		return (timecode * frequency) / 1000l;
	}

	/**
	 * Calls touch on the stream's client, if there is one, so the long seek work below registers
	 * as activity.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient nearClient = stream.getClient();
			if (nearClient != null)
			{
				nearClient.touch();
			}
		}
		
	}
	
	/**
	 * Maps a timecode in ms to a file position by linear interpolation over the audio bytes, then
	 * moves forward to the next frame found in a block read at that point. It returns null when
	 * the file does not exist. Without a positive duration, or when no frame position is found, it
	 * falls back to the start of the audio.
	 */
	public PlaylistSeekResult seek(long timecode, int flags)
	{
		PlaylistSeekResult seekResult = null;
		
		// Negative timecodes are clamped to zero, and later ones above duration are clamped to
		// duration.
		if (timecode <= 0)
			timecode = 0;
		
		if (!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
	
			long filePos = -1;
			long sample = 0;
			IRandomAccessReader ras = null;
			if (timecode <= 0)
			{
				filePos = headerOffset;
				sample = 0;
			}
			else
			{
				// Example: headerOffset 1000, streamSize 4000000, duration 200000 ms and timecode
				// 50000 give 1000 + 4000000 * 50000 / 200000 = 1001000.
				long seekPos = headerOffset + (streamSize * timecode) / duration;
				// A guess at or past the audio end plays from the end with the last sample, with
				// no frame search.
				if (seekPos >=  headerOffset + streamSize)
				{
					filePos = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						ras = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						ras.open();
						
						int chunkSize = SYNCBLOCKSIZE;
						// Near the end of the file the block is shortened to the bytes left, and
						// the start moves back one average frame so a whole frame can still be
						// found; without a frame count the average defaults to 256.
						if (seekPos + chunkSize > ras.length())
						{
							long avgFrameSize = 256;
							if (maxFrames > 0)
								avgFrameSize = streamSize / maxFrames;
							if (avgFrameSize > 0 && avgFrameSize < seekPos)
								seekPos -= avgFrameSize;
							chunkSize = (int)(ras.length()-seekPos);	
						}
						ras.seek(seekPos);
						
						byte[] block = new byte[chunkSize];
						touchClient();
						ras.read(block, 0, block.length);
						touchClient();
						// The returned cursor is the offset in the block of the first frame found,
						// or negative if none is found.
						int cursor = MP3Utils.decodeFirstChunkMP3(block, 0, block.length, bitrate);
						touchClient();
						
						if (cursor >= 0)
						{
							filePos = seekPos + cursor;
							// The sample is proportional to the requested timecode, not to the
							// frame found, so the reported time is the requested one.
							sample = (maxFrames * samplesPerFrame * timecode) / duration; 
						}
						else
						{
							// With no frame found, only requests past 95% of the duration jump to
							// the end; others leave filePos at -1 and use the default result.
							double percent = ((timecode * 100.0) / duration);
							if (percent > 95.0)
							{
								filePos = headerOffset + streamSize;
								sample = maxFrames * samplesPerFrame;
							}
						}
						block = null;
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// The temporary reader is closed on every path, including after a swallowed read or
			// decode error.
			if (ras != null)
			{
				try
				{
					ras.close();
				} catch (Exception e) {}
				ras = null;
			}
			
			if (filePos >= 0)
			{
				seekResult = new PlaylistSeekResult(0l);
				// Position and time come from the same sample; 8 is the type value this reader
				// also gives its audio packets.
				seekResult.setResults(new MP3StreamPosition(filePos, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// Defaults to playing from the first audio byte at sample 0.
		if (seekResult == null)
		{
			// Defaults to full playback from beginning
			seekResult = new PlaylistSeekResult(0l);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		return seekResult;
	}

	/**
	 * Pairs the current sample with the underlying reader's file pointer; errors are logged and a
	 * partly filled position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -34-25)+e.toString());
		}
		return streamPos;
	}

	/**
	 * Restores a position made by getStreamPosition by seeking the read-ahead wrapper and
	 * restoring the sample counter; other position types fail the cast.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos) {
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition)streamPos;
		try
		{
			if (fileReader != null)
				fileReader.seek(mp3StreamPos.getFilePos());
			currentSample = mp3StreamPos.getSample();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(180/48, "")+e.toString());
		}
	}

	/**
	 * Returns 0 and writes nothing.
	 */
	public int rewriteLastPacket(int safeSize, long tcOffset, boolean sendAbsAudioTC, IMediaStream stream, OutputStream out,
							AMFObj lastPacket, PlaylistCursor playlistCursor, long timecodes[],
							FastPlaySettings fastPlaySettings) 
	{
		return 0;
	}

	/**
	 * Nothing to prepare; frames are read on demand by writePackets.
	 */
	public void startPlayback() {
		
	}

	/**
	 * Returns 0 and writes no generated key frame.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out,
			AMFObj cache, AMFObj lastAudioPacket, AMFObj lastVideoPacket, PlaylistCursor playlistCursor,
			PlaylistWriteControl control, PlaylistReaderWriteResults results,
			long timecodes[], FastPlaySettings fastPlaySettings, boolean resetTC) 
	{
		return 0;
	}

	/**
	 * Reads frames and writes each as one audio message with compressed chunk headers to out,
	 * splitting the frame payload into chunks of the cursor's chunk size. It updates the cursor,
	 * results, currentSample and timecodes as it goes. It stops after one frame when control has
	 * no max timecode, otherwise once the last timecode reaches it, and it marks the end when no
	 * frame is left.
	 */
	public int writePackets(	IMediaStream stream, 
								OutputStream out, 
								AMFObj lastAudioPacket,
								AMFObj lastVideoPacket, 
								AMFObj lastDataPacket,
								PlaylistCursor playlistCursor, 
								PlaylistWriteControl control,
								PlaylistReaderWriteResults results, 
								long timecodes[], 
								FastPlaySettings fastPlaySettings,
								boolean resetTC
								) 
	{
		int totalSize = 0;
		// Tag-only mode and files without a usable duration report the end at once without
		// writing.
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		int audioCount = 0;

		// A max timecode of 0 means write only one frame per call.
		long endMediaTC = control.getMaxTC();
		long lastTimecode = playlistCursor.getLastAudioTC();
		// A local sample counter is advanced per frame and copied back to currentSample after each
		// written frame.
		long sample = currentSample;

		try
		{
			Header currentHeader = null;

			// readFrame runs outside the lock; only the per-frame writing holds it.
			while ((currentHeader = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					boolean absAudioTC = playlistCursor.isSendAbsAudioTC();
					
					// A frame size of 0 or less stops the loop and is logged only once per reader.
					if (bitstream.framesize > 0)
					{
						int channelID = lastAudioPacket.getId();
						int streamID = this.stream.getSrc();
						// The message payload is the packet byte, the 4-byte sync header and the
						// frame bytes, hence framesize + 5.
						int packetSize = bitstream.framesize+5;
						int packetType = 8;
						// An absolute timecode or a new packet object forces the full header.
						boolean sendHeader = absAudioTC | lastAudioPacket.isNew();
		
						lastAudioPacket.setNew(false);
		
						long timecodeDelta = 0;
						// The first frame after a request for absolute time sends sample time plus
						// the start offset; a negative result skips the frame and leaves the
						// request cleared.
						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							timecodeDelta = sample2TC(sample) + playlistCursor.getStartTCOffset();
							if (timecodeDelta < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Otherwise the delta from the last sent time is sent; adding it back
							// makes lastTimecode equal sample2TC(sample).
							timecodeDelta = sample2TC(sample) - lastTimecode;
						}
						sample += samplesPerFrame;

						long currentTimecode = timecodeDelta;

						lastTimecode+=currentTimecode;
						playlistCursor.setLastAudioTC(lastTimecode);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(lastTimecode);
						currentSample = sample;
						
						results.setLastTC(lastTimecode);
						results.incAudioPackets();
		
						audioCount++;
		
						// headerSize counts header bytes in workBuffer: 1 for the selector, plus 4
						// for a new stream id, 4 for a new size and type, and 3 for a new
						// timecode. Because each earlier block forces the later ones, only 1, 4, 8
						// or 12 can result.
						int headerSize = 1;
		
						// resetTC zeroes only the timecode written in the header; the cursor and
						// results still get the real time.
						if (resetTC)
							currentTimecode = 0;
						workBuffer[0] = (byte)(channelID & 0xFF);
						// A stream id change forces the full 12-byte header.
						if ((sendHeader) || (lastAudioPacket.getSrc() != streamID))
						{
							workBuffer[8] = (byte)(streamID & 0xFF);
							workBuffer[9] = (byte)((streamID >> 8) & 0xFF);
							workBuffer[10] = (byte)((streamID >> 16) & 0xFF);
							workBuffer[11] = (byte)((streamID >> 24) & 0xFF);
							lastAudioPacket.setSrc(streamID);
							headerSize += 4;
							sendHeader = true;
						}
						
						// A size change, such as a different frame length, forces size, type and
						// timecode, giving 8 bytes.
						if ((sendHeader) || (lastAudioPacket.getSize() != packetSize))
						{
							workBuffer[4] = (byte)((packetSize >> 16) & 0xFF);
							workBuffer[5] = (byte)((packetSize >> 8) & 0xFF);
							workBuffer[6] = (byte)(packetSize & 0xFF);
							workBuffer[7] = (byte)(packetType & 0xFF);
							lastAudioPacket.setSize(packetSize);
							lastAudioPacket.setType(packetType);
							headerSize += 4;
							sendHeader = true;
						}				
		
						// A header with only a changed timecode is 4 bytes, and an unchanged one
						// is the single selector byte.
						boolean writeExtendedTC = false;
						if ((sendHeader) || (lastAudioPacket.getTimecode() != currentTimecode))
						{
							// Timecodes of 0xFFFFFF or more are flagged with three 0xFF bytes, and
							// the full 4-byte value follows the header.
							if (currentTimecode >= 0x00FFFFFF)
							{
								workBuffer[1] = (byte)(0xFF);
								workBuffer[2] = (byte)(0xFF);
								workBuffer[3] = (byte)(0xFF);
								writeExtendedTC = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xFF & (currentTimecode >> 16));
								workBuffer[2] = (byte)(0xFF & (currentTimecode >> 8));
								workBuffer[3] = (byte)(0xFF & (currentTimecode));
							}
							lastAudioPacket.setTimecode(currentTimecode);
							headerSize += 3;
						}
		
						// Channel ids of 64 or more use a two-byte start holding channelID - 64,
						// so one extra byte is counted; lower ids carry the selector bits in byte
						// 0 itself.
						if (channelID >= 64)
						{
							byte[] basicHeader = new byte[2];
							// The top two bits choose the header form: 12 bytes gives 0x00, 8
							// gives 0x40, 4 gives 0x80 and 1 gives 0xC0.
							switch (headerSize)
							{
							case 1:
								basicHeader[0] = (byte) 0xC0;
								break;
							case 4:
								basicHeader[0] = (byte) 0x80;
								break;
							case 8:
								basicHeader[0] = (byte) 0x40;
								break;
							case 12:
								basicHeader[0] = (byte) 0x00;
								break;
							}
							basicHeader[1] = (byte) ((channelID - 64) & 0xFF);
							out.write(basicHeader, 0, 2);
							out.write(workBuffer, 1, headerSize - 1);
							totalSize += (headerSize + 1);
						}
						else
						{
							// A 12-byte header needs no bits, so it has no case here.
							switch (headerSize)
							{
							case 1:
								workBuffer[0] |= (byte) 0xC0;
								break;
							case 4:
								workBuffer[0] |= (byte) 0x80;
								break;
							case 8:
								workBuffer[0] |= (byte) 0x40;
								break;
							}
							out.write(workBuffer, 0, headerSize);
							totalSize += headerSize;
						}
		
						// The extended timecode is written big-endian right after the header,
						// reusing workBuffer bytes 0 to 3.
						if (writeExtendedTC)
						{
							workBuffer[0] = (byte)(0xFF & (currentTimecode >> 24));
							workBuffer[1] = (byte)(0xFF & (currentTimecode >> 16));
							workBuffer[2] = (byte)(0xFF & (currentTimecode >> 8));
							workBuffer[3] = (byte)(0xFF & (currentTimecode));
							out.write(workBuffer, 0, 4);
							totalSize += 4;
						}
		
						// write mp3 packet type to buffer
						currentHeader.getSyncHeader(syncHeader);
						// The packet byte and sync header form the first 5 payload bytes, which is
						// why the first chunk below carries 5 fewer frame bytes.
						out.write(packetHeader, 0, 1);
						totalSize += 1;
						
						out.write(syncHeader, 0, 4);
						totalSize += 4;
						
						// timecodes[1] counts frames written, and timecodes[0] gains the total
						// bytes at the end.
						timecodes[1]++;
	
						if (packetSize > 0)
						{
							// Frame bytes are split into chunks: with chunk size 128 and a
							// 417-byte frame the writes are 123, 128, 128 and 38 bytes.
							int paddingSize = bitstream.framesize;
							int outBuffIndex=0;
							// the first chunk already carries the 5 byte packet and sync header
							int writeAMF=5;
							int writeCnt=0;
							do
							{
								// Each continuation chunk starts with a one-byte header (0xC0 with
								// the channel) or the two-byte form, followed by the extended
								// timecode when that was used.
								if (writeAMF == 0) // Are we writing the amf header?
								{
									if (channelID >= 64)
									{
										workBuffer[0] = (byte) (0xC0);
										workBuffer[1] = (byte) (((channelID - 64) & 0xFF));
										out.write(workBuffer, 0, 2);
										totalSize += 2;
									} 
									else
									{
										workBuffer[0] = (byte) (0xC0 | (channelID & 0xFF));
										out.write(workBuffer, 0, 1);
										totalSize += 1;
									}
		
									if (writeExtendedTC)
									{
										workBuffer[0] = (byte)(0xFF & (currentTimecode >> 24));
										workBuffer[1] = (byte)(0xFF & (currentTimecode >> 16));
										workBuffer[2] = (byte)(0xFF & (currentTimecode >> 8));
										workBuffer[3] = (byte)(0xFF & (currentTimecode));
										out.write(workBuffer, 0, 4);
										totalSize += 4;
									}
									
								}
								
								writeCnt = playlistCursor.getWriteControl().getChunkSize()-writeAMF; 
								if (writeCnt > paddingSize-outBuffIndex) // Don't write too much!
									writeCnt = paddingSize-outBuffIndex;
								try
								{
									out.write(bitstream.frame_bytes, outBuffIndex, writeCnt);
									totalSize += writeCnt;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 120+87)+outBuffIndex+""+writeCnt+Base64.copyValueOf("", 717/146)+e.toString());
								}
								outBuffIndex+=writeCnt;
								// After the first chunk every chunk needs its own header and gets
								// the full chunk size.
								writeAMF=0;
							} while (outBuffIndex != paddingSize);
						}
						
						// Closing the frame lets the next readFrame move to the following frame.
						bitstream.closeFrame();
					}
					else
					{
						// A frame with no size stops this call without setting hit-end, since the
						// header was not null.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(1176/229, "")+bitstream.framesize+Base64.copyValueOf("", 907/185));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// always write the first frame,
					// otherwise, stop after writing max tc if set.
					if (endMediaTC == 0)
					{
						// Because this check follows the write, the first frame is always sent
						// even if it passes the max timecode.
						if (audioCount > 0)
							break;
					}
					else
					{
						if (lastTimecode >= endMediaTC)
							break;
					}
				}
			}
			
			// Hit-end is set only when the loop ended because no frame was left, not on a break.
			if (currentHeader == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -35-(-61))+e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(totalSize);
		// timecodes[0] gains the bytes written by this call, including all headers.
		timecodes[0] += totalSize;
		return totalSize;
	}

	/**
	 * Returns the duration in ms cached by readMetadata when it is 0 or more. Otherwise it
	 * computes one from a temporary reader and Bitstream using the same first-frame formula and
	 * optional frame-size sampling as readMetadata, without storing it. Errors are swallowed and
	 * leave the result at its last computed value, 0 when nothing was computed.
	 */
	public long getDuration() 
	{
		long resultDuration = 0;
		if (duration >= 0)
			return duration;
		
		int calcFrequency = 0;
		int calcsamplesPerFrame = 0;
		long calcStreamSize = 0;
		long calcDuration = 0;
		boolean calcIsVBR = false;
		
		Bitstream bs = null;
		IRandomAccessReader tmpRA = null;
		try
		{
			tmpRA = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpRA.open();
			bs = new Bitstream(tmpRA);
			
			Header header = bs.readFrame(); 
			if (header != null)
			{
				calcFrequency = header.frequency();
				calcsamplesPerFrame = header.samples_per_frame();
				calcStreamSize = tmpRA.length() - bs.header_pos() - bs.tail_size();
				calcIsVBR = header.vbr();
				// Same estimate as readMetadata: audio bytes after the header and before the tail,
				// divided by the first frame's size.
				int calcMaxFrames = header.max_number_of_frames((int)calcStreamSize);
				
				if (calcFrequency > 0)
					calcDuration = Math.round((1000l * calcsamplesPerFrame * calcMaxFrames) / (double)calcFrequency);
				else
					calcDuration = 0;
				bs.closeFrame();
			}
			bs.close();
			tmpRA.close();
			resultDuration = calcDuration;
		} catch (Exception e) { }

		// This block repeats readMetadata's sampling loop over bs and tmpRA; any exception here is
		// ignored and keeps the first estimate.
		if (calculateMoreAccurateFrameSize && !calcIsVBR)
		{
			try
			{
				bs.rewind();
				long lastFilePos = -1;
				long filePos = 0;
				int totals = 0;
				int framesCount = 0;
				
				while(true)
				{
					if (lastFilePos > 0)
					{
						filePos = tmpRA.getFilePointer();
						totals += (filePos - lastFilePos);
						framesCount++;
						if (framesCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFilePos = tmpRA.getFilePointer();						
					Header currentHeader = bs.readFrame();
					if (currentHeader != null)
					{
						bs.closeFrame();
						continue;
					}
					break;
				}
					
				if (framesCount > 0)
				{
					double avgFrameSize = ((double)totals) / ((double)framesCount);
					if (avgFrameSize > 0)
					{
						int calcMaxFrames = (int)Math.round((double)calcStreamSize / avgFrameSize);	
						if (calcFrequency > 0)
							calcDuration = Math.round((1000l * calcsamplesPerFrame * calcMaxFrames) / (double)calcFrequency);
						resultDuration = calcDuration;
					}
				}
			} catch (Exception e) { }
		}
		
		try
		{
			if (tmpRA != null)
				tmpRA.close();
		} catch (Exception e) {}
		tmpRA = null;
		
		return resultDuration;
	}

	/**
	 * Byte length of the opened file, or 0 before init.
	 */
	public long getLength() 
	{
		if (fileStream != null)
			return fileStream.length();
		return 0L;
	}

	public String getPath() 
	{
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Returns 0 and sends no packet.
	 */
	public int sendZeroLengthPacket(int cacheType, int channelId, boolean resetTC, IMediaStream stream, OutputStream out,
			AMFObj cache, PlaylistCursor playlistCursor, PlaylistWriteControl control,
			PlaylistReaderWriteResults results, long timecodes[], boolean isAudioPacket)
	{
		return 0;
	}

	/**
	 * Same frame loop, timecode rules and stop conditions as the stream-writing writePackets, but
	 * each frame becomes an AMFPacket with an absolute timecode appended to packetList. Sizes are
	 * counted per packet rather than per written byte, and no headers or chunking happen here.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results,
			long[] timecodes, FastPlaySettings fastPlaySettings) 
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		int packetCount = 0;

		long maxTC = control.getMaxTC();
		long lastTimecode = playlistCursor.getLastAudioTC();
		long sample = currentSample;
		
		try
		{
			Header header = null;
			
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{
						long timecodeDelta = 0;
						// As in the other writer, the first frame after a request for absolute
						// time uses sample time plus the start offset, and frames with a negative
						// result are skipped.
						if (playlistCursor.isSendAbsAudioTC())
						{
							playlistCursor.setSendAbsAudioTC(false);
							timecodeDelta = sample2TC(sample) + playlistCursor.getStartTCOffset();
							if (timecodeDelta < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							timecodeDelta = sample2TC(sample) - lastTimecode;
						}
						// lastTimecode becomes the current frame's time before the sample
						// advances, so the packet is stamped with its start time.
						lastTimecode += timecodeDelta;
						sample += samplesPerFrame;

						playlistCursor.setLastAudioTC(lastTimecode);
						playlistCursor.incAudioPacketCount();
						playlistCursor.setLastTC(lastTimecode);
						currentSample = sample;
						
						results.setLastTC(lastTimecode);
						results.incAudioPackets();
		
						packetCount++;
						
						// createPacket reads the current bitstream frame, so it must run before
						// closeFrame below.
						AMFPacket packet = createPacket(header);
						packet.setAbsTimecode(lastTimecode);
						packetList.add(packet);
						
						int packetSize = packet.getSize();
						totalSize += packetSize;
						// timecodes[0] gains packet data sizes here, unlike the other writer,
						// which adds header bytes too.
						timecodes[0] += packetSize;
						timecodes[1]++;
						
						bitstream.closeFrame();
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 5*61)+bitstream.framesize+FileChunk.getChars(31*29, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// always write the first frame,
					// otherwise, stop after writing max tc if set.
					if (maxTC == 0)
					{
						// With no max timecode one packet is made per call; otherwise packets are
						// made until the last timecode reaches maxTC.
						if (packetCount > 0)
							break;
					}
					else
					{
						if (lastTimecode >= maxTC)
							break;
					}
				}
			}
			
			// Hit-end is set only when readFrame ran out of frames.
			if (header == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -52-57)+e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Builds one packet of type 8 from the current frame: the packet byte, then the 4-byte sync
	 * header from offset 1, then the frame bytes from offset 5, for a size of framesize + 5.
	 * Errors are logged and the packet is returned as filled so far.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket mediaPacket = new AMFPacket(8, 0, 4+1+bitstream.framesize); 
		try
		{
			mediaPacket.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			mediaPacket.addDataEx(syncHeader, 0, 1, 4);
			mediaPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -42-42)+e.toString());
			e.printStackTrace();
		}

		return mediaPacket;
	}

}
