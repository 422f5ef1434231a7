/*
 * Streams the audio, video and data samples of a QuickTime-style media file, either as chunked
 * messages written to an OutputStream or as a list of AMFPacket objects. init creates two
 * random-access readers over the file. open parses the file into a QTMediaContainer, builds an
 * H264Cursor over the chosen video, audio and data tracks, and has readMetadata serialize one AMF
 * metadata message. Each write method steps the cursor under the shared lock and gets sample bytes
 * through H264ReadAheadRequest buffers filled on the virtual host's I/O scheduler. Codec
 * configuration is re-sent whenever the sample description changes, and directOutput frames each
 * message into RTMP-style chunks; seeking maps milliseconds to per-track sample numbers and key
 * frames.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.List;

import org.apache.log4j.Level;

/**
 * Serves as both the media reader and the default data-to-AMF converter: dataDataToAMFHandler
 * starts as this object, and each new read-ahead request is given that handler for data-track
 * samples.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by open and every write loop for the duration of one sample; init replaces it
	 * with the stream object when there is one, so the reader and the stream share a single lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(51 * 13, "");
	protected String mediaReaderExt = FileChunk.getChars(58 + 71, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.copyValueOf("", 13 * 57);
	protected QTMediaContainer container = null;
	protected H264Cursor cursor = null;
	/**
	 * Second cursor used only to plan read-ahead requests, so that planning never moves the
	 * playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request whose buffered packets are being consumed; nextReadAhead is an
	 * already-submitted prefetch that getReadAheadPacket promotes once the current one no longer
	 * holds the wanted sample.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When false, finished read-ahead requests are simply dropped; when true they are appended to
	 * readAheadCache and reused, after clear(), by the next tiggerNextReadAhead call.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget of one read-ahead request; a request keeps taking samples until its total goes
	 * past this value, so it can end up larger by up to one sample.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * Passed to each read-ahead request; a packet the request flags as isAfterTrigger makes
	 * getReadAheadPacket submit the next request before the current one is used up.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected int indexBufferSize = 16 * 1024;
	/**
	 * Chooses whether the first pair of width and height metadata entries takes the display size
	 * or the frame size; both sizes are always written under separate keys as well.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * Reader that read-ahead requests use for sample data; metaFileStream is used for parsing the
	 * container and may be closed right after open.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	protected List metaData = null;
	/**
	 * A duration of -1 means no metadata has been read yet, which makes getDuration parse the file
	 * again; readMetadata stores milliseconds here.
	 */
	protected long duration = -1, length = 0;
	protected long videoSampleCount = -1, audioSampleCount = -1, dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and small payload headers, sized by checkWorkBuffer to the
	 * write control's chunk size; it must hold at least 12 bytes because header fields are written
	 * up to index 11.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Header slots shared by the write loops and directOutput: index 0 holds the message type, 1
	 * the payload size, 2 the timecode (absolute or delta) and 3 the first payload byte.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Read and then cleared by writeGeneratedKeyFrame and by sendVideoTrakData, so the
	 * enhanced-seek commands go out at most once after each startPlayback call.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps repeated open failures from logging a warning each time; reset to false after both
	 * readers open.
	 */
	protected boolean errorReported = false;
	/**
	 * audioType is the first byte of every audio frame and audioExtraSize the number of header
	 * bytes placed before the audio payload; readMetadata can switch them to 0x2f and 1.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 0x02;
	protected String randomAccessReaderClass = FileChunk.getChars(63 + 76, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * videoCodec 7 lets video frames go out without payload when the stream does not receive
	 * video; audioCodec 10 is required before the packet-list writer sends audio configuration,
	 * and readMetadata can change it to 2.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Indexes of the video, audio and data tracks within their kinds; open reads them when it
	 * builds the cursor, and the codec configuration lookups read them again on each call.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	
	protected String trackDataCharSet = FileChunk.getChars(51 + 8, "");
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	
	static long noValue = -1;
	
	public MediaReaderH264() {
		// Five slots are allocated; the write loops use indexes 0 to 3 as described on the field.
		chunkHeaderValues = new int[5];
	}
	
	public void setProperties(WMSProperties properties) {
		// The trigger is recomputed as half of the possibly changed read-ahead size before its own
		// property is read, so a size of 131072 gives a trigger of 65536 unless the trigger is
		// also configured.
		readAheadSize = properties.getPropertyInt(FileChunk.getChars(73 + 59, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(FileChunk.getChars(37 * 61, ""), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.copyValueOf("", 109 + 106), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.copyValueOf("", 61 * 51), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.getChars(63 + 49, ""), randomAccessReaderClass);
		useDisplaySize = properties.getPropertyBoolean(FileChunk.getChars(104 - 57, ""), useDisplaySize);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(613 / 118, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 31 * 61)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 89 - 85)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(570 / 112, "")+randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String className, String name, String ext) {
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream as the monitor keeps the stream's other work and this reader's write
		// loops from running at the same time.
		lock = stream==null ? lock : stream;
		// Both the type and the extension become the lowercase form of the type string.
		mediaReaderExt = mediaReaderType = mediaReaderType.toLowerCase();
		// basePath takes the name argument and mediaName the ext argument; together with the media
		// item's file extension they tell the factory which file to open.
		basePath = name;
		mediaName = ext;
		mediaExtension = this.mediaReaderItem.getFileExtension();
		
		// Two independent readers are created over the same file so that parsing and sample reads
		// keep separate positions; init must run after setMediaReaderItem, because it reads the
		// item's file extension.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	public void open(String className, String name) {
		// Everything in open runs under the shared lock, so no write loop can use the cursor while
		// it is replaced.
		synchronized (lock) {
			// Reopening first closes the previous state, which clears the container, the cursor
			// and the sample counts.
			if (metaFileStream.isOpen())
				close();
			
			try {
				metaFileStream.open();
				videoFileStream.open();
				
				errorReported = false;
			} catch (Exception e) {
				// Only the first failure in a row is logged; errorReported stays true until both
				// readers open successfully.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.getChars(-30 - -46, "") + e.toString(), null, FileChunk.getChars(33 - 42, ""), "", 404, mediaName);
				errorReported = true;
			}
			
			// When the metadata reader did not open, nothing is parsed and the container is left
			// unchanged.
			if (metaFileStream != null && metaFileStream.isOpen()) {
				try {
					length = metaFileStream.length();
					QTParseContext oContext = new QTParseContext();
					
					oContext.setClientId(stream.getClientId());
					oContext.setIndexBufferSize(indexBufferSize);
					oContext.setParseAudioTrack(openAudioTrack);
					oContext.setParseVideoTrack(openVideoTrack);
					
					// The whole file length is given to the parser, which fills the parse context
					// with its index buffer size, track choices and index reference count.
					container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), oContext);	
					if (container != null) {
						// Listeners get the open notification before readMetadata runs and the
						// extract notification after, so only the second one can see metaData.
						appInstance.notifyMediaReaderOpen(this, stream);
						readMetadata();
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
						
						// The cursor is built only for the tracks selected by the three track
						// indexes; any of them may be null when the file lacks that kind of track.
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 2);
						if (cursor != null) {
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						// When the parse context reports no index references, the metadata reader
						// is closed and set to null, and later sample reads go through
						// videoFileStream alone.
						if (oContext.getIndexRefCount() <= 0) {
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					if (container == null) {
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", 40 + 82), null, FileChunk.getChars(17 * 53, ""), "", 500, mediaName);
						errorReported = true;
					}
				} catch (Exception e) {
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", -12 - 49) + e.toString(), null, Base64.copyValueOf("", -5 - 4), "", 404, mediaName);
					errorReported = true;
					container = null;
					
				}	
			}
		}
	}

	/**
	 * Open means a container was parsed; the readers being open is not enough.
	 */
	public boolean isOpen() {
		return container != null;
	}

	/**
	 * The container is cleared before the readers close, so isOpen turns false at once; a failure
	 * while closing is logged and the state resets below still run.
	 */
	public void close() {
		container = null;
		try {
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", -66 - 46)+e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		
		length = 0;
		
    	// Listeners are notified even when closing a reader threw.
    	appInstance.notifyMediaReaderClose(this, stream);
	}
	
    /**
     * Builds one AMF message, a name string followed by a mixed array of track and stream
     * properties, serializes it and stores it as the only ByteBuffer in metaData; with no
     * container, metaData becomes null.
     */
    protected void readMetadata()
    {
    	if (container == null){
            metaData = null;
            return;
    	}
    	
    	metaData = new ArrayList();

    	// Create metadata object
    	AMFDataMixedArray metaKeyArray = new AMFDataMixedArray();

    	QTAtommoov moovAtom = container.getMoovAtom();
    	
    	QTAtomtrak videoAtomTrak = moovAtom.getVideoTrack(trackIndexVideo);
        QTAtomstbl videoAtomStbl = videoAtomTrak==null ? null : videoAtomTrak.getMdiaAtom().getMinfAtom().getStblAtom();

        QTAtomtrak audioAtomTrak = moovAtom.getAudioTrack(trackIndexAudio);
        QTAtomstbl audioAtomStbl = audioAtomTrak==null ? null : audioAtomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
        
    	
    	AMFDataArray tracksArray = new AMFDataArray();
    	// One object per track holds the media timescale, the media duration, a constant string
    	// and an array of that track's data types.
    	for(int i=0;i<moovAtom.getTrakCount();i++) {
	    	QTAtomtrak atomTrak = moovAtom.getTrak(i);
	    	if (atomTrak != null) {
		    	AMFDataObj trackObj = new AMFDataObj();
		    	trackObj.put(FileChunk.getChars(115 - 86, ""), new AMFDataItem(atomTrak.getMdiaAtom().getTimescale()));
		    	trackObj.put(Base64.copyValueOf("", -24 - -18), new AMFDataItem(atomTrak.getMdiaAtom().getDuration()));
		    	trackObj.put(Base64.copyValueOf("", -32 - -1), new AMFDataItem(FileChunk.getChars(23 * 47, "")));
		    	AMFDataArray datatypeArray = new AMFDataArray();
		    	List<String> datatypes = atomTrak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
		    	for(String datatype : datatypes) {
		    		AMFDataObj datatypeObj = new AMFDataObj();
		    		datatypeObj.put(FileChunk.getChars(-36 - -56, ""), new AMFDataItem(datatype));
		    		datatypeArray.add(datatypeObj);
		    	}
		    	trackObj.put(FileChunk.getChars(43 * 13, ""), datatypeArray);
		    	tracksArray.add(trackObj);
	    	}
    	}
    	metaKeyArray.put(FileChunk.getChars(48 - -29, ""), tracksArray);
    	
    	
		// Audio channel count and sample-rate keys are written only when the selected audio track
		// has a sample table.
		if (audioAtomStbl != null)
		{
			metaKeyArray.put(FileChunk.getChars(61 * 17, ""), new AMFDataItem(audioAtomStbl.getAudioChannels()));
			metaKeyArray.put(Base64.copyValueOf("", 45 * 47), new AMFDataItem(audioAtomTrak.getMdiaAtom().getTimescale()));
		}

        if (videoAtomStbl != null)
        {
        	// The value is the video timescale divided by the value get(0, 1) returns from the
        	// time-to-sample table, for example 30000 / 1001 giving about 29.97; without that
        	// table it stays 0.0.
        	long timeScale = videoAtomTrak.getMdiaAtom().getTimescale();
        	double interframeDuration = 0.0;
        	if (videoAtomStbl.getTimeToSample() != null)
        		interframeDuration = ((double)timeScale / (long)videoAtomStbl.getTimeToSample().get(0, 1)); 
        	        	
        	metaKeyArray.put(FileChunk.getChars(-25 - 52, ""), new AMFDataItem(interframeDuration));
        }
        

		// Constant number entry written for every file.
		metaKeyArray.put(FileChunk.getChars(1282 / 221, ""), new AMFDataItem(2.0));
        
        if (videoAtomStbl != null) { 
        	
        	// AVC level and profile are written only when the video sample table has avcC data.
        	AVCCData avccData = videoAtomStbl.getAVCCData();

	        if (avccData != null)
	        {
	        	metaKeyArray.put(FileChunk.getChars(19 * 29, ""), new AMFDataItem(avccData.getAvcLevel()));
	        	metaKeyArray.put(Base64.copyValueOf("", 763 / 133), new AMFDataItem(avccData.getAvcProfile()));
	        }
        }
        
        // Each selected track contributes only the first of its data types.
        if (audioAtomStbl != null)
        	metaKeyArray.put(FileChunk.getChars(4 + 39, ""), new AMFDataItem(audioAtomStbl.getDataTypes().get(0)));        
        
        if (videoAtomStbl != null)
        	metaKeyArray.put(Base64.copyValueOf("", 77 + 86), new AMFDataItem(videoAtomStbl.getDataTypes().get(0)));	        
        
        // The first width and height pair follows useDisplaySize, and the next four entries always
        // carry frame and display sizes separately.
        if (videoAtomStbl != null)
	    {
	        if (useDisplaySize) {
		        metaKeyArray.put(FileChunk.getChars(35 * 27, ""), new AMFDataItem(videoAtomStbl.getDisplayWidth()));
		        metaKeyArray.put(FileChunk.getChars(23 - 13, ""), new AMFDataItem(videoAtomStbl.getDisplayHeight()));
	        }
	        else {
		        metaKeyArray.put(FileChunk.getChars(-45 - 28, ""), new AMFDataItem(videoAtomStbl.getFrameWidth()));
		        metaKeyArray.put(Base64.copyValueOf("", 57 * 27), new AMFDataItem(videoAtomStbl.getFrameHeight()));
	        }
	        
	        metaKeyArray.put(FileChunk.getChars(48 + 54, ""), new AMFDataItem(videoAtomStbl.getFrameWidth()));
	        metaKeyArray.put(Base64.copyValueOf("", 968 / 232), new AMFDataItem(videoAtomStbl.getFrameHeight()));
	        metaKeyArray.put(FileChunk.getChars(25 * 13, ""), new AMFDataItem(videoAtomStbl.getDisplayWidth()));
	        metaKeyArray.put(FileChunk.getChars(34 + 19, ""), new AMFDataItem(videoAtomStbl.getDisplayHeight()));
	        
	        // A frame rate of zero or less is left out of the metadata.
	        double frameRate = videoAtomStbl.getFrameRate();
	        if (frameRate > 0)
	        	metaKeyArray.put(FileChunk.getChars(215 / 70, ""), new AMFDataItem(frameRate));
	    }
        
       
        // Stores the moov atom's file offset plus 8, the size and type fields that begin a basic
        // atom.
        metaKeyArray.put(FileChunk.getChars(63 * 53, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));
        
    	// Each track's duration in seconds is its media duration divided by its timescale, for
    	// example 441000 / 44100 = 10.0 for audio.
    	double audioDuration = 0;
    	if (audioAtomTrak != null)
    	{
	    	long atomTimeScale = audioAtomTrak.getMdiaAtom().getTimescale();
	    	long atomDuration = audioAtomTrak.getMdiaAtom().getDuration();
	    	audioDuration = ((double)atomDuration / atomTimeScale);
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(371 / 74, "") + audioDuration + "" + atomTimeScale + "" + atomDuration);
    	}

    	double videoDuration = 0;
    	if (videoAtomTrak != null)
    	{
    		long atomTimeScale = videoAtomTrak.getMdiaAtom().getTimescale();
	    	long atomDuration = videoAtomTrak.getMdiaAtom().getDuration();
	    	videoDuration = ((double)atomDuration / atomTimeScale);
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(467 / 82, "") + videoDuration + "" + atomTimeScale + "" + atomDuration);
    	}

    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(93 + 82, "") + Math.max(audioDuration, videoDuration));
    	
    	// The longer track wins: audio 10.0 s and video 10.01 s give 10.01 s in the metadata and
    	// 10010 ms in the duration field.
    	double metaDuration = Math.max(audioDuration, videoDuration);
    	
    	duration = Math.round(metaDuration * 1000);
    	metaKeyArray.put(Base64.copyValueOf("", 740 / 127), new AMFDataItem(metaDuration));
    	
    	/* build metadata object */
    	AMFDataList amfList = new AMFDataList();
    	amfList.add(new AMFDataItem(FileChunk.getChars(444 / 143, "")));
    	amfList.add(metaKeyArray);
    	
    	byte[] ba = amfList.serialize();
    	ByteBuffer bb = ByteBuffer.wrap(ba);
    	metaData.add(bb);
    	
    	// The audio type switches to a one-byte header (0x2f) and audioCodec 2 when the data types
    	// contain the first type, or contain the second type while the track has no ESDS
    	// configuration.
    	if (audioAtomStbl != null) {
	   		List dataTypes = audioAtomStbl.getDataTypes();
	   		byte[] aac_config = getAudioCodecConfig(0);
	   		if (dataTypes.contains(Base64.copyValueOf("", 35 * 7))  || dataTypes.contains(FileChunk.getChars(60 + 121, "")) && aac_config == null) {
	   			audioType = 0x2f;
	   			audioExtraSize = 1;
	   			audioCodec = 2;
	   		}
    	}
    }
	
	/**
	 * Returns the duration cached by readMetadata; before any open it parses the file again
	 * through a fresh reader, leaving the reader's own state untouched.
	 */
	public long getDuration() {
		if(duration >= 0)
			return duration;
		
		double retval = 0.0;
		IRandomAccessReader inFile = null;
		try {
			// Any failure from here on, including a file with no moov atom, is swallowed and the
			// method returns 0.
			inFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			inFile.open();
	    	QTParseContext oContext = new QTParseContext();
	    	oContext.setClientId(stream.getClientId());
	    	QTMediaContainer qtContainer = QTUtils.parseQTMediaContainer(inFile, inFile.length(), oContext);
	    	
	    	QTAtomtrak videoAtomTrak = qtContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
	    	QTAtomtrak audioAtomTrak = qtContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
	    	
	    	double audioDuration = 0;
	    	if (audioAtomTrak != null)
	    	{
		    	long atomTimeScale = audioAtomTrak.getMdiaAtom().getTimescale();
		    	long atomDuration = audioAtomTrak.getMdiaAtom().getDuration();
		    	audioDuration = ((double)atomDuration / atomTimeScale);
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 93 + 20) + audioDuration + "" + atomTimeScale + "" + atomDuration);
	    	}

	    	double videoDuration = 0;
	    	if (videoAtomTrak != null)
	    	{
	    		long atomTimeScale = videoAtomTrak.getMdiaAtom().getTimescale();
		    	long atomDuration = videoAtomTrak.getMdiaAtom().getDuration();
		    	videoDuration = ((double)atomDuration / atomTimeScale);
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 31 + 93) + videoDuration + "" + atomTimeScale + "" + atomDuration);
	    	}
	    	// As in readMetadata, the longer of the audio and video track durations is used.
	    	retval = Math.max(audioDuration, videoDuration);
		} catch (Exception e) {
		}

		if (inFile != null) {
			try {
				inFile.close();
			} catch (Exception e) {
			}
		}
		inFile = null;
		
		// Seconds are rounded to whole milliseconds, for example 10.0005 s gives 10001 ms.
		return Math.round(retval * 1000);
	}
	
	/**
	 * Without a container a default position is returned; otherwise the cursor's current audio,
	 * video and data sample numbers.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.getDataSample());
	}

	/**
	 * The argument must be an H264StreamPosition; a negative sample number leaves that track's
	 * cursor position unchanged.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {
		if (container == null)
			return;
		H264StreamPosition sp = (H264StreamPosition) streamPosition;
		long audioSamplePos = sp.getAudioSample();
		long videoSamplePos = sp.getVideoSample();
		long dataSamplePos = sp.getDataSample();	
		if (audioSamplePos >= 0)
			cursor.setAudioSample(audioSamplePos);
		if (videoSamplePos >= 0)
			cursor.setVideoSample(videoSamplePos);
		if (dataSamplePos >= 0)
			cursor.setDataSample(dataSamplePos);
	}

	/**
	 * Reports the sample reader's current length, not the length field recorded in open.
	 */
	public long getLength() {
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public List getMetadata() {
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}
	
	/**
	 * Moves every track back to sample 0; does nothing when not open.
	 */
	public void rewind() {
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before the real seek.
	 */
	public PlaylistSeekResult seek(long timeMillis, int seekType) {

		if (timeMillis <= 0)
			timeMillis = 0;
		
		return internalSeek(timeMillis, seekType);
	}
	
	/**
	 * Maps a millisecond time to sample numbers on each track present, looks for a video key frame
	 * near the video sample, and fills a PlaylistSeekResult with both the key-frame start position
	 * and the exact positions.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecodeReq, int seekType) {
		PlaylistSeekResult retResult = new PlaylistSeekResult(seekTimecodeReq);
		if (container == null)
			return retResult;
		long audioSamplePos = -1;
		long videoKeySamplePos = -1;
		long videoSamplePos = -1;
		long dataSamplePos = -1;
		// Each track converts milliseconds to its own timecode scale first and then to a sample
		// number, so the three sample numbers refer to the same instant.
		if (cursor.containsAudio())
			audioSamplePos = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(seekTimecodeReq));
		if (cursor.containsData())
			dataSamplePos = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(seekTimecodeReq));
		if (cursor.containsVideo())
		{
			// Seek types 1 to 3 pass through to videoFindKeySample; any other type finds no key
			// sample, and the video stream position becomes (-1,-1,-1).
			videoSamplePos = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(seekTimecodeReq));
			// the seek type selects how the key frame is searched
			switch (seekType)
			{
			case 1:
				videoKeySamplePos = cursor.videoFindKeySample(videoSamplePos, 1);
				break;
			case 2:
				videoKeySamplePos = cursor.videoFindKeySample(videoSamplePos, 2);
				break;
			case 3:
				videoKeySamplePos = cursor.videoFindKeySample(videoSamplePos, 3);
				break;
			}
		}
		
		// From the key sample's timecode the audio and data samples at the same time are found,
		// giving a starting point where all tracks line up with the key frame.
		if (videoKeySamplePos >= 0) {
	        long seekTimecodeVid = cursor.videoSampleToTimecode(videoKeySamplePos);
	        long seekTimeMillisVid = cursor.videoTimecodeToTimeMillis(seekTimecodeVid);		
		
	        long seekTimecodeAud = cursor.audioTimeMillisToTimecode(seekTimeMillisVid);
			long audioSamplePos2 = cursor.audioTimecodeToSample(seekTimecodeAud);

			long seekTimecodeData = cursor.dataTimeMillisToTimecode(seekTimeMillisVid);
			long dataSamplePos2 = cursor.dataTimecodeToSample(seekTimecodeData);
	        
			long seekTimecodeAudPlayed = cursor.audioSampleToTimecode(audioSamplePos2);
			
			// When the chosen audio sample starts before the key frame's timecode, audio moves one
			// sample forward if that sample exists.
			if (seekTimecodeAudPlayed < seekTimecodeVid) {				
				if(cursor.getAudioSampleValid(audioSamplePos2 + 1)) {
					audioSamplePos2++;
					seekTimecodeAudPlayed = cursor.audioSampleToTimecode(audioSamplePos2);
				}
			}
			
	        retResult.setVideoStreamPos(new H264StreamPosition(audioSamplePos2, videoKeySamplePos, dataSamplePos2));
	        
	        // The result video timecode is the earlier of the audio and key-frame times in
	        // milliseconds, or the key-frame time alone when there is no audio.
	        if (audioSamplePos >= 0)
	        	retResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(seekTimecodeAudPlayed), seekTimeMillisVid));
	        else
	        	retResult.setResultVideoTimecode(seekTimeMillisVid);
	        
	        cursor.resetVideoAtEnd();
		} else
			retResult.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));

        // The result timecode comes from the exact positions, not the key frame: the earlier of
        // the audio and video sample times when both exist, otherwise whichever exists, or 0 for
        // no audio or video.
        long seekTimeMillis = 0;
        if (audioSamplePos >= 0 && videoSamplePos >= 0)
        {	
	        long seekTimecode = cursor.audioSampleToTimecode(audioSamplePos);
	        seekTimeMillis = cursor.audioTimecodeToTimeMillis(seekTimecode);
	        
	        seekTimecode = cursor.videoSampleToTimecode(videoSamplePos);
	        seekTimeMillis = Math.min(seekTimeMillis, cursor.videoTimecodeToTimeMillis(seekTimecode));
	        
	        cursor.resetAudioAtEnd();
	        cursor.resetVideoAtEnd();
        }
        else if (videoSamplePos >= 0)
        {
	        long seekTimecode = cursor.videoSampleToTimecode(videoSamplePos);
	        seekTimeMillis = cursor.videoTimecodeToTimeMillis(seekTimecode);		
	        
	        cursor.resetVideoAtEnd();
        }
        else if (audioSamplePos >= 0)
        {
	        long seekTimecode = cursor.audioSampleToTimecode(audioSamplePos);
	        seekTimeMillis = cursor.audioTimecodeToTimeMillis(seekTimecode);

	        cursor.resetAudioAtEnd();
        }  
		if (dataSamplePos >= 0)
			cursor.resetDataAtEnd();
		
        // The exact sample positions become the main result, while the key-frame-aligned positions
        // were stored as the video stream position above.
        retResult.setResults(new H264StreamPosition(audioSamplePos, videoSamplePos, dataSamplePos), 
        		seekTimeMillis, 
        		8, 
        		1);
        
        retResult.setResultTimecode(seekTimeMillis);
        retResult.setSearchTimecode(seekTimecodeReq);
        
        return retResult;
	}

	/**
	 * Grows the work buffer only; a smaller chunk size keeps the larger buffer, and a larger one
	 * replaces it without copying its contents.
	 */
	protected void checkWorkBuffer(int chunkSize) {
		boolean reBuffer = false;
		if (chunkWorkBuffer == null)
			reBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			reBuffer = true;
		if (reBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}
	
	/**
	 * Arms the one-shot flags; writeGeneratedKeyFrame or sendVideoTrakData clears the
	 * enhanced-seek flag the first time it reads it.
	 */
	public void startPlayback() {
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion, called with an
	 * empty version array, does not return a negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
	    IClient client = stream.getClient();
		if (client != null) {
			return client.testFlashVersion(new int[] {}) >= 0;
		}
		return false;
	}
	
	/**
	 * Prefers the sample description recorded with the read-ahead packet, falling back to the
	 * cursor's; the lookup can block while a read-ahead request completes.
	 */
	protected long getSampleDesc(H264Cursor pCursor, long sampleNum, int mediaType) {
		long sampleDesc = 0;
		
		H264ReadAheadPacket raPacket = getReadAheadPacket(mediaType, sampleNum);
		if (raPacket != null)
			sampleDesc = raPacket.getSampleDesc();
		else {
			sampleDesc = pCursor.getSampleDesc();
		}
		return sampleDesc;
	}

	/**
	 * Writes the video frames needed after a seek, all at the seek time: the first video packet
	 * carries an absolute timecode and later ones a delta of 0, so the client gets the key frame
	 * and following frames at one instant.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outFile, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor plCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], FastPlaySettings fastPlaySettings, boolean stripMeta) {
		
		if (container == null)
			return 0;
		 
		int totalSize = 0;
		boolean firstVidSend = true;
		int videoSentCount = 0;
		// The enhanced-seek flag is taken and cleared here so that sendVideoTrakData called in
		// this pass does not send its own commands.
		boolean doEnhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		// With seek target 4 the loop keeps sending video until the cursor's video sample reaches
		// the seek start position's video sample; with no seek start position that value is -1.
		long waitForVideoSample = plCursor.getSeekStartStreamPos()==null ? -1 : ((H264StreamPosition)plCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = plCursor.getSeekTarget();
		// The forced video timecode is read once for the whole pass and then cleared on the
		// playlist cursor.
		long isSeekNearPass1TC = plCursor.getForceVideoTC();
		plCursor.setForceVideoTC(-1);
		
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		int outputBufferSize = plCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(outputBufferSize);
		// Sets the reader direction to 1 before reading, as the other forward writers do.
		videoFileStream.setDirecton(1);
		
		// Each pass handles one sample under the lock; the loop goes on only through continue, and
		// a break inside the switch leaves just the switch, after which the cursor still advances.
		while(true) {
			synchronized (lock) {
				if (plCursor.isBreakLoop())
					break;
				if (!cursor.isAtEnd())
				{
					// The header slots are refilled for every sample: timecode, message type and
					// the first payload byte getFirstByte derives from the current sample.
					chunkHeaderValues[2] = (int) cursor.getTimeMillis();
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = getFirstByte(cursor);
					long sampleNum = cursor.getSample();
					int packetSize = 0;
	                long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
	                
	                long absTC = 0;
	                // The timecode is treated as unsigned 32 bits, so an int that wrapped negative
	                // still gives a positive absolute time.
	                absTC = chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
					
					switch (chunkHeaderValues[0])
					{
					// Audio and data samples are skipped here without output, but the cursor still
					// moves past them.
					case 8:
						break;

					case 9:
						if (!stream.isReceiveVideo())
							break;
						boolean sendTCAbs = plCursor.isSendAbsVideoTC();
						// Only the first video packet after a seek carries the absolute time, the
						// forced timecode plus the start offset; the flag is cleared so later
						// frames get delta 0.
						if (sendTCAbs) {
							chunkHeaderValues[2] = (int)(isSeekNearPass1TC + plCursor.getStartTCOffset());
							absTC = isSeekNearPass1TC;
							plCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;

						// Every frame records the forced seek time, not the sample's own time, as
						// the last video timecode.
						plCursor.setLastVideoTC(isSeekNearPass1TC);
						plCursor.incVideoPacketCount();
						if (stripMeta)
							chunkHeaderValues[2] = 0;
						
						if (firstVidSend)
						{
							// The mode 0 enhanced command goes just before the first video frame;
							// the matching mode 1 command is written after the loop.
							if (enhancedSeekCapable && doEnhancedSeek){
								totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendTCAbs, stream, outFile, amfVideoObj, curMetrics, outputBufferSize);
							}
							firstVidSend = false;
						}
						
						// When the sample description differs from the one last sent, the avcC
						// configuration for the new description is written first unless
						// compareAndSetVideoCodecConfig returns true.
						if (sampleDesc != plCursor.getVideoSampleDesc()) {
							
							byte[] sampleData = getVideoCodecConfig(sampleDesc);

							if (!plCursor.compareAndSetVideoCodecConfig(sampleData)) {
								// When the configuration went out it carried the absolute
								// timecode, so the frame that follows uses delta 0 and no forced
								// full header.
								int dataSize = sendVideoTrakData(chunkHeaderValues[2], sendTCAbs, stream, outFile, amfVideoObj, plCursor, writeControl, writeResults, curMetrics, stripMeta, sampleData);
								if (dataSize > 0) {
									sendTCAbs = false;
									chunkHeaderValues[2] = 0;
								}
							}
							
							plCursor.setVideoSampleDesc(sampleDesc);
						}

						// The frame is written with its payload from the read-ahead buffers, and
						// its size counts toward the video byte and packet metrics in slots 2 and
						// 3.
						packetSize = directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfVideoObj, chunkWorkBuffer, outputBufferSize, cursor, false);
						totalSize += packetSize;
						writeResults.incVideoPackets();
						writeResults.setLastTC(isSeekNearPass1TC);
						curMetrics[2] += packetSize;
						curMetrics[3] += 1;
						
						videoSentCount++;
						
						break;
					case 15:
					case 18:
						break;
					}
					cursor.moveNextSample();
					// With any target but 4 the pass ends after the first video frame; with target
					// 4 it ends once the video sample reaches the wanted position.
					if (seekTarget != 4) {
						
						if (videoSentCount > 0)
							break;
						
					} else {
						if (cursor.getVideoSample() >= waitForVideoSample)
							break;
					}
					continue;
				}
				writeResults.setHitEnd(true);
			}
			break;
		}
		// The closing mode 1 command is written only when at least one video frame was sent and
		// the opening command could have been written.
		if (!firstVidSend && enhancedSeekCapable && doEnhancedSeek)
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outFile, amfVideoObj, curMetrics, outputBufferSize);

		
		writeResults.setTotalSize(totalSize);
		
		return totalSize;			
	}
	
	/**
	 * Audio frames use audioType; video frames use 0x17 for key frames and 0x27 otherwise, the
	 * values FLVUtils.getFrameType later reads; data frames and unknown types get 0.
	 */
	public byte getFirstByte(H264Cursor pCursor) {
		byte firstByte = 0;
		
		switch (pCursor.getCurrentType())
		{
		case 8:
			firstByte = (byte) audioType;
			break;
		case 9:
			firstByte = (byte) (pCursor.isKeyFrame() ? 0x17 : 0x27);
			break;
		case 15:
		case 18:
			firstByte = 0;
			break;
		}
		
		return firstByte;
	}
	
	/**
	 * Writes a two-byte video message, the command byte and the mode, through directOutputBuf;
	 * returns 0 without writing when the stream has no client, and logs any exception, returning
	 * what was counted so far.
	 */
	protected int writeEnhancedCmd(int cmd, int mode, int tc, boolean doExtTimecode, IMediaStream stream, OutputStream outFile, AMFObj amfObj, long curMetrics[], int outputBufferSize) {
		
		int packetSize = 0;
		
	    IClient client = stream.getClient();
		if (client == null)
			return packetSize;

		IFasterByteArrayWriteControl fbaControl = null;
		if (outFile instanceof IFasterByteArrayWriteControl)
			fbaControl = (IFasterByteArrayWriteControl)outFile;	

    	try
    	{
    		// When the output supports write control, the message is bracketed by writeControl
    		// calls, using 1 for mode 0 and 2 for any other mode.
    		if (fbaControl != null)
    			fbaControl.writeControl(stream.getSrc(), true, mode == 0 ? 1 : 2, null);
    		
	    	int[] dataHeader = new int[5];
	    	dataHeader[1] = 0;
	    	dataHeader[2] = tc;
	    	dataHeader[0] = 9;
	    	
	    	byte[] addData = new byte[2];
	    	addData[0] = (byte)cmd;
	    	addData[1] = (byte)(mode & 0xFF);
	    	
	    	dataHeader[1] = 2;
	    	packetSize = directOutputBuf(dataHeader, doExtTimecode, stream.getSrc(), outFile, amfObj, chunkWorkBuffer, outputBufferSize, addData);
			curMetrics[2] += packetSize;
			curMetrics[3] += 1;

			
    		if (fbaControl != null)
    			fbaControl.writeControl(stream.getSrc(), false, mode  == 0 ? 1 : 2, null);
    	} catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(117 + 95, "")+e.toString());
    	}
		
		return packetSize;
	}

	/**
	 * Only video (type 9) writes anything: a five-byte video message 0x17, 1, 0, 0, 0 with no
	 * sample data, at the given timecode; audio and data types return 0.
	 */
	public int sendZeroLengthPacket(int pktType, int tc, boolean doExtTimecode, IMediaStream stream, OutputStream outFile, AMFObj amfObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], boolean stripMeta) {
		
		int packetSize = 0;
		
		switch (pktType)
		{
		case 9:
			
			byte[] videoData = null;
    				    	
	    	QTAtomminf minfAtom = null;
	    	QTAtomstbl stblAtom = null;
	    	QTAtommdia mdiaAtom = null;
	    	QTAtomtrak trakAtom = null;
	    	
	    	QTAtommoov moovAtom = container.getMoovAtom();
	    	if (moovAtom != null) {
		    	trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
		    	if (trakAtom != null) {
			    	mdiaAtom = trakAtom.getMdiaAtom();
			    	if (mdiaAtom != null) {
				    	minfAtom = mdiaAtom.getMinfAtom();
				    	if (minfAtom != null) {
					    	stblAtom = minfAtom.getStblAtom();
					    	if (stblAtom != null) {
						    	long sampleDesc = plCursor.getVideoSampleDesc();
						    	// A negative sample description, recorded before any description
						    	// was set, is treated as description 0.
						    	if (sampleDesc < 0)
						    		sampleDesc = 0;
						    	int sd = (int)sampleDesc;
						    	AVCCData avccData = stblAtom.getAVCCData(sd);
						    	if (avccData != null) {
						    		videoData = avccData.getAvccBytes();
						    	}
					    	}
					    }
				    }
		    	}
	    	}
			
	    	// Uses the container without a null check, so the reader must be open before this is
	    	// called.
	    	int outputBufferSize = plCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(outputBufferSize);
	    	byte zeroBytes[] = new byte[5];
	    	int zbOffset = 0;
	    	
	    	int[] dataHeader = new int[5];
	    	dataHeader[1] = 0;
	    	dataHeader[2] = tc;
	    	dataHeader[0] = 9;
	    	
	    	zeroBytes[zbOffset++] = (byte) 0x17;
	    	zeroBytes[zbOffset++] = 1;
	    	zeroBytes[zbOffset++] = 0;
	    	zeroBytes[zbOffset++] = 0;
	     	zeroBytes[zbOffset++] = 0;
	    	
	    	dataHeader[1] = zbOffset;
	    	packetSize = directOutputBuf(dataHeader, doExtTimecode, stream.getSrc(), outFile, amfObj, chunkWorkBuffer, outputBufferSize, zeroBytes);
			curMetrics[2] += packetSize;
			curMetrics[3] += 1;
			break;
			
		case 8:
			break;
		case 15:
		case 18:
			break;
		}
		return packetSize;
	}
	
	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the avcC
	 * bytes of the given sample description, or null as soon as any level is missing; the
	 * container itself must not be null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		
		byte[] retVal = null;
    	QTAtommoov moovAtom = container.getMoovAtom();
    	
    	if (moovAtom != null) {
	    	
	    	QTAtomtrak atomTrak = moovAtom.getVideoTrack(trackIndexVideo);
	    	if (atomTrak != null) {
	    		
	    		QTAtommdia mdiaAtom = atomTrak.getMdiaAtom();
	    		if (mdiaAtom != null) {
	    			
	    			QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
	    			if (minfAtom != null) {
	    				
	    		    	QTAtomstbl stblAtom = minfAtom.getStblAtom();
	    		    	if (stblAtom != null)
	    		    	{
	    		    		AVCCData avccData = stblAtom.getAVCCData((int)sampleDesc);
	    		    		if (avccData != null)
	    		    			retVal = avccData.getAvccBytes();
	    		    	}
	    		    }
	    		}
	    	}
    	}
    	
    	return retVal;
	}
	

	
	/**
	 * Writes a five-byte video message 0x17, 2, 0, 0, 0 at the given timecode and then, when
	 * configuration bytes are given, the configuration message 0x17, 0, 0, 0, 0 followed by those
	 * bytes; returns the total bytes written.
	 */
	public int sendVideoTrakData(int tc, boolean doExtTimecode, IMediaStream stream, OutputStream outFile, AMFObj amfObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], boolean stripMeta, byte[] dataBytes) {
		
		int packetSize = 0;

		
		// Clears the enhanced-seek flag, so the 'R' commands wrap only the first configuration
		// sent after startPlayback.
		boolean doEnhance = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		
        int outputBufferSize = plCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(outputBufferSize);
    	// One array serves both messages, sized for the five header bytes plus the configuration
    	// bytes; only the first five bytes go out in the first message.
    	byte zeroBytes[] = new byte[5 + (dataBytes == null ? 0 : dataBytes.length)];
    	int zbOffset = 0;
    	int localSize = 0;
    			
		if (doEnhance) {
			packetSize += writeEnhancedCmd('R', 0, tc, doExtTimecode, stream, outFile, amfObj, curMetrics, outputBufferSize);
		}
    	
    	int[] dataHeader = new int[5];
    	dataHeader[1] = 0;
    	dataHeader[2] = tc;
    	dataHeader[0] = 9;
    	
    	
		zeroBytes[zbOffset++] = (byte) 0x17;
    	zeroBytes[zbOffset++] = 2;
    	zeroBytes[zbOffset++] = 0;
    	zeroBytes[zbOffset++] = 0;
     	zeroBytes[zbOffset++] = 0;
     	
    	dataHeader[1] = zbOffset;
    	localSize = directOutputBuf(dataHeader, doExtTimecode, stream.getSrc(), outFile, amfObj, chunkWorkBuffer, outputBufferSize, zeroBytes);
    	packetSize += localSize;
		curMetrics[2] += localSize;
		curMetrics[3] += 1;
		
    	if (doEnhance)
    		packetSize += writeEnhancedCmd('R', 1, tc, doExtTimecode, stream, outFile, amfObj, curMetrics, outputBufferSize);
    	
		// The configuration message uses timecode 0 without forcing a full header, so it reads as
		// a delta of 0 after the message before it.
		if (dataBytes != null) {
			
			zeroBytes[0] = (byte) 0x17;
			zeroBytes[1] = 0;
			zeroBytes[2] = 0;
			zeroBytes[3] = 0;
			zeroBytes[4] = 0;
			zbOffset = 5;
	
			System.arraycopy(dataBytes, 0, zeroBytes, 5, dataBytes.length);
			
			dataHeader[1] = zeroBytes.length;
	    	dataHeader[2] = 0;
	    	
	    	// While enhanced seek is on, the configuration message is written twice.
	    	int mCount = (doEnhance ? 2 : 1);
	    	for (int times = 0; times < mCount; times ++) {
		    	localSize = directOutputBuf(dataHeader, false, stream.getSrc(), outFile, amfObj, chunkWorkBuffer, outputBufferSize, zeroBytes);
		    	packetSize += localSize;
		    	curMetrics[2] += localSize;
		    	curMetrics[3] += 1;
	    	}
		}
		
		return packetSize;
	}

	
	
	/**
	 * Same walk as getVideoCodecConfig for the selected audio track, returning the ESDS specData
	 * bytes of the given sample description or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc) {
		byte[] retVal = null;
    	QTAtommoov moovAtom = container.getMoovAtom();
    	
    	if (moovAtom != null) {
	    	
	    	QTAtomtrak atomTrak = moovAtom.getAudioTrack(trackIndexAudio);
	    	if (atomTrak != null) {
	    		
	    		QTAtommdia mdiaAtom = atomTrak.getMdiaAtom();
	    		if (mdiaAtom != null) {
	    			
	    			QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
	    			if (minfAtom != null) {
	    				
	    		    	QTAtomstbl stblAtom = minfAtom.getStblAtom();
	    		    	if (stblAtom != null)
	    		    	{
	    		    		ESDSData esdsData = stblAtom.getESDSData((int)sampleDesc);
	    		    		if (esdsData != null)
	    		    			retVal = esdsData.specData;
	    		    	}
	    		    }
	    		}
	    	}
    	}
    	
    	return retVal;
	}
	
	/**
	 * Writes an audio message of 0xaf, 0 and the configuration bytes at the given timecode,
	 * counted in metrics slots 0 and 1; with null bytes nothing is written and 0 is returned.
	 */
	public int sendAudioTrakData(int tc, boolean doExtTimecode, IMediaStream stream, OutputStream outFile, AMFObj amfObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], boolean stripMeta, byte[] dataBytes) {
		
		int packetSize = 0;
		
		if (dataBytes != null) {
		
	        int outputBufferSize = plCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(outputBufferSize);
			int dataHeader[] = new int[5];
			dataHeader[1] = 0;
			dataHeader[2] = tc;
			dataHeader[0] = 8;
			byte[] data = new byte[dataBytes.length + 2];
			// The first byte is fixed at 0xaf here even when readMetadata changed audioType.
			data[0] = (byte)0xaf;
			data[1] = 0;
			System.arraycopy(dataBytes, 0, data, 2, dataBytes.length);
			
			dataHeader[1] = data.length;
			packetSize = directOutputBuf(dataHeader, doExtTimecode, stream.getSrc(), outFile, amfObj, chunkWorkBuffer, outputBufferSize, data);
			curMetrics[0] += packetSize;
			curMetrics[1] += 1;
		}
		
		return packetSize;
	}
		
	/**
	 * Uses the fast-play writer only when fast-play settings are given with a direction other than
	 * 0; otherwise it writes normal forward packets.
	 */
	public int writePackets(IMediaStream stream, OutputStream outFile, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], FastPlaySettings fastPlaySettings, boolean stripMeta) {
		
		if (container == null)
			return 0;
		 
		int retSize = 0;

		if (fastPlaySettings != null) {
			if (fastPlaySettings.getDirection() == 0)
				retSize = writePackets(stream, outFile, amfAudioObj, amfVideoObj, amfDataObj, plCursor, writeControl, writeResults, curMetrics, stripMeta);
			else
				retSize = writePacketsFastPlay(stream, outFile, amfAudioObj, amfVideoObj, amfDataObj, plCursor, writeControl, writeResults, curMetrics, fastPlaySettings, stripMeta);
		} else {
			retSize = writePackets(stream, outFile, amfAudioObj, amfVideoObj, amfDataObj, plCursor, writeControl, writeResults, curMetrics, stripMeta);
		}
				
		return retSize;			
	}

	
	/**
	 * Writes samples forward in file order as chunked messages, each track with delta timecodes
	 * against its own last timecode after one absolute start, and stops after the first video
	 * frame or 21 samples, or once the write control's maximum timecode is reached.
	 */
	public int writePackets(IMediaStream stream, OutputStream outFile, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], boolean stripMeta) {
		
		int packetSize = 0;
		int totalSize = 0;
		boolean hasReadVideo = false;
		int totalPackets = 0;
		
		// A maximum timecode of 0 means no time limit, which switches the stop rule at the end of
		// each pass to the packet count.
		long destWriteTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		int outputBufferSize = plCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(outputBufferSize);
		
		while(true) {
			synchronized (lock) {
				if (plCursor.isBreakLoop())
					break;
				
				if (!cursor.isAtEnd())
				{
					chunkHeaderValues[2] = (int) cursor.getTimeMillis();
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = getFirstByte(cursor);
					long sampleNum = cursor.getSample();
                    long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
 
	                long absTC = 0;
	                absTC = chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
					
                    // A sample at or past the limit ends the loop before anything is written, so
                    // it stays under the cursor for the next call.
                    if (destWriteTC > 0)
                    	if (absTC >= destWriteTC)
                    		break;
                    
					switch (chunkHeaderValues[0])
					{
					case 8:
					{
						// Audio is skipped, but still advanced past, when the stream does not
						// receive audio or the write control skips or filters audio.
						if (!stream.isReceiveAudio())
							break;
						if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;
						// The first audio message sends the sample time plus the start offset as
						// an absolute timecode; a negative result drops the sample and leaves the
						// flag set. Later messages carry the gap to the last audio time, for
						// example 1023 - 1000 = 23.
						boolean sendTCAbs = plCursor.isSendAbsAudioTC();
						if (plCursor.isSendAbsAudioTC()) {
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + plCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							plCursor.setSendAbsAudioTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(absTC - plCursor.getLastAudioTC() & 0x00000000FFFFFFFFL);
						
						if (chunkHeaderValues[2] >= 0) {
							if (stripMeta)
								chunkHeaderValues[2] = 0;
							
	                        // The audio configuration is re-sent when the sample description
	                        // changes and compareAndSetAudioCodecConfig returns false; a
	                        // configuration that went out takes over the absolute timecode and the
	                        // frame follows with delta 0.
	                        if (sampleDesc != plCursor.getAudioSampleDesc()) {
	                        	byte[] sampleData = getAudioCodecConfig(sampleDesc);
	                        	if (!plCursor.compareAndSetAudioCodecConfig(sampleData)) {
	                        		int dataSize = sendAudioTrakData(chunkHeaderValues[2], sendTCAbs, stream, outFile, amfAudioObj, plCursor, writeControl, writeResults, curMetrics, stripMeta, sampleData);
	                        		if (dataSize > 0) {
	                        			sendTCAbs = false;
	                        			chunkHeaderValues[2] = 0;
	                        		}
	                        	}
	                        	plCursor.setAudioSampleDesc(sampleDesc);
	                        }
	                        
	                        // The last audio timecode is updated before writing, so the next audio
	                        // delta is measured from this sample.
	                        plCursor.setLastAudioTC(absTC);
	                        plCursor.incAudioPacketCount();
	                        
							packetSize = directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfAudioObj, chunkWorkBuffer, outputBufferSize, cursor, false);
							totalSize += packetSize;
							writeResults.incAudioPackets();
							curMetrics[0] += packetSize;
							curMetrics[1] += 1;
						}
						break;
					}
					case 9:
					{
						// Video is skipped when the stream does not receive video, unless the
						// codec is 7, in which case frames still go out without payload.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;
						// While the playlist cursor waits for a key frame, every video sample
						// whose frame type is not 1 is dropped.
						if (plCursor.isWaitForKeyFrame()) {
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							plCursor.setWaitForKeyFrame(false);
						}
						boolean sendTCAbs = plCursor.isSendAbsVideoTC();
						// The first video message after a start or seek uses the forced seek
						// timecode when one is set, otherwise the sample time, plus the start
						// offset; later messages carry the gap to the last video timecode.
						if (plCursor.isSendAbsVideoTC())
                        {
                            long forceSendTC = plCursor.getForceVideoTC();
                            if (forceSendTC >= 0)
                            {
                            	chunkHeaderValues[2] = (int)(forceSendTC + plCursor.getStartTCOffset());
                            	absTC = forceSendTC;
                            } else {
                            	chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + plCursor.getStartTCOffset());
                            }
                            
                            if (chunkHeaderValues[2] < 0)
                            	break;
                            plCursor.setForceVideoTC(-1);
                            plCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(absTC - plCursor.getLastVideoTC() & 0x00000000FFFFFFFFL);
						
						// The write control gets the frame's first byte and can reject the frame;
						// a rejected frame still advances the cursor and is counted in metrics
						// slots 6 and 7 instead of 2 and 3.
						boolean testFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && testFrame) {
							if (stripMeta)
								chunkHeaderValues[2] = 0;
							
	                        if (sampleDesc != plCursor.getVideoSampleDesc()) {
	                        	byte[] sampleData = getVideoCodecConfig(sampleDesc);
	                        	if (!plCursor.compareAndSetVideoCodecConfig(sampleData)) {
	                        		int dataSize = sendVideoTrakData(chunkHeaderValues[2], sendTCAbs, stream, outFile, amfVideoObj, plCursor, writeControl, writeResults, curMetrics, stripMeta, sampleData);
	                        		if (dataSize > 0) {
	                        			sendTCAbs = false;
	                        			chunkHeaderValues[2] = 0;
	                        		}
	                        		totalSize += dataSize;
	                        	}
	                        	plCursor.setVideoSampleDesc(sampleDesc);
	                        }
	                        
	                        plCursor.setLastVideoTC(absTC);
	                        plCursor.incVideoPacketCount();
	                        
	                        // with video reception off, AVC frames still go out without their payload
	                        boolean noData = !stream.isReceiveVideo() && videoCodec == 7;
							packetSize = directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfVideoObj, chunkWorkBuffer, outputBufferSize, cursor, noData);
							totalSize += packetSize;
							writeResults.incVideoPackets();
							
							// the last video sample is repeated once without payload
							if (videoSampleCount > 0 && sampleNum == videoSampleCount - 1) {
								totalSize += directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfVideoObj, chunkWorkBuffer, outputBufferSize, cursor, true);
								writeResults.incVideoPackets();
							}
							hasReadVideo = true;
							curMetrics[2] += packetSize;
							curMetrics[3] += 1;
							break;
						}
						if (!testFrame) {
							curMetrics[6] += chunkHeaderValues[1];
							curMetrics[7] += 1;
						}
						break;
					}
					case 15:
					case 18:
					{
						// Data messages follow the same absolute-then-delta pattern as audio,
						// against the last broadcast timecode, and are counted in metrics slots 4
						// and 5.
						boolean sendTCAbs = plCursor.isSendAbsBroadcastTC();
						if (plCursor.isSendAbsBroadcastTC()) {
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + plCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							plCursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(absTC - plCursor.getLastBroadcastTC() & 0x00000000FFFFFFFFL);
						
						plCursor.setLastBroadcastTC(absTC);
						plCursor.incDataPacketCount();
						if (stripMeta)
							chunkHeaderValues[2] = 0;
						
						packetSize = directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfDataObj, chunkWorkBuffer, outputBufferSize, cursor, false);
						totalSize += packetSize;
						curMetrics[4] += packetSize;
						curMetrics[5] += 1;
						break;
					}
					}
					
					// Records the last timecode and advances after every sample, written or
					// skipped.
					writeResults.setLastTC(absTC);
					totalPackets += 1;
					cursor.moveNextSample();
					// Without a time limit the call returns after a video frame or after 21
					// samples; with one, after the first sample at or past the limit.
					if (destWriteTC == 0) {
						if (hasReadVideo || totalPackets > 20)
							break;
					} else {
						if (absTC >= destWriteTC)
							break;
						
					}
					continue;
				}
				writeResults.setHitEnd(true);
			}
			break;
		}
		
		writeResults.setTotalSize(totalSize);
		
		return totalSize;			
	}

	/**
	 * Builds a video configuration packet of 0x17, 0, 0, 0, 0 followed by the avcC bytes, or null
	 * for null bytes; the timecode argument is not written into the packet.
	 */
	private final AMFPacket videoConfigPacket(int tc, byte[] dataBytes) {
		
		AMFPacket amfPacket = null;
		
		if (dataBytes != null) {
			amfPacket = new AMFPacket(9, 0, dataBytes.length + 5);
			byte[] data = amfPacket.getData();
			data[0] = (byte)0x17;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			amfPacket.addDataEx(dataBytes, 0, 5, dataBytes.length);
		}
		return amfPacket;
	}
	
	/**
	 * Builds an audio configuration packet of 0xaf, 0 followed by the ESDS bytes, or null for null
	 * bytes.
	 */
	private final AMFPacket audioConfigPacket(int tc, byte[] dataBytes) {
		
		AMFPacket amfPacket = null;

		if (dataBytes != null) {
			amfPacket = new AMFPacket(8, 0, dataBytes.length + 2);
			byte[] data = amfPacket.getData();
			data[0] = (byte)0xaf;
			data[1] = 0;
			amfPacket.addDataEx(dataBytes, 0, 2, dataBytes.length);
		}
		return amfPacket;
	}

	/**
	 * Writes only video key frames and data samples, moving forward or backward through the file,
	 * and compresses video time by the speed multiplier so the output timeline advances slower
	 * than the media's.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outFile, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], FastPlaySettings fastPlaySettings, boolean stripMeta) {
		
		int packetSize = 0;
		int totalSize = 0;
		
		double dblFWMultiplier = fastPlaySettings.getMultiplier();
		int fpDirection = fastPlaySettings.getDirection();
		long fpPlayFPS = Math.round(1000.0 / fastPlaySettings.getFps());
		long fpStartTC = fastPlaySettings.getStartTC();
		videoFileStream.setDirecton(fpDirection);
		// Playing backward first clears the cursor's D-frame and P-frame allowances.
		if (fpDirection < 0) {
			plCursor.setVideoCanDFrame(false);
			plCursor.setVideoCanPFrame(false);
		}
		int outputBufferSize = plCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(outputBufferSize);

		boolean hasReadVideo = false;

       	// As in writePackets, a sample at or past the maximum timecode ends the call before it is
       	// written.
       	long destWriteTC = writeControl.getMaxTC();
		
		while(true) {
			
			synchronized (lock) {
				if (plCursor.isBreakLoop())
					break;
				
				if (!cursor.isAtEnd())
				{
					chunkHeaderValues[2] = (int) cursor.getTimeMillis();
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = getFirstByte(cursor);
					long sampleNum = cursor.getSample();
                    long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
                    long absTC = chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
                    
                    if (destWriteTC > 0) {
                    	if (absTC >= destWriteTC)
                    		break;
                    }
                            			
					switch (chunkHeaderValues[0])
					{
					case 9:
						// The frame type comes from the first byte, where 1 marks a key frame as
						// set by getFirstByte.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (plCursor.isWaitForKeyFrame()) {
							if (frameType != 1)
								break;
							plCursor.setWaitForKeyFrame(false);
						}
						boolean writeFrame = true;  						
						boolean sendTCAbs = plCursor.isSendAbsVideoTC();
						// The first video message is absolute, as in writePackets, and also sets
						// the fast-play timeline start to that absolute time.
						if (plCursor.isSendAbsVideoTC())
                        {
                            long forceSendTC = plCursor.getForceVideoTC();
                            if (forceSendTC >= 0)
                            {
                            	chunkHeaderValues[2] = (int)(forceSendTC + plCursor.getStartTCOffset());
                            	absTC = forceSendTC;
                            } else {
                            	chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + plCursor.getStartTCOffset());
                            }
                            
                            if (chunkHeaderValues[2] < 0)
                            	break;
                            plCursor.setForceVideoTC(-1);
                            plCursor.setSendAbsVideoTC(false);
                            plCursor.setLastVideoFastTC(absTC);
						}
						else {
							// Later key frames get a delta that keeps the output time at the media
							// distance from the start divided by the multiplier: start 10000,
							// multiplier 4, last fast time 10000 and a frame at 14000 give 4000 /
							// 4 - 0 = 1000, and the last fast time becomes 11000.
							long tcDiff = plCursor.getLastVideoFastTC() - fpStartTC;
	                    	long absDiff = Math.abs(fpStartTC - absTC);
							long calcTS = Math.round((double)absDiff / dblFWMultiplier);
	                    	long diff = calcTS;
							diff -= tcDiff;
							// Only key frames are written after the first message; a frame at 6000
							// while playing backward from 10000 gives the same distance of 4000.
							writeFrame = frameType == 1;
	                    	if (writeFrame){
								chunkHeaderValues[2] = (int) (diff & 0xFFFFFFFFL);
	                    		plCursor.incLastVideoFastTC(diff);
	                    	}
						}
						if (writeFrame) {

							if (stripMeta)
								chunkHeaderValues[2] = 0;
							
	                        if (sampleDesc != plCursor.getVideoSampleDesc()) {

	                        	byte[] sampleData = getVideoCodecConfig(sampleDesc);

	                        	if (!plCursor.compareAndSetVideoCodecConfig(sampleData)) {
		                        	int dataSize = 0;
		                        	dataSize = sendVideoTrakData(chunkHeaderValues[2], sendTCAbs, stream, outFile, amfVideoObj, plCursor, writeControl, writeResults, curMetrics, stripMeta, sampleData);	                							            					
		                        	if (dataSize > 0) {
										sendTCAbs = false;
										chunkHeaderValues[2] = 0;
	            					}
	                        	}
		                        plCursor.setVideoSampleDesc(sampleDesc);
	                        }
	                        
	                        plCursor.setLastVideoTC(absTC);
	                        plCursor.incVideoPacketCount();
	                        
							packetSize = directOutput(chunkHeaderValues, sampleNum, sendTCAbs, stream.getSrc(), outFile, amfVideoObj, chunkWorkBuffer, outputBufferSize, cursor, false);
							totalSize += packetSize;
							
							curMetrics[2] += packetSize;
							curMetrics[3] += 1;
							writeResults.incVideoPackets();
							
							hasReadVideo = true;
							
							// Moving forward, a written frame allows P-frames and, when it was a
							// key frame, D-frames; a frame left out withdraws them.
							boolean canDFrame = frameType == 1;
							if (fpDirection > 0) {
								plCursor.setVideoCanPFrame(true);
								if (canDFrame)
									plCursor.setVideoCanDFrame(true);	
							}
						} else {
							if (fpDirection > 0) {
								plCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									plCursor.setVideoCanDFrame(false);
							}
						}
						break;
					// Audio is never written in fast play but is still stepped over.
					case 8:
						break;
						
					case 15:
					case 18:
						
				        // Data messages always carry an absolute timecode, the sample time plus
				        // the start offset passed through calcTCAdj; a negative sum drops the
				        // sample.
				        long dataTC = chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
				        dataTC += plCursor.getStartTCOffset();
				        
				        if (dataTC < 0)
				        	break;

						chunkHeaderValues[2] = (int) (plCursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);
						
						if (stripMeta)
							chunkHeaderValues[2] = 0;
						
						packetSize = directOutput(chunkHeaderValues, sampleNum, true, stream.getSrc(), outFile, amfDataObj, chunkWorkBuffer, outputBufferSize, cursor, false);
						totalSize += packetSize;
                    	plCursor.setLastBroadcastTC(absTC);
                    	plCursor.incDataPacketCount();
						
						curMetrics[4] += packetSize;
						curMetrics[5] += 1;
						
						break;
					}
											
					writeResults.setLastTC(absTC);
					// The cursor moves backward for a negative direction and forward otherwise.
					if (fpDirection < 0)
						cursor.movePrevSample();
					else
						cursor.moveNextSample();
					
					// The call goes on until a video frame was written, then stops unless a limit
					// is set and the adjusted time of this sample is still below it.
					if (!hasReadVideo)
						continue;
					
					if (destWriteTC != 0 && plCursor.calcTCAdj(absTC) < destWriteTC)
						continue;
						
					break;
				}
				writeResults.setHitEnd(true);
			}
			break;
		}
		
		writeResults.setTotalSize(totalSize);
		
		return totalSize;			
	}

    /**
     * Frames one sample as a chunked message: a header compressed against what amfObj last sent,
     * the optional extended timestamp, and the payload split into chunkSize pieces with a one-byte
     * or extended continuation header before each further piece; returns all bytes written.
     */
    protected int directOutput(int[] dataheader, long sampleNum, boolean forceSendTimecodeExt, int src, OutputStream outFile, AMFObj amfObj, byte[] buf, int chunkSize, H264Cursor pCursor, boolean noData) {
    	int retSize = 0;
    	try {
	    	// The timecode is read as an unsigned 32-bit value.
	    	long tc = (long)dataheader[2] & 0x00000000FFFFFFFFL;
	    	int mediaType = dataheader[0];
	    			    	
	    	int size = 0;
	    	int videoHeaderSize = 5;
	    	int boffset = 0;
	    	byte[] dataBuf = null;
	    	
	    	// The payload comes only from the read-ahead packet; when none holds the sample, the
	    	// size stays 0 and only the message header and the type's own header bytes are
	    	// written.
	    	H264ReadAheadPacket raPacket = getReadAheadPacket(mediaType, sampleNum);
	    	if (raPacket != null) {
	    		dataBuf = raPacket.getBuffer();
	    		boffset = raPacket.getBufferOffet();
	    		int raSize = (int)raPacket.getSize();
	    		// a data sample that starts with a zero byte is sent as type 15
	    		if (raSize > 0 && ((mediaType == 18 || mediaType == 15) && dataBuf[boffset] == 0))
	    			mediaType = 15;
	    		size = raSize;
	    	}

	    	// noData keeps the frame header but drops the sample payload.
	    	if (noData)
	    		size = 0;
	    	
    		dataheader[1] = size;
    		
	    	// Audio adds audioExtraSize header bytes and video adds five, so a 4000-byte video
	    	// sample becomes a 4005-byte message.
	    	int infoSize = 0;
    		if (mediaType == 8)
    			infoSize = audioExtraSize;
    		else if (mediaType == 9)
    			infoSize = videoHeaderSize;

    		
			size += infoSize;
	    	
	    	boolean extendTC = false;
	    	
	    	int headerSize = 1;
	    	
	    	
	    	// amfObj keeps the last stream id, size, type and timecode sent on this chunk stream,
	    	// and each header field is sent only when it changed or a full header is needed.
	    	int chunkStreamId = amfObj.getId();
	    	// A new chunk stream or a forced timecode makes every field go out, giving a full
	    	// 12-byte header.
	    	boolean newHeaderInfo = amfObj.isNew() | forceSendTimecodeExt;
	    	
	    	amfObj.setNew(false);
	    	buf[0] = (byte) (chunkStreamId & 0x000000FF);
	    	
	    	// A changed message stream id is written little-endian into bytes 8 to 11 and also
	    	// forces the size and type fields, so the header grows to 12 bytes.
	    	if (newHeaderInfo || amfObj.getSrc() != src) {	    		
	    		buf[8] = (byte) (src & 0x000000FF);
	    		buf[9] = (byte) ((src >> 8) & 0x000000FF);
	    		buf[10] = (byte) ((src >> 16) & 0x000000FF);
	    		buf[11] = (byte) ((src >> 24) & 0x000000FF);
	    		
	    		amfObj.setSrc(src);

	    		newHeaderInfo = true;
	    		headerSize += 4;
	    	}
			
	    	// Size goes big-endian into three bytes, then the message type; 10000 bytes of type 9
	    	// becomes 00 27 10 09.
	    	if (newHeaderInfo || amfObj.getSize() != size || amfObj.getType() != mediaType) {	    		
	    		buf[4] = (byte) ((size >> 16) & 0x000000FF);
	    		buf[5] = (byte) ((size >> 8) & 0x000000FF);
	    		buf[6] = (byte) ((size & 0x000000FF));
	    		buf[7] = (byte) mediaType;
	    		
	    		amfObj.setSize(size);
	    		amfObj.setType(mediaType);
	    		
	    		newHeaderInfo = true;
	    		headerSize += 4;
	    	}
	    	
	    	// Timecodes of 0xFFFFFF or more are sent as three 0xFF bytes followed by the full
	    	// 32-bit value after the header, for example 20000000.
	    	if (tc >= 0xFFFFFF) {
	    		buf[1] = (byte) 0xFF;
	    		buf[2] = (byte) 0xFF;
	    		buf[3] = (byte) 0xFF;
	    		extendTC = true;
	    	}
	    	else {
	    		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
	    		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
	    		buf[3] = (byte) (tc & 0x000000FF);
	    	}
	    	amfObj.setTimecode(tc);
    		
    		// The timecode field is always written here, so the header is 4, 8 or 12 bytes, for
    		// one of the three compressed header formats.
    		headerSize += 3;
	    	
        	boolean firstWrite = true;

        	// Chunk stream ids of 64 and above use a two-byte basic header holding id minus 64, or
        	// three bytes when that value is over 255, with the low byte first.
        	if (chunkStreamId >= 64) {
	    		int workChunkStreamId = chunkStreamId - 64;
	    		int extSize = workChunkStreamId > 255 ? 3 : 2;
	    		byte[] extDataBuf = new byte[extSize];
	    		
        		switch (headerSize) {
        		case 1 :
        			extDataBuf[0] = (byte) (0xC0 + (extSize - 2));
        			break;
        		case 4 :
        			extDataBuf[0] = (byte) (0x80 + (extSize - 2));
        			break;
        		case 8 :
        			extDataBuf[0] = (byte) (0x40 + (extSize - 2));
        			break;
        		case 12 :
        			extDataBuf[0] = (byte) (0x0 + (extSize - 2));
        			break;
        		}
        		extDataBuf[1] = (byte) (workChunkStreamId & 0x000000FF);
        		if (extSize == 3)
        			extDataBuf[2] = (byte) ((workChunkStreamId >> 8) & 0x000000FF);
	    		
	    		outFile.write(extDataBuf, 0, extSize);
	    		outFile.write(buf, 1, headerSize - 1);

        		retSize += headerSize + 1;
        	}
        	else {
	        	// For ids below 64 the header format goes into the top two bits of the first byte:
	        	// 0x80 for 4 bytes, 0x40 for 8 and none for 12.
	        	switch (headerSize) {
	        	case 1 :
	        		buf[0] = (byte) (buf[0] | 0xC0);
	        		break;
	        	case 4 :
	        		buf[0] = (byte) (buf[0] | 0x80);
	        		break;
	        	case 8 :
	        		buf[0] = (byte) (buf[0] | 0x40);
	        		break;
	        	}

				outFile.write(buf, 0, headerSize);
				
	        	retSize += headerSize;
        	}
        	
        	if (extendTC) {
        		
        		buf[0] = (byte) ((tc >> 24) & 0x000000FF);
        		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
        		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
        		buf[3] = (byte) (tc & 0x000000FF);
        		
				outFile.write(buf, 0, 4);
				retSize += 4;
        	}
        	
        	// Each piece is at most chunkSize bytes: 10000 bytes with a chunk size of 4096 go out
        	// as 4096, 4096 and 1808, with two continuation headers in between.
        	if (size > 0)
        	{
	        	int readCount = size;
				firstWrite = true;
	        	int bufpos = 0;
	        	
	        	do {
	        		// Every piece after the first starts with a format-3 header holding only the
	        		// chunk stream id, followed by the extended timestamp again when the message
	        		// uses one.
	        		if (bufpos > 0) {
	                	if (chunkStreamId >= 64) {
		            		int workChunkStreamId = chunkStreamId - 64;
		            		int extSize = workChunkStreamId > 255 ? 3 : 2;            		
		            		buf[0] = (byte) (0xC0 + (extSize - 2));
		            		buf[1] = (byte) (workChunkStreamId & 0x000000FF);
		            		if (extSize == 3)
		            			buf[2] = (byte) ((workChunkStreamId >> 8) & 0x000000FF);
		            		outFile.write(buf, 0, extSize);
		            		retSize += extSize;
		            		
	                	}
	                	else {
	                		buf[0] = (byte) (chunkStreamId | 0xC0);
	                		
	                		outFile.write(buf, 0, 1);
	                		retSize += 1;
	                	}

	            		if (extendTC) {

	                		buf[0] = (byte) ((tc >> 24) & 0x000000FF);
	                		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
	                		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
	                		buf[3] = (byte) (tc & 0x000000FF);
	                		
	        				outFile.write(buf, 0, 4);
	        				retSize += 4;
	                	}
        			}
        			
        			int writeCount = chunkSize;
        			if (writeCount > (readCount - bufpos))
        				writeCount = (readCount - bufpos);
        				
	    			try {
	        			// The type's header bytes go at the start of the first piece and count
	        			// toward that piece's size: the first byte, then 1, and for video the
	        			// three-byte composition offset in milliseconds from the cursor.
	        			if (infoSize > 0 && firstWrite) {
	    	    			buf[0] = getFirstByte(pCursor);
	    	    			buf[1] = 1;
	    	    			
	    	    			if (infoSize >= 5 && pCursor.getCurrentType() == 9) {
	    	    				
		    	    			int videoTimecode = pCursor.getCTTSMillis();
	    	    				buf[2] = (byte)((videoTimecode >> 16) & 0x000000FF);
	    	    				buf[3] = (byte)((videoTimecode >> 8) & 0x000000FF);
	    	    				buf[4] = (byte)(videoTimecode & 0x000000FF);
	    	    			
	    	    			}
	    	        		
		    	    		outFile.write(buf, 0, infoSize);
		    	    	}

	    	    		if (dataBuf != null) {
	    	    			
	    	    			// The first piece carries infoSize fewer sample bytes because the
	    	    			// header bytes took that room, which keeps each piece at exactly
	    	    			// chunkSize.
	    	    			int compWriteCount = writeCount;
	    	    			if (firstWrite)
	    	    				compWriteCount -= infoSize;
	    	    			
	    	    			outFile.write(dataBuf, boffset, compWriteCount);
	    	    			
	    	    			boffset += compWriteCount;
	    	    		}
	                	firstWrite = false;
    	    		}
    	    		catch (Exception e){	    	    			
    	    			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(1384 / 203, "")+e.toString());
    	    			e.printStackTrace();
    	    		}
    		    		
                	// A failed write is logged, but its bytes are still counted and the loop goes
                	// on to the next piece.
                	retSize += writeCount;                	
                	bufpos += writeCount;
	           } while (bufpos != readCount);
        	}
			
    	} catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(89 + 114, "")+e.toString());
    		e.printStackTrace();
    	}
		
		return retSize;
    }

    /**
     * Same chunk framing as directOutput, but the payload is the caller's buffer of dataheader[1]
     * bytes, and the timecode field is left out when it equals the last one sent, so the header
     * can shrink to one byte.
     */
    protected int directOutputBuf(int[] dataheader, boolean forceSendTimecodeExt, int src, OutputStream outFile, AMFObj amfObj, byte[] buf, int chunkSize, byte[] dataBuffer) {
    	int retSize = 0;
    	try {
	    	long tc = (long)dataheader[2] & 0x00000000FFFFFFFFL;
	    	int size = dataheader[1];
	    	int mediaType = dataheader[0];
	    			    	
	    	boolean extendTC = false;
	    	
	    	int headerSize = 1;
	    	
	    	int chunkStreamId = amfObj.getId();
	    	boolean newHeaderInfo = amfObj.isNew() | forceSendTimecodeExt;
	    	
	    	amfObj.setNew(false);
	    	buf[0] = (byte) (chunkStreamId & 0x000000FF);
	    	
	    	if (newHeaderInfo || amfObj.getSrc() != src) {	    		
	    		buf[8] = (byte) (src & 0x000000FF);
	    		buf[9] = (byte) ((src >> 8) & 0x000000FF);
	    		buf[10] = (byte) ((src >> 16) & 0x000000FF);
	    		buf[11] = (byte) ((src >> 24) & 0x000000FF);
	    		
	    		amfObj.setSrc(src);

	    		newHeaderInfo = true;
	    		headerSize += 4;
	    	}
			
	    	if (newHeaderInfo || amfObj.getSize() != size || amfObj.getType() != mediaType) {	    		
	    		buf[4] = (byte) ((size >> 16) & 0x000000FF);
	    		buf[5] = (byte) ((size >> 8) & 0x000000FF);
	    		buf[6] = (byte) ((size & 0x000000FF));
	    		buf[7] = (byte) mediaType;
	    		
	    		amfObj.setSize(size);
	    		amfObj.setType(mediaType);
	    		
	    		newHeaderInfo = true;
	    		headerSize += 4;
	    	}
	    	
	    	// An unchanged timecode keeps the header at one byte when nothing else changed; any
	    	// other changed field forces the timecode too, giving 4, 8 or 12 bytes.
	    	if (newHeaderInfo || amfObj.getTimecode() != tc) {	    		
		    	if (tc >= 0xFFFFFF) {
		    		buf[1] = (byte) 0xFF;
		    		buf[2] = (byte) 0xFF;
		    		buf[3] = (byte) 0xFF;
		    		extendTC = true;
		    	}
		    	else {
		    		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
		    		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
		    		buf[3] = (byte) (tc & 0x000000FF);
		    	}
		    	amfObj.setTimecode(tc);
	    		
	    		headerSize += 3;
	    	}

        	// The basic header and format bits follow the same rules as in directOutput.
        	if (chunkStreamId >= 64) {
	    		int workChunkStreamId = chunkStreamId - 64;
	    		int extSize = workChunkStreamId > 255 ? 3 : 2;
	    		byte[] extDataBuf = new byte[extSize];
	    		
        		switch (headerSize) {
        		case 1 :
        			extDataBuf[0] = (byte) (0xC0 + (extSize - 2));
        			break;
        		case 4 :
        			extDataBuf[0] = (byte) (0x80 + (extSize - 2));
        			break;
        		case 8 :
        			extDataBuf[0] = (byte) (0x40 + (extSize - 2));
        			break;
        		case 12 :
        			extDataBuf[0] = (byte) (0x0 + (extSize - 2));
        			break;
        		}
        		extDataBuf[1] = (byte) (workChunkStreamId & 0x000000FF);
        		if (extSize == 3)
        			extDataBuf[2] = (byte) ((workChunkStreamId >> 8) & 0x000000FF);
	    		
	    		outFile.write(extDataBuf, 0, extSize);
	    		outFile.write(buf, 1, headerSize - 1);

        		retSize += headerSize + 1;
        	}
        	else {
	        	switch (headerSize) {
	        	case 1 :
	        		buf[0] = (byte) (buf[0] | 0xC0);
	        		break;
	        	case 4 :
	        		buf[0] = (byte) (buf[0] | 0x80);
	        		break;
	        	case 8 :
	        		buf[0] = (byte) (buf[0] | 0x40);
	        		break;
	        	}
	        	
				outFile.write(buf, 0, headerSize);
	        	retSize += headerSize;
        	}
        	
        	if (extendTC) {

        		buf[0] = (byte) ((tc >> 24) & 0x000000FF);
        		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
        		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
        		buf[3] = (byte) (tc & 0x000000FF);
        		
				outFile.write(buf, 0, 4);
				retSize += 4;
        	}
        	
        	if (size > 0)
        	{
	        	int readCount = size;
	        	int bufpos = 0;
	        	
	        	do {
	        		if (bufpos > 0) {
	                	if (chunkStreamId >= 64) {
		            		int workChunkStreamId = chunkStreamId - 64;
		            		int extSize = workChunkStreamId > 255 ? 3 : 2;            		
		            		buf[0] = (byte) (0xC0 + (extSize - 2));
		            		buf[1] = (byte) (workChunkStreamId & 0x000000FF);
		            		if (extSize == 3)
		            			buf[2] = (byte) ((workChunkStreamId >> 8) & 0x000000FF);
		            		
		            		outFile.write(buf, 0, extSize);
		            		retSize += extSize;
	                	}
	                	else {
	                		buf[0] = (byte) (chunkStreamId | 0xC0);
	                		
	                		outFile.write(buf, 0, 1);
	                		retSize += 1;
	                	}

	            		if (extendTC) {

	                		buf[0] = (byte) ((tc >> 24) & 0x000000FF);
	                		buf[1] = (byte) ((tc >> 16) & 0x000000FF);
	                		buf[2] = (byte) ((tc >> 8) & 0x000000FF);
	                		buf[3] = (byte) (tc & 0x000000FF);
	                		
	        				outFile.write(buf, 0, 4);
	        				retSize += 4;
	                	}
        			}
        			
        			int writeCount = chunkSize;
        			if (writeCount > (readCount - bufpos))
        				writeCount = (readCount - bufpos);
        				
	    			try {
	    	    		// Payload bytes are taken straight from dataBuffer at the running
	    	    		// position, so its length must be at least dataheader[1].
	    	    		outFile.write(dataBuffer, bufpos, writeCount);
    	    		}
    	    		catch (Exception e){
    	    			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 17 * 11)+e.toString());
    	    		}
    		    		
                	retSize += writeCount;                	
                	bufpos += writeCount;
	           } while (bufpos != readCount);
        	}
			
    	} catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", -10 - -16)+e.toString());
    		e.printStackTrace();
    	}
		
		return retSize;
    }
    
	/**
	 * Steps a separate cursor over every sample of the selected tracks and logs each one whose
	 * size is zero or less, or at least maxSize, then the number of samples counted; needs an open
	 * reader.
	 */
	public void debugPackets(int maxSize) {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
    	
    	QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    	QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    	QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
    	
    	H264Cursor debugCursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
    	int framesread = 0;

    	while (true) {
			int size = (int) debugCursor.getSize();
			debugCursor.getTimeMillis();
		    
			if (size <= 0 || size >= maxSize)
				logger.info(FileChunk.getChars(57 * 43, "") + size + "" + maxSize);
			
			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
				break;
	    	framesread++;
    	}
		logger.info(Base64.copyValueOf("", -37 - -46) + framesread);
    }
    
    /**
     * Plans the next read-ahead request: from the end of the previous request, or from the
     * playback cursor when none is given, it collects sample locations until about readAheadSize
     * bytes and submits the request to the virtual host's I/O scheduler; returns null at the end
     * of the tracks.
     */
    protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastRequest) {
    	
    	H264ReadAheadRequest nextRequest = null;
    	
    	QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    	QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    	QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
    	
		// The planning cursor is made once and repositioned on every call.
		if (cursorReadAhead == null) {
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
		}	
		if (lastRequest != null)
			cursorReadAhead.setCurrentPosition(lastRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		// Nothing is requested once every track is at its end.
		if (cursorReadAhead.isAtEnd())
			return null;
		
		
		// A request from the cache is reused after clear(); its data track and handler keep the
		// values given when it was first made.
		if (readAheadCache.size() > 0) {
			nextRequest = readAheadCache.remove(0);
			nextRequest.clear();
		}
		else {
			nextRequest = new H264ReadAheadRequest();
			nextRequest.setDataTrack(dataTrak);
			nextRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		
		
		nextRequest.setFileStream(videoFileStream);
		nextRequest.setReadAheadTrigger(readAheadTrigger);
		
		long readAheadBytes = 0;
		
		// At least one sample is always added, and the loop stops after the total passes
		// readAheadSize: samples of 30000 bytes give three per request, 90000 bytes in all.
		do {
			long size = cursorReadAhead.getSize();
			int type = cursorReadAhead.getCurrentType();
			long tc = cursorReadAhead.getSample();
            long sampleDesc = cursorReadAhead.getSampleDesc();
			nextRequest.addPacket(type, tc, cursorReadAhead.getFileLoc(), size, sampleDesc);
			
			readAheadBytes += size;
			cursorReadAhead.moveNextSample();
			if (cursorReadAhead.isAtEnd())
				break;
		} while (readAheadBytes <= readAheadSize);
						
		// The request records where planning stopped so the next request can continue there;
		// without a stream it is returned without being submitted.
		if (nextRequest != null) {
			nextRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(nextRequest);
		}
		
		return nextRequest;
    	
    }
    
    /**
     * Finds the buffered bytes of a sample, waiting for each request to finish loading: first the
     * current request, then the prefetched one, then a new request started at the playback cursor;
     * a request without the sample is cached or dropped.
     */
    protected H264ReadAheadPacket getReadAheadPacket(int pktType, long sample) {

    	H264ReadAheadPacket retPacket = null;
    	
    	found:
    	{
	    	// waitForComplete blocks the calling write loop until the request's I/O has finished.
	    	if (currReadAhead != null) {
	    		currReadAhead.waitForComplete();
	    		
	    		retPacket = currReadAhead.getReadAheadPacket(pktType, sample);
	    		if (retPacket != null)
	    			break found;
	    		if (cacheReadAhead)
	        		readAheadCache.add(currReadAhead);
	    		currReadAhead = null;
	    	}
	    	
	    	// The prefetched request becomes the current one whether or not it holds the sample.
	    	currReadAhead = nextReadAhead;
			nextReadAhead = null;
			
	    	if (currReadAhead != null) {
	    		currReadAhead.waitForComplete();
	    		
	    		retPacket = currReadAhead.getReadAheadPacket(pktType, sample);
	    		if (retPacket != null)
	    			break found;
	    		if (cacheReadAhead)
	        		readAheadCache.add(currReadAhead);
	    		currReadAhead = null;
	    	}
	    	
	    	// Starting from the playback cursor covers seeks, after which neither buffered request
	    	// holds the wanted sample.
	    	currReadAhead = tiggerNextReadAhead(null);
	    	
	    	if (currReadAhead != null) {
	    		currReadAhead.waitForComplete();
	    		
	    		retPacket = currReadAhead.getReadAheadPacket(pktType, sample);
	    		if (retPacket == null) {
	        		if (cacheReadAhead)
	            		readAheadCache.add(currReadAhead);
	        		currReadAhead = null;
	    		}
	    	}
    	}
    	// Reaching a packet past the trigger point submits the following request early, so its
    	// read runs while this one's packets are still being sent.
    	if (retPacket != null && nextReadAhead == null) {
    		if (retPacket.isAfterTrigger)
    			nextReadAhead = tiggerNextReadAhead(currReadAhead);
    	}
    	
    	return retPacket;
    }
    
    
	/**
	 * Like the chunked writePackets, but appends AMFPacket objects with absolute timecodes to the
	 * given list instead of writing bytes, with the same stop rules; it also stops when the reader
	 * has no cursor.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor plCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long curMetrics[], FastPlaySettings fastPlaySettings) {
		
		
		int packetSize = 0;
		int totalSize = 0;
		int passType = 0;
		boolean hasReadVideo = false;
		int totalPackets = 0;
		
		long destWriteTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		
		while(true) {
			synchronized (lock) {
				if (plCursor.isBreakLoop())
					break;
				
				// A closed reader has a null cursor, and the loop ends at once.
				if (cursor == null)
					break;
				if (!cursor.isAtEnd())
				{
					
					chunkHeaderValues[2] = (int) cursor.getTimeMillis();
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = getFirstByte(cursor);
					long sampleNum = cursor.getSample();
                    long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);

	                long absTC = 0;
	                absTC = chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
					
	                if (destWriteTC > 0)
	                	if (absTC >= destWriteTC)
	                		break;
	                
					// passType is set to 0 above and never changed, so every sample takes this
					// path.
					switch (passType)
					{
					case 0:
						
						
						switch (chunkHeaderValues[0])
						{
						case 8:
						{
							if (!stream.isReceiveAudio())
								break;
							if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
								break;
							
							plCursor.setLastAudioTC(absTC);
               				plCursor.incAudioPacketCount();
                			
							// Audio configuration packets are added only while audioCodec is 10;
							// readMetadata's switch to 2 turns them off.
							if (audioCodec == 10) { 
		                        if (sampleDesc != plCursor.getAudioSampleDesc()) {
		
		                        	byte[] sampleData = getAudioCodecConfig(sampleDesc);
		
		                        	if (!plCursor.compareAndSetAudioCodecConfig(sampleData)) {
		                        		
			                        	AMFPacket configPacket = audioConfigPacket(chunkHeaderValues[2], sampleData);
			                        	if (configPacket != null) {
		                        			configPacket.setAbsTimecode(absTC);
		                        			packets.add(configPacket);
		                             		totalPackets += 1;
		                        			packetSize = configPacket.getSize();
		                        			totalSize += packetSize;
	                            			curMetrics[0] += packetSize;
	                            			curMetrics[1] += 1;
	                            			plCursor.setAudioSampleDesc(sampleDesc);
			                        	}
		                        	}
		                        }
							}
							// A sample with no buffered bytes or zero size gives a null packet,
							// which is left out of the list.
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleNum);
							if (amfPacket != null)
							{
	                			amfPacket.setAbsTimecode(absTC);
								packets.add(amfPacket);
                    			packetSize = amfPacket.getSize();
                    			totalPackets += 1;
                    			totalSize += packetSize;
                    			writeResults.incAudioPackets();
                    			hasReadVideo = false;
                    			
                    			curMetrics[0] += packetSize;
                    			curMetrics[1] += 1;
							}
							break;
						}
						case 9:
						{
							if (!stream.isReceiveVideo())
								break;
							if (plCursor.isWaitForKeyFrame()) {
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								plCursor.setWaitForKeyFrame(false);
							}

							// A video frame the write control rejects is counted in metrics slots
							// 6 and 7 and is not added.
							boolean testFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
							if (testFrame) {
								
		                        if (sampleDesc != plCursor.getVideoSampleDesc()) {
		
		                        	byte[] sampleData = getVideoCodecConfig(sampleDesc);
		
		                        	if (!plCursor.compareAndSetVideoCodecConfig(sampleData)) {
		                        		
			                        	AMFPacket configPacket = videoConfigPacket(chunkHeaderValues[2], sampleData);
			                        	if (configPacket != null) {
		                        			configPacket.setAbsTimecode(absTC);
		                        			packets.add(configPacket);
		                             		totalPackets += 1;
		                        			packetSize = configPacket.getSize();
		                        			totalSize += packetSize;
		                        			writeResults.incVideoPackets();
		                            		curMetrics[2] += configPacket.getSize();
		                            		curMetrics[3] += 1;
		                            		plCursor.setVideoSampleDesc(sampleDesc);
			                        	}
		                        	}
		                        }
		                        

	            				plCursor.setLastVideoTC(absTC);
	                			plCursor.incVideoPacketCount();
	                			
	                			AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleNum);
								if (amfPacket != null)
								{
		                			amfPacket.setAbsTimecode(absTC);
									packets.add(amfPacket);
	                    			totalPackets += 1;
									packetSize = amfPacket.getSize();
	                    			totalSize += packetSize;
	                    			writeResults.incVideoPackets();
	                        		curMetrics[2] += packetSize;
	                        		curMetrics[3] += 1;
	                        		hasReadVideo = true;
								}
							} else {
								if (!testFrame) {
									curMetrics[6] += chunkHeaderValues[1];
									curMetrics[7] += 1;
								}
							}
								
							break;
						}
						case 15:
						case 18:
						{
							// Data packets are counted on the playlist cursor even when no packet
							// could be built.
							plCursor.incDataPacketCount();
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleNum);
							if (amfPacket != null) {
	                			amfPacket.setAbsTimecode(absTC);
								packets.add(amfPacket);
	                			packetSize = amfPacket.getSize();
	                			totalPackets += 1;
	                			totalSize += packetSize;
	                			writeResults.incDataPackets();
	                			hasReadVideo = false;
	                			
								curMetrics[4] += packetSize;
								curMetrics[5] += 1;
							}
							break;
						}
						}
						
						break;
					}
					
					writeResults.setLastTC(absTC);
					cursor.moveNextSample();
					// Without a time limit the call returns after a video packet or once more than
					// 20 packets were added, counting configuration packets.
					if (destWriteTC == 0) {
						if (hasReadVideo || totalPackets > 20)
							break;
					} else {
						if (absTC >= destWriteTC)
							break;
						
					}
					continue;
				}
				writeResults.setHitEnd(true);
			}
			break;
		}
		

		
		writeResults.setTotalSize(totalSize);
		
		return totalSize;			
	}

	/**
	 * Builds a packet from the buffered sample: audio gets audioExtraSize header bytes, video
	 * five, data none; returns null when no read-ahead packet holds the sample, its size is 0, or
	 * building fails.
	 */
	protected AMFPacket getFramePacket(int[] dataheader, long sampleNum) {
		
		AMFPacket amfPacket = null;
		
    	try {
	    	int size = 0;
	    	int mediaType = dataheader[0];
	    	int headerSize = 5;
	    	H264ReadAheadPacket raPacket = getReadAheadPacket(mediaType, sampleNum);
	    	if (raPacket != null) {
	    		size = (int)raPacket.getSize();
	    	}

	    	
    		// Unknown types keep the five header bytes set as the default.
    		if (mediaType == 8)
    			headerSize = audioExtraSize;
    		else if (mediaType == 9)
    			headerSize = 5;
    		else if (mediaType == 18 || mediaType == 15) 
    			headerSize = 0;

    		if (size > 0) {
    			
    			amfPacket = new AMFPacket(dataheader[0], 0, size + headerSize);
    			
    			byte[] data = amfPacket.getData();
    			
    			// The first byte and the composition offset come from the shared header slots and
    			// the playback cursor, not from the arguments, so this must run while the cursor
    			// is still on the sample.
    			data[0] = (byte)chunkHeaderValues[3];
    			if (headerSize > 1)
    				data[1] = 1;

    			if (headerSize == 5) {
	    			int videoTimecode = cursor.getCTTSMillis();
					data[2] = (byte) ((videoTimecode >> 16) & 0x000000FF);
					data[3] = (byte) ((videoTimecode >> 8) & 0x000000FF);
					data[4] = (byte) (videoTimecode & 0x000000FF);
    			}
    			
    			byte[] buf = null;
    			int offset = 0;
    			if (raPacket != null) {
    				buf = raPacket.getBuffer();
    				offset = raPacket.boffset;
    			}
				// The sample bytes are placed right after the header bytes.
				amfPacket.addDataEx(buf, offset, headerSize, size);
				
    		}
			
    	} catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 35 * 55)+e.toString());
    		e.printStackTrace();
    	}
		
		return amfPacket;
	}
	
	/**
	 * Changing a track index after open affects later codec configuration and metadata lookups,
	 * but not the cursor until the next open.
	 */
	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 while no container is parsed.
	 */
	public int getTrackCountVideo() {
		int retVal = 0;
		if (container != null)
			retVal = container.getMoovAtom().getVideoTrackCount();
		return retVal;
	}

	public int getTrackCountAudio() {
		int retVal = 0;
		if (container != null)
			retVal = container.getMoovAtom().getAudioTrackCount();
		return retVal;
	}

	public int getTrackCountData() {
		int retVal = 0;
		if (container != null)
			retVal = container.getMoovAtom().getDataTrackCount();
		return retVal;
	}

	/**
	 * Returns an empty string while no container is parsed; the index is passed straight to the
	 * moov atom.
	 */
	public String getTrackLanguageAudio(int index) {
		String retVal = "";
		if (container != null)
			retVal = container.getMoovAtom().getAudioTrackLanguage(index);
		return retVal;
	}

	public String getTrackLanguageData(int index) {
		String retVal = "";
		if (container != null)
			retVal = container.getMoovAtom().getDataTrackLanguage(index);
		return retVal;
	}
	
	/**
	 * Track ids and sizes are -1 when no container is parsed or no track of that kind exists at
	 * the index.
	 */
	public long getTrackDataTrackId(int index) {
		long retVal = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (trak != null)
				retVal = trak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}

	public long getTrackAudioTrackId(int index) {
		long retVal = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (trak != null)
				retVal = trak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}
	
	public QTAtomtrak getTrackDataAtom(int index) {
		QTAtomtrak retVal = null;
		if (container != null) {
			retVal = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		}
		return retVal;
	}
	
	public QTAtomtrak getTrackAudioAtom(int index) {
		QTAtomtrak retVal = null;
		if (container != null) {
			retVal = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		}
		return retVal;
	}
	
	public QTAtomtrak getTrackVideoAtom(int index) {
		QTAtomtrak retVal = null;
		if (container != null) {
			retVal = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		}
		return retVal;
	}

	public long getTrackVideoTrackId(int index) {
		long retVal = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				retVal = trak.getTkhdAtom().getTrackId();
		}
		return retVal;
	}

	public long getTrackVideoWidth(int index) {
		long retVal = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				retVal = trak.getTkhdAtom().getTrackWidth();
		}
		return retVal;
	}

	public long getTrackVideoHeight(int index) {
		long retVal = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				retVal = trak.getTkhdAtom().getTrackHeight();
		}
		return retVal;
	}
	
	/**
	 * Charset name used by dataDataToAMF to decode text from data samples.
	 */
	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet) {
		this.trackDataCharSet = charSet;
	}
	
	/**
	 * Turns a data-track sample into a serialized AMF message, a name string and an object with
	 * three header fields plus, when present, the decoded text; returns null unless the track's
	 * sample table reports data track type 2.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trakAtom, byte[] srcData, int offset, int size) {
		byte[] retData = null;
		
    	QTAtomstbl stblAtom = trakAtom==null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
    	
    	AMFDataList amfList = null;
    	if (stblAtom != null && stblAtom.getDataTrackType() == 2) {
	    	amfList = new AMFDataList();
	    	amfList.add(new AMFDataItem(Base64.copyValueOf("", 21 + 108)));
	    	AMFDataObj metaData = new AMFDataObj();
	    	amfList.add(metaData);
	    	
	    	String language = trakAtom.getLanguageStr();
	    	metaData.put(FileChunk.getChars(929 / 145, ""), new AMFDataItem(""));
	    	// The track id comes from the data track at trackIndexData, not from trakAtom.
	    	metaData.put(FileChunk.getChars(334 / 74, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
	    	metaData.put(FileChunk.getChars(-6 - 31, ""), new AMFDataItem(language));
	    	
	    	// The text is taken only when the two-byte length read by byteArrayToInt fits the
	    	// sample: size 7 with a length of 5 yields 5 bytes, while a length of 6 or 0 adds no
	    	// text entry.
	    	if (size >= 2) {
	    		int textPos = 0;
		    	int textSize = BufferUtils.byteArrayToInt(srcData, offset, 2);
		    	textPos += 2;
				if ((textSize > 0) && (textSize <= (size - textPos))) {
			    	String text = "";
			    	try {
			    		// An unknown charset or bad bytes leave the text empty rather than
			    		// failing.
			    		text = new String(srcData, offset + textPos, textSize, trackDataCharSet);
			    	}catch (Exception e) {}
			    	metaData.put(Base64.copyValueOf("", 15 * 5), new AMFDataItem(text));
				}
	    	}
    	}
    	
    	if (amfList != null) {
    		retData = amfList.serialize(0);
    	}
    	
		return retData;
	}

	
}
