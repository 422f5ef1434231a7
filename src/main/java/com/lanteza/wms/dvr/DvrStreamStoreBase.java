/*
 * Records one live stream into a DVR store and serves it back. Each group of audio, video and data
 * packets is checked, its packet timecodes are mapped onto a continuous DVR timeline, each chunk
 * is written as a file artifact, and the resulting manifest entries go to the stream manager.
 * Chunks are read back from the memory cache first, then from the store, then from a repeater
 * origin over HTTP. init must run before anything else, and subclasses supply storage, purge
 * control, manifest creation, store reads and artifact removal. The manifest, time mapper and
 * expected packet times are guarded by synchronized(this), and the listener list is guarded by its
 * own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {

    private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

    /**
     * Largest allowed gap between the audio and video start timecodes of one group in storeChunks.
     * A larger gap rejects the whole group. For data it only produces a warning before the data
     * timecode is realigned.
     */
    protected int                       allowableAVPacketDelta          = 2000;
    /**
     * Upper bound on audio and video group durations. A duration above it rejects the group, for
     * example 31000 against the default 30000. Data durations are not checked against it.
     */
    protected int                       allowableMaximumChunkDuration   = 30000;
    /**
     * Caps how many rejected groups logInvalidChunk dumps. The default 0 disables the dumps, and
     * numInvalidChunksLogged below only ever counts up toward this cap.
     */
    protected int                       maxInvalidChunksLogged          = 0;
    protected int                       numInvalidChunksLogged          = 0;
    /**
     * Gap between a track's expected and actual timecode above which storeChunks remaps the time
     * line. packetDeltaToNotify is tested only after this threshold is crossed, so a notification
     * needs both exceeded. With 200 and 500, a 300 gap remaps silently.
     */
    protected int                       packetDeltaToTriggerTimeReset   = 200;
    protected int                       packetDeltaToNotify             = 200;
    /**
     * Starts empty. initProperties copies the manager's properties into it before any setting is
     * read.
     */
    protected WMSProperties             properties                      = new WMSProperties();
    protected String                    streamName;
    protected IDvrManifest              manifest;
    /**
     * Read from properties in initProperties before init passes it to the DvrArtifactChunker,
     * which uses it to pick the chunk directory for each artifact.
     */
    protected int                       chunkGroupingSeconds            = 600;
    /**
     * The initializer value does not last: initProperties replaces it with a property value whose
     * default is the empty string, before initChunkCaching hands it to the cache factory.
     */
    protected String                    chunkMemoryCacheClass           = Base64.copyValueOf("", 27 * 29);
    protected String                    purgeControlClass               = FileChunk.getChars(49 * 35, "");
    protected IDvrPurgeController       purgeController;
    protected DvrArtifactChunker        chunker;
    protected IDvrFileSystem            fileSystem;
    protected IDvrManifestPersister     manifestWriter;
    protected String                    manifestPersisterClass;
    /**
     * These three flags gate storeChunks and storeOnMetadata. Recording proceeds only when
     * canRecord and isRecording are true and isRecordingPaused is false.
     */
    protected boolean                   canRecord                       = true;
    protected boolean                   canPlay                         = true;
    protected boolean                   hasEncryption                   = false;
    protected boolean                   isRecordingPaused               = false;
    protected boolean                   isRecording                     = false;
    /**
     * Built in init from the manager's context string followed by the stream name. It is returned
     * by getContextStr and prefixed to log messages, and stays empty until init runs.
     */
    protected String                    contextString                   = "";
    protected IDvrPacketConverter       packetConverter;
    /**
     * Guarded by synchronizing on the list itself. The notify methods iterate over a snapshot of
     * it instead of the live list.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners            = new ArrayList<IDvrStoreChunkListener>();
    
    // these fields track expected next packet times for audio and video
    protected long                      vNextExpectedPacketTime         = -1;
    /**
     * -1 means no group has been stored for that track yet, which forces a remap on the first
     * group. After each group the value becomes timecode plus duration, so video at 10000 lasting
     * 2000 expects 12000 next.
     */
    protected long                      aNextExpectedPacketTime         = -1;
    
    /**
     * May stay null if the factory returns none. Every use in this class checks for null first.
     */
    protected IDvrChunkMemoryCache      chunkCache;
    protected IDvrStreamManager         dvrManager;
    /**
     * Taken from the DVR application context. When that value is null or empty it falls back to
     * the application instance's repeater origin URL. retrieveChunkFromRepeater resolves it into
     * origin addresses.
     */
    protected String                    repeaterChunkOriginUrl;
    
    /**
     * Null until the end of init. resetTimeMap returns early while it is null, but storeChunks
     * dereferences it directly.
     */
    private DvrTimeMapper               timeMapper;
    /**
     * Shared by both failure branches of retrieveChunkFromRepeater, so at most one set of repeater
     * warnings is logged for the life of this store.
     */
    private boolean                     repeaterWarningLogged           = false;

    /**
     * Only stores the manager and stream name. The manifest, time mapper, chunker and cache stay
     * null until init runs.
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
        this.dvrManager = dvrManager;
        this.streamName = streamName;
    }

    public void init() {
        // The order of steps matters. Properties come first because the cache class and chunk
        // grouping are read from them. The chunker needs the grouping value. The manifest must
        // exist before its latest channel time can seed the time mapper, so mapping resumes after
        // what was already recorded.
        synchronized (this) {
            contextString = dvrManager.getContextStr() + "" + streamName;

            this.onStateChanged(FileChunk.getChars(-38 - 32, ""));

            initProperties();

            // The base class never assigns fileSystem, so this hook has to set it.
            // createChunkArtifact dereferences it on every chunk written.
            initializeStorageSystem();
            initChunkCaching();
            initPacketConverter();
            // The purge controller may remain null. changeCurrentTime then does nothing.
            initPurgeController();
            chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

            // Must assign manifest. Most accessors and the setters below dereference it without a
            // null check.
            createManifest();

            // Example: with audio channel time 50000 and video channel time 49800 the mapper
            // starts at 50000. A new, empty manifest gives 0.
            long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
            timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
        }
    }

    protected abstract void initializeStorageSystem();

    protected abstract void initPurgeController();

    /**
     * Default converter used by the store* methods. Those methods tolerate a null converter by
     * logging a warning and storing nothing.
     */
    protected void initPacketConverter() {
        packetConverter = new DvrPacketConverter();
    }

    /**
     * The factory receives this store and the class name read in initProperties. An empty name is
     * passed through as it is.
     */
    protected void initChunkCaching() {
        this.chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }

    /**
     * getAppInstance dereferences dvrManager, so the manager must be set before this runs. putAll
     * overwrites any key already present with the manager's value.
     */
    protected void initProperties() {
        DvrApplicationContext dvrApplicationContext = getAppInstance().getDvrApplicationContext();

        // end up with superset of properties
        if (this.dvrManager != null)
            this.properties.putAll(dvrManager.getProperties());

        // Each setting uses the same default as its field initializer, so a missing property
        // leaves behaviour unchanged.
        chunkGroupingSeconds = this.properties.getPropertyInt(FileChunk.getChars(21 - 16, ""), 600);
        allowableAVPacketDelta = this.properties.getPropertyInt(Base64.copyValueOf("", 10 - -25), 2000);
        allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.copyValueOf("", 34 + 99), 30000);
        packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(FileChunk.getChars(48 + 57, ""), 200);
        packetDeltaToNotify = this.properties.getPropertyInt(Base64.copyValueOf("", 37 * 15), 200);
        
        // A default of 0 means rejected groups are never dumped, only reported by the validation
        // errors in storeChunks.
        maxInvalidChunksLogged = this.properties.getPropertyInt(Base64.copyValueOf("", 764 / 187), 0);
        
        repeaterChunkOriginUrl = dvrApplicationContext.getRepeaterChunkOriginUrl();
        // Used only when the context gives no URL, whether null or empty.
        if(repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
        	repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

        // Both class names default to the empty string when the property is absent.
        chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.copyValueOf("", 866 / 219), "");
        manifestPersisterClass = this.properties.getPropertyStr(FileChunk.getChars(185 / 32, ""), "");

        WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
        wmsLogger.info(String.format(Base64.copyValueOf("", 55 + 19), Base64.copyValueOf("", 805 / 186), getContextStr(), repeaterChunkOriginUrl));

        // The list of settings is built only when info logging is enabled, which avoids formatting
        // work otherwise.
        if (wmsLogger.isInfoEnabled()) {
            List<String> additionalMsgs = new ArrayList<String>();
            additionalMsgs.add(String.format(Base64.copyValueOf("", 50 + 125), Base64.copyValueOf("", 49 - -34), chunkGroupingSeconds));
            additionalMsgs.add(String.format(FileChunk.getChars(33 + 6, ""), FileChunk.getChars(-4 - -36, ""), allowableAVPacketDelta));
            additionalMsgs.add(String.format(FileChunk.getChars(59 * 11, ""), FileChunk.getChars(989 / 223, ""), packetDeltaToTriggerTimeReset));
            additionalMsgs.add(String.format(Base64.copyValueOf("", 49 * 51), Base64.copyValueOf("", 59 * 9), packetDeltaToNotify));
            wmsLogger.info(String.format(FileChunk.getChars(18 - 46, ""), Base64.copyValueOf("", 114 + 19), getContextStr(), additionalMsgs));
        }
    }

    public void shutdown() {
    }

    /**
     * Returns the larger of the DVR times of manifest channels 8 and 9. A missing channel counts
     * as 0, and a missing manifest gives 0. Example: channel 8 at 72000 and channel 9 at 71950
     * give 72000.
     */
    protected long getNextDvrTimeFromManifest() {
        long aNextDvrTime = 0;
        long vNextDvrTime = 0;
        long nextDvrTime = 0;

        if (manifest != null) {
            DvrChannelManifest channelManifest = manifest.getManifestChannel(8);
            if (channelManifest != null) {
                aNextDvrTime = channelManifest.getDvrTime();
            }
            channelManifest = manifest.getManifestChannel(9);
            if (channelManifest != null) {
                vNextDvrTime = channelManifest.getDvrTime();
            }
            nextDvrTime = vNextDvrTime;
            if (aNextDvrTime > vNextDvrTime)
                nextDvrTime = aNextDvrTime;
        }

        return nextDvrTime;
    }

    public abstract void createManifest();

    protected String normalizeStreamName(String streamName) {
        // replaceAll treats the first argument as a regular expression and removes every match
        // from the name.
        return streamName.replaceAll(Base64.copyValueOf("", 100 + 69), "");
    }

    /**
     * This and the three methods below delegate to the manifest, and each returns false before a
     * manifest exists.
     */
    public boolean hasVideo() {
        if (manifest != null)
            return manifest.hasVideo();
        return false;
    }

    public boolean hasAudio() {
        if (manifest != null)
            return manifest.hasAudio();
        return false;
    }

    public boolean hasData() {
        if (manifest != null)
            return manifest.hasData();
        return false;
    }

    public boolean hasOnMetadata() {
        if (manifest != null)
            return manifest.hasOnMetadata();
        return false;
    }

    public boolean canRecord() {
        return canRecord;
    }

    /**
     * The flag changes only while not recording, and the manifest is then refreshed. During a
     * recording the call only logs a warning and leaves the flag as it was.
     */
    public void setCanRecord(boolean canRecord) {
        if (!isRecording()) {
            this.canRecord = canRecord;
            manifest.refreshManifest();
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 39 - -39), Base64.copyValueOf("", 84 - 18), getContextStr()));
        }
        this.onStateChanged(Base64.copyValueOf("", 85 + 75));
    }

    public boolean canPlay() {
        return canPlay;
    }

    public void setCanPlay(boolean canPlay) {
        // Unlike setCanRecord there is no recording guard, and the manifest is refreshed every
        // time.
        this.canPlay = canPlay;
        manifest.refreshManifest();

        this.onStateChanged(FileChunk.getChars(17 + 26, ""));
    }

    public boolean hasEncryption() {
        return hasEncryption;
    }

    public void setHasEncryption(boolean hasEncryption) {
        this.hasEncryption = hasEncryption;
        manifest.refreshManifest();

        this.onStateChanged(Base64.copyValueOf("", 55 - 3));
    }

    public boolean isRecordingPaused() {
        return isRecordingPaused;
    }

    public boolean isRecording() {
        return isRecording;

    }

    public boolean startRecording() {
        boolean result = false;
        // Needs permission and no recording already running. The warning branch reports whichever
        // condition failed. A pause flag is left untouched here; only resumeRecording or
        // stopRecording clear it.
        if (canRecord() && !isRecording()) {
            isRecording = true;
            result = true;
        } else {
            if (!canRecord())
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -61 - -16), Base64.copyValueOf("", 47 * 25), getContextStr()));
            else
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1051 / 243, ""), Base64.copyValueOf("", -46 + 109), getContextStr()));
        }

        this.onStateChanged(Base64.copyValueOf("", 43 * 35));

        return result;
    }

    public boolean pauseRecording() {
        boolean result = false;
        // Does not require an active recording. The time map is rebased to the manifest's latest
        // DVR time so recording resumes after what is already stored. If the resumed timecodes
        // differ from the expected ones by more than the reset threshold, storeChunks remaps as
        // well.
        if (!isRecordingPaused()) {
            isRecordingPaused = true;
            resetTimeMap();
            result = true;
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 763 / 117), FileChunk.getChars(-13 - -12, ""), getContextStr()));
        }

        this.onStateChanged(FileChunk.getChars(19 * 3, ""));

        return result;
    }

    public boolean resumeRecording() {
        boolean result = false;
        // Only clears the flag. The time map was already rebased by pauseRecording.
        if (isRecordingPaused()) {

            isRecordingPaused = false;
            result = true;
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -40 - -32), FileChunk.getChars(37 * 11, ""), getContextStr()));
        }

        this.onStateChanged(FileChunk.getChars(25 - -25, ""));

        return result;
    }

    public boolean stopRecording() {
        boolean result = false;
        // Clears the pause flag too, so a later startRecording begins unpaused.
        if (isRecording()) {
            isRecordingPaused = false;
            isRecording = false;
            result = true;
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1089 / 215), Base64.copyValueOf("", -6 - 44), getContextStr()));
        }

        this.onStateChanged(FileChunk.getChars(-78 + 84, ""));

        return result;
    }

    public void start() {
    }

    public void reset() {
        // Rebases the time map under the same lock storeChunks uses, so it cannot interleave with
        // a group being stored.
        synchronized (this) {
            resetTimeMap();
        }
    }

    /**
     * Each holder may be null when its track is absent. The group is validated, data is aligned, a
     * discontinuity triggers a remap, timecodes become DVR times, the chunks are stored, a codec
     * entry is added on change, and purge time advances. Outside the lock the collected entries go
     * to the manager and an optional time-reset notice is sent.
     */
    public void storeChunks(int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets, int dataDuration, DvrPacketHolder dataPackets) {
        boolean hasError = false;
        boolean codecChanged = false;
        boolean needsTimeReset = false;
        boolean notify = false;
        long packetTime = 0;
        long realTime = 0;
        long dvrTime = 0;
        long oldPacketTime = 0;
        long oldDvrTime = 0;

        long nextDvrTime = 0;
        boolean hasVideo = false;
        boolean hasAudio = false;
        boolean hasData = false;

        long audioTimecode = 0;
        long videoTimecode = 0;
        long dataTimecode = 0;

        long audioRealTimecode = 0;
        long videoRealTimecode = 0;

        MediaCodecInfoVideo vci = null;
        MediaCodecInfoAudio aci = null;

        List<DvrManifestEntry> dataList = new ArrayList<DvrManifestEntry>();

        // When recording is not active, the whole group is dropped with only an info log.
        if (canRecord() && isRecording() && !isRecordingPaused()) {
            // Stays -1 if no entry is stored. changeCurrentTime then gets -1 and ignores it with a
            // warning whenever the purge controller's time is higher.
            long chunkEndTimecode = -1;

            // The lock covers validation, mapping and chunk writes. Handing entries to the manager
            // and notifying happen after it is released.
            synchronized (this) {

                if (audioPackets != null) {
                    hasAudio = true;
                    audioTimecode = audioPackets.getPacketTimecode();
                    audioRealTimecode = audioPackets.getRealTimecode();
                }
                if (videoPackets != null) {
                    hasVideo = true;
                    videoTimecode = videoPackets.getPacketTimecode();
                    videoRealTimecode = videoPackets.getRealTimecode();
                }
                if (dataPackets != null) {
                    // Data holders carry no real-time value, so only the audio or video real
                    // timecode can be recorded in a time-map record.
                    hasData = true;
                    dataTimecode = dataPackets.getPacketTimecode();
                }

                // validate packet durations (positive and not above the allowed maximum)
                if (hasVideo && videoDuration <= 0) {
                    WMSLoggerFactory.getLogger(logClass).error(
                            String.format(Base64.copyValueOf("", 122 + 110), FileChunk.getChars(53 * 7, ""), getContextStr(), videoDuration));
                    // Errors accumulate instead of returning at once, so every failed check is
                    // logged before the group is rejected.
                    hasError = true;
                }

                if (hasAudio && audioDuration <= 0) {
                    WMSLoggerFactory.getLogger(logClass).error(
                            String.format(FileChunk.getChars(317 / 64, ""), Base64.copyValueOf("", -36 - 54), getContextStr(), audioDuration));
                    hasError = true;
                }

                if (hasVideo && videoDuration > allowableMaximumChunkDuration) {
                    WMSLoggerFactory.getLogger(logClass).error(
                            String.format(FileChunk.getChars(-17 - 50, ""), FileChunk.getChars(43 - 59, ""), getContextStr(), videoDuration,
                                    allowableMaximumChunkDuration));
                    hasError = true;
                }

                if (hasAudio && audioDuration > allowableMaximumChunkDuration) {
                    WMSLoggerFactory.getLogger(logClass).error(
                            String.format(FileChunk.getChars(49 * 35, ""), Base64.copyValueOf("", 1105 / 173), getContextStr(), audioDuration,
                                    allowableMaximumChunkDuration));
                    hasError = true;
                }

                // Example: audio at 10000 and video at 12500 give a delta of 2500, which exceeds
                // the default 2000 and rejects the group.
                if (hasAudio && hasVideo) {
                    long delta = Math.abs(audioTimecode - videoTimecode);
                    if (delta > allowableAVPacketDelta) {
                        WMSLoggerFactory.getLogger(logClass).error(
                                String.format(FileChunk.getChars(107 - 37, ""), FileChunk.getChars(-39 - -42, ""), getContextStr(), delta,
                                        allowableAVPacketDelta, audioTimecode, videoTimecode));
                        hasError = true;
                    }
                }
                
                // A rejected group stores nothing and leaves the expected packet times unchanged.
                // A detailed dump is written only while the count is below maxInvalidChunksLogged.
                if (hasError) {
                    if(numInvalidChunksLogged < maxInvalidChunksLogged) {
                        numInvalidChunksLogged++;
                        logInvalidChunk(Base64.copyValueOf("", 171 / 33), videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
                    }
                    return;
                }

                // align the data timecode with the video timecode, or with the audio timecode if there is no video
                if (hasVideo && hasData) {
                    long delta = Math.abs(videoTimecode - dataTimecode);
                    if (delta > allowableAVPacketDelta)
                        WMSLoggerFactory.getLogger(logClass).warn(
                                String.format(Base64.copyValueOf("", 60 + 48), FileChunk.getChars(5 * 13, ""), getContextStr(), allowableAVPacketDelta,
                                        videoTimecode, dataTimecode));

                    // The data timecode is replaced whatever the delta; a large delta only adds a
                    // warning. Example: video 10000 and data 10150 put the data chunk at video's
                    // DVR time.
                    dataTimecode = videoTimecode;
                } else if (hasAudio && hasData) {
                    long delta = Math.abs(audioTimecode - dataTimecode);
                    if (delta > allowableAVPacketDelta)
                        WMSLoggerFactory.getLogger(logClass).warn(
                                String.format(Base64.copyValueOf("", 240 / 62), Base64.copyValueOf("", 25 + 57), getContextStr(), allowableAVPacketDelta,
                                        audioTimecode, dataTimecode));

                    dataTimecode = audioTimecode;
                }

                // check for time map inconsistency - if detected we reset and remap
                if (hasVideo) {
                    // Each track is checked on its own, and either one can trigger the remap.
                    // Example with defaults: expecting 12000 and getting 12150 is a delta of 150,
                    // so nothing happens. Getting 15000 is a delta of 3000, so the time line is
                    // remapped and a notification is sent.
                    if(vNextExpectedPacketTime == -1) {
                        // first time through
                        needsTimeReset = true;
                        notify = true;
                    } else {
                        long delta = Math.abs(vNextExpectedPacketTime - videoTimecode);
                        if (delta > packetDeltaToTriggerTimeReset) {
                            needsTimeReset = true;
                            if (delta > packetDeltaToNotify)
                                notify = true;
                        }
                    }
                }
                if (hasAudio) {
                    if(aNextExpectedPacketTime == -1) {
                        // first time through
                        needsTimeReset = true;
                        notify = true;
                    } else {
                        long delta = Math.abs(aNextExpectedPacketTime- audioTimecode);
                        if (delta > packetDeltaToTriggerTimeReset) {
                            needsTimeReset = true;
                            if (delta > packetDeltaToNotify)
                                notify = true;
                        }
                    }
                }

                // The new DVR reference is the manifest's latest channel time, so the new mapping
                // continues after what is stored. The packet reference is the earlier of the audio
                // and video timecodes, or audio alone when there is no video.
                if (needsTimeReset) {
                    nextDvrTime = getNextDvrTimeFromManifest();
                    boolean useAudio = false;
                    if (hasAudio && hasVideo) {
                        // at this point we've already validated AV packet delta in the chunk
                        // so we can choose A or V times here and have it be the right thing
                        if (audioTimecode < videoTimecode)
                            useAudio = true;
                    } else {
                        // we've already validate that we have either audio or video or both
                        if (!hasVideo)
                            useAudio = true;
                    }

                    // The previous mapping is kept for the log line and for notifyTimeReset below.
                    oldPacketTime = timeMapper.getPacketTime();
                    oldDvrTime = timeMapper.getDvrTime();
                    if (useAudio) {
                        packetTime = audioTimecode;
                        realTime = audioRealTimecode;
                    } else {
                        packetTime = videoTimecode;
                        realTime = videoRealTimecode;
                    }

                    WMSLoggerFactory.getLogger(logClass).info(
                            String.format(Base64.copyValueOf("", 9 * 59), FileChunk.getChars(483 / 82, ""), getContextStr(), oldDvrTime, oldPacketTime,
                                    nextDvrTime, packetTime, DebugUtils.formatUtcTime(realTime)));

                    // set the mapping
                    timeMapper.setMapping(nextDvrTime, packetTime);

                    // record the time map change in the manifest
                    TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, packetTime, (packetTime * 90l), realTime);

                    // The time-map entry takes the manifest's next time-map index. It goes into
                    // dataList ahead of the chunk entries, so it reaches the manager in the same
                    // batch.
                    dataList.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextDvrTime, timeMapRecord));
                }

                // -1 marks an absent track; codec start selection below only reads the values of
                // tracks that are present.
                long videoDvrTime = -1;
                long audioDvrTime = -1;
                long dataDvrTime = -1;

                if (hasVideo) {
                    videoDvrTime = timeMapper.getDvrTime(videoTimecode);
                    // The expected time advances before the negative check. A group dropped here
                    // still moves the expectation forward. Audio does the same below, and data has
                    // no expectation.
                    vNextExpectedPacketTime = videoTimecode + videoDuration;
                    // Returning here also skips addManifestEntries and the notification, so any
                    // time-map entry already collected in dataList is not handed on.
                    if (videoDvrTime < 0) {
                        WMSLoggerFactory.getLogger(logClass).error(
                                String.format(FileChunk.getChars(-11 - 13, ""), Base64.copyValueOf("", 51 * 15), getContextStr(), videoDvrTime));
                        return; // can't do anything if time not increasing/accurate
                    }
                }
                if (hasAudio) {
                    aNextExpectedPacketTime = audioTimecode + audioDuration;
                    audioDvrTime = timeMapper.getDvrTime(audioTimecode);
                    if (audioDvrTime < 0) {
                        WMSLoggerFactory.getLogger(logClass).error(
                                String.format(Base64.copyValueOf("", 101 - 80), FileChunk.getChars(558 / 136, ""), getContextStr(), audioDvrTime));
                        return; // can't do anything if time not increasing/accurate
                    }
                }
                if (hasData) {
                    dataDvrTime = timeMapper.getDvrTime(dataTimecode);
                    if (dataDvrTime < 0) {
                        WMSLoggerFactory.getLogger(logClass).warn(
                                String.format(Base64.copyValueOf("", 62 + 1), Base64.copyValueOf("", 349 / 69), getContextStr(), dataDvrTime));
                        return; // can't do anything if time not increasing/accurate
                    }
                }

                // the same chunk index is used for audio, video and data
                int nextChunkIndex = manifest.getNextChunkIndex();

                // store video/audio/data chunks and keep manifest entry list for processing later
                if (hasVideo) {
                    // A codec change is detected against the codec entry in effect at this chunk's
                    // DVR time. No entry at all also counts as a change. Missing codec info leaves
                    // the flag alone, but the chunk is still stored.
                    IMediaCodecInfo ci = videoPackets.getCodecInfo();
                    if (ci != null && ci instanceof MediaCodecInfoVideo) {
                        vci = (MediaCodecInfoVideo) ci;
                        DvrManifestCodecEntry cce = manifest.getCodecEntryForTime(videoDvrTime);
                        if (cce == null)
                            codecChanged = true;
                        else if (cce instanceof DvrManifestCodecEntry) {
                            if (!vci.equals(cce.getVideoCodec()))
                                codecChanged = true;
                        }
                    }
                    DvrManifestEntry entry = storeVideoChunk(videoDvrTime, nextChunkIndex, videoDuration, videoPackets);

                    if (entry != null) {
                        dataList.add(entry);
                        // The returned value tracks the largest start timecode among the stored
                        // entries and feeds changeCurrentTime.
                        chunkEndTimecode = maxTimecode(chunkEndTimecode, entry);
                    }
                }

                if (hasAudio) {
                    IMediaCodecInfo ci = audioPackets.getCodecInfo();
                    if (ci != null && ci instanceof MediaCodecInfoAudio) {
                        aci = (MediaCodecInfoAudio) ci;
                        DvrManifestCodecEntry cce = manifest.getCodecEntryForTime(audioDvrTime);
                        if (cce == null)
                            codecChanged = true;
                        else if (cce instanceof DvrManifestCodecEntry) {
                            if (!aci.equals(cce.getAudioCodec()))
                                codecChanged = true;
                        }
                    }
                    DvrManifestEntry entry = storeAudioChunk(audioDvrTime, nextChunkIndex, audioDuration, audioPackets);
                    if (entry != null) {
                        dataList.add(entry);
                        chunkEndTimecode = maxTimecode(chunkEndTimecode, entry);
                    }
                }

                // The codec entry starts at the earlier of the two DVR times when both tracks
                // exist, for example audio 60000 and video 60020 give 60000. aci or vci stays null
                // when its track had no codec info.
                if (codecChanged) {
                    long codecStartTime = videoDvrTime;
                    if (hasAudio && hasVideo) {
                        codecStartTime = Math.min(audioDvrTime, videoDvrTime);
                    } else if (hasAudio) {
                        codecStartTime = audioDvrTime;
                    }
                    DvrManifestCodecEntry entry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecStartTime, aci, vci);
                    if (entry != null)
                        dataList.add(entry);
                }

                // The data chunk takes video's duration, otherwise audio's, so with video lasting
                // 2000 the passed dataDuration is ignored. It is kept only when neither track is
                // present.
                if (hasData) {
                    if (hasVideo && videoDuration > 0)
                        dataDuration = videoDuration;
                    else if (hasAudio && audioDuration > 0)
                        dataDuration = audioDuration;
                    DvrManifestEntry entry = storeDataChunk(dataDvrTime, nextChunkIndex, dataDuration, dataPackets);
                    if (entry != null) {
                        dataList.add(entry);
                        chunkEndTimecode = maxTimecode(chunkEndTimecode, entry);
                    }
                }

                // Advances the purge controller's current time to the latest stored entry start. A
                // value behind its current time is refused.
                changeCurrentTime(chunkEndTimecode);
            }

            // Entries reach the manager in insertion order: time map, video, audio, codec, then
            // data. The list can be empty if every store attempt failed.
            dvrManager.addManifestEntries(streamName, dataList);
            // The notice carries both the old and the new packet-to-DVR reference so listeners can
            // translate times across the jump.
            if (notify)
                dvrManager.notifyTimeReset(this, oldPacketTime, oldDvrTime, packetTime, nextDvrTime);
        } else {
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(50 - 47, ""), Base64.copyValueOf("", -27 - -51), getContextStr(), videoPackets.getPacketTimecode(), videoDuration));
            this.onStateChanged(FileChunk.getChars(-60 - -31, ""));
        }
    }
    
    /**
     * Writes one info summary of the three durations, then a WARN header and a packet dump for
     * each holder that is present.
     */
    protected void logInvalidChunk(String type, int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets, int dataDuration, DvrPacketHolder dataPackets) {
        WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
        String msg = String.format(Base64.copyValueOf("", 794 / 135), FileChunk.getChars(41 * 17, ""), type, getContextStr());
        
        wmsLogger.info(String.format(FileChunk.getChars(471 / 70, ""), msg, videoDuration, audioDuration, dataDuration));
        
        if(videoPackets != null){
            wmsLogger.log(Level.WARN, String.format(Base64.copyValueOf("", 51 * 31), msg));
            DvrDebugUtils.logPacketHolder(wmsLogger, Level.WARN, msg, videoPackets);
        }
        
        if(audioPackets != null) {
            wmsLogger.log(Level.WARN, String.format(FileChunk.getChars(29 - 34, ""), msg));
            DvrDebugUtils.logPacketHolder(wmsLogger, Level.WARN, msg, audioPackets);
        }
        
        if(dataPackets != null) {
            wmsLogger.log(Level.WARN, String.format(FileChunk.getChars(30 - 29, ""), msg));
            DvrDebugUtils.logPacketHolder(wmsLogger, Level.WARN, msg, dataPackets);
        }
    }

    public void storeOnMetadata(long packetTimecode, AMFPacket onMetadata) {
        // Same gate as storeChunks. Metadata is placed at the manifest's current DVR time for
        // channel 9, not mapped through timeMapper. packetTimecode is only passed to the converter
        // and the logs.
        if (canRecord() && isRecording() && !isRecordingPaused()) {
            if (onMetadata == null) {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(FileChunk.getChars(63 * 3, ""), FileChunk.getChars(673 / 112, ""), getContextStr(), packetTimecode));
                return;
            }
            long dvrTime = manifest.getDvrTime(9);
            // A negative channel time means no usable position, so nothing is stored.
            if (dvrTime < 0) {
                WMSLoggerFactory.getLogger(logClass).error(
                        String.format(Base64.copyValueOf("", 631 / 176), FileChunk.getChars(55 * 49, ""), getContextStr(), dvrTime));
                return;
            }

            DvrChunk chunk = null;
            if (packetConverter != null)
                chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTimecode, onMetadata);
            // A null result means either no converter or a failed conversion. Both cases only log
            // a warning.
            if (chunk == null) {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(FileChunk.getChars(29 - 7, ""), FileChunk.getChars(27 + 113, ""), getContextStr(), packetTimecode));
            } else
                addOnMetadataChunk(dvrTime, chunk, onMetadata);
        } else {
            WMSLoggerFactory.getLogger(logClass).info(
                    String.format(Base64.copyValueOf("", 47 * 37), FileChunk.getChars(93 + 65, ""), getContextStr(), onMetadata.getAbsTimecode()));
            this.onStateChanged(FileChunk.getChars(25 - 1, ""));
        }

    }

    /**
     * Builds an audio chunk through the converter, then addChunk writes and caches it. Returns
     * null when the holder is null or empty, or when no chunk could be built.
     */
    protected DvrManifestEntry storeAudioChunk(long startTimecode, int chunkIndex, int chunkDuration, DvrPacketHolder packets) {
        FileChunk.getChars(20 + 111, "");

        DvrChunk chunk = null;
        if (packets != null && packets.getPacketCount() > 0) {
            if (packetConverter != null)
                chunk = packetConverter.createDvrAudioChunk(startTimecode, chunkIndex, chunkDuration, packets);
            if (chunk == null) {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(Base64.copyValueOf("", 793 / 126), Base64.copyValueOf("", 41 * 41), Base64.copyValueOf("", 21 * 29), getContextStr(), startTimecode,
                                chunkDuration));
            } else {
                DvrManifestChunkEntry entry = addChunk(packets.getType(), startTimecode, chunkDuration, chunkIndex, chunk);
                // Copies the holder's encryption details onto the manifest entry; storeVideoChunk
                // does the same, storeDataChunk does not.
                entry.setEncryptions(packets.getEncryptions());
            	return entry;
            }
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(
                    String.format(Base64.copyValueOf("", 21 * 55), FileChunk.getChars(48 + 2, ""), FileChunk.getChars(283 / 79, ""), getContextStr(), chunkDuration));
        }

        return null;
    }

    /**
     * Mirrors storeAudioChunk for video, using the converter's video chunk builder.
     */
    protected DvrManifestEntry storeVideoChunk(long startTimecode, int chunkIndex, int chunkDuration, DvrPacketHolder packets) {
        Base64.copyValueOf("", 62 + 15);
        DvrChunk chunk = null;
        if (packets != null && packets.getPacketCount() > 0) {
            if (packetConverter != null)
                chunk = packetConverter.createDvrVideoChunk(startTimecode, chunkIndex, chunkDuration, packets);
            if (chunk == null) {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(Base64.copyValueOf("", 795 / 121), FileChunk.getChars(49 * 11, ""), FileChunk.getChars(5 - 4, ""), getContextStr(), startTimecode,
                                chunkDuration));
            } else {
                DvrManifestChunkEntry entry = addChunk(packets.getType(), startTimecode, chunkDuration, chunkIndex, chunk);
                entry.setEncryptions(packets.getEncryptions());
                return entry;
            }
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(
                    String.format(Base64.copyValueOf("", 39 + 115), FileChunk.getChars(-41 - -11, ""), FileChunk.getChars(379 / 73, ""), getContextStr(), chunkDuration));
        }
        return null;
    }

    /**
     * Only a negative duration is refused here; zero passes, unlike the audio and video checks in
     * storeChunks, which reject zero. Returns null on an empty holder or a failed conversion.
     */
    protected DvrManifestEntry storeDataChunk(long startTimecode, int chunkIndex, int chunkDuration, DvrPacketHolder packets) {
        FileChunk.getChars(545 / 97, "");

        DvrChunk chunk = null;
        if (packets != null && packets.getPacketCount() > 0) {
            if (chunkDuration < 0) {
                WMSLoggerFactory.getLogger(logClass).error(
                        String.format(Base64.copyValueOf("", 314 / 46), FileChunk.getChars(1336 / 218, ""), Base64.copyValueOf("", 61 * 59), getContextStr(), chunkDuration));
                return null; // can't do anything if time not increasing/accurate
            }
            if (packetConverter != null)
                chunk = packetConverter.createDvrDataChunk(startTimecode, chunkIndex, chunkDuration, packets);

            if (chunk == null) {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(Base64.copyValueOf("", -66 - 53), Base64.copyValueOf("", 50 - -31), FileChunk.getChars(123 + 69, ""), getContextStr(), startTimecode,
                                chunkDuration));
            } else
                return addChunk(packets.getType(), startTimecode, chunkDuration, chunkIndex, chunk);
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(
                    String.format(Base64.copyValueOf("", 352 / 97), Base64.copyValueOf("", 8 + 36), Base64.copyValueOf("", 49 - 26), getContextStr(), chunkDuration));
        }
        return null;
    }

    /**
     * Listeners are told before and after the write. The entry spans start to start plus duration,
     * so start 120000 with duration 2000 ends at 122000. The chunk also goes into the memory cache
     * so early reads skip the file system.
     */
    protected DvrManifestChunkEntry addChunk(int type, long startTimecode, int chunkDuration, int chunkIndex, DvrChunk chunk) {

        this.notifyPreChunkAdded(this);
        // createChunkArtifact returns null when the chunk directory cannot be created, and the
        // entry is then built with that null artifact.
        DvrChunkArtifact artifact = createChunkArtifact(type, startTimecode, chunk);

        DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, chunkIndex, startTimecode, startTimecode + chunkDuration, artifact);

        if (this.chunkCache != null)
            this.chunkCache.addToCache(entry, chunk);

        this.notifyPostChunkAdded(this);

        return entry;
    }

    /**
     * Unlike addChunk, the entry goes straight to the manager on its own rather than batched with
     * chunks. It takes the manifest's next metadata index, is written with type 0, and is not put
     * in the memory cache.
     */
    protected void addOnMetadataChunk(long startTimecode, DvrChunk chunk, AMFPacket amfData) {
        this.notifyPreChunkAdded(this);

        DvrChunkArtifact artifact = createChunkArtifact(0, startTimecode, chunk);
        int chunkIndex = manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(chunkIndex, startTimecode, artifact, amfData.getData());

        // put the onMetadata entry into the manifest
        List<DvrManifestEntry> dataList = new ArrayList<DvrManifestEntry>();
        dataList.add(entry);
        dvrManager.addManifestEntries(streamName, dataList);

        this.notifyPostChunkAdded(this);
    }

    protected DvrChunkArtifact createChunkArtifact(int type, long chunkTime, DvrChunk chunk) {

        // The chunker picks a directory from the chunk time, grouping chunks by
        // chunkGroupingSeconds, so consecutive chunks share a directory.
        String directoryPath = this.chunker.determineChunkGroupIdentifier(chunkTime);
        String fileName;

        if (!this.fileSystem.exists(directoryPath)) {
            // blocking call to create the container dir path if it doesn't exist.
            if (!this.fileSystem.createContainer(directoryPath)) {
                String message = String.format(FileChunk.getChars(-14 - -64, ""), FileChunk.getChars(51 * 41, ""), getContextStr(), directoryPath);
                WMSLoggerFactory.getLogger(logClass).error(message);
                return null;
            }
        }

        fileName = buildChunkFileName(type, chunkTime, chunk);

        String path = directoryPath + IDvrFileSystem.separator + fileName;
        // An existing file at the same path is deleted first so the new chunk replaces it. A
        // failed delete only warns and the write is still attempted.
        if (this.fileSystem.exists(path)) {
            // blocking call to delete the file if it exists.
            if (!this.fileSystem.delete(path)) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(43 - 37, ""), getContextStr(), path));
            }
        }

        try {
            DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), path, chunk);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(
                    String.format(FileChunk.getChars(122 + 120, ""), FileChunk.getChars(3 + 126, ""), getContextStr(), path), ex);
            // A failed write sets path to null. The size lookup below then receives null, and the
            // artifact still records the directory and file name.
            path = null;
        }

        long size = this.fileSystem.getSize(path);
        // The size is narrowed to int for the artifact.
        return new DvrChunkArtifact(directoryPath, fileName, (int) size);
    }

    private final String buildChunkFileName(int type, long startTimecode, DvrChunk chunk) {
        // Splits a millisecond start time into hours, minutes, seconds and milliseconds. Example:
        // 3723456 gives 1 h, 2 min, 3 s and 456 ms. Hours are not wrapped, so 90000000 gives 25
        // hours.
        long hours = startTimecode / 3600000L;
        long total_minutes = startTimecode % 3600000L;
        long minutes = total_minutes / 60000L;
        long total_seconds = total_minutes % 60000L;
        long seconds = total_seconds / 1000L;
        long millis = total_seconds % 1000L;

        // file name format depends on the track type
        String base = FileChunk.getChars(102 + 44, "");
        // Types 0, 8, 9 and 18 each have their own format string. Any other type keeps the default
        // set above.
        switch (type) {
            case 0:
                base = Base64.copyValueOf("", 61 * 47);
                break;
            case 8:
                base = FileChunk.getChars(842 / 225, "");
                break;
            case 9:
                base = Base64.copyValueOf("", 596 / 142);
                break;
            case 18:
                base = Base64.copyValueOf("", 94 - 92);
                break;
            default:
                break;
        }

        return String.format(base, hours, minutes, seconds, millis);
    }

    // this is used to retrieve a particular chunk from channel using requested time
    public DvrChunk getDvrChunkAtTime(int type, long timeKey) {
        DvrChunk dvrChunk = null;
        // The lock is held through the whole lookup chain, including a possible HTTP fetch from a
        // repeater. Other synchronized calls on this store wait meanwhile.
        synchronized (this) {
            DvrManifestEntry dvrEntry = manifest.getDvrEntryByTimeKey(type, timeKey);

            // An entry that is not a chunk entry, such as a time-map or codec entry, yields null
            // just like a missing entry.
            if (dvrEntry != null && dvrEntry instanceof DvrManifestChunkEntry) {
                dvrChunk = retrieveChunk((DvrManifestChunkEntry) dvrEntry);
            }
        }
        return dvrChunk;
    }

    // this is used to retrieve a particular chunk from playlist
    public DvrChunk getDvrChunkByIndex(int type, int chunkIndex) {
        DvrChunk dvrChunk = null;

        synchronized (this) {
           // Same locking and entry-type rule as getDvrChunkAtTime, but the lookup is by manifest
           // index.
           DvrManifestEntry dvrEntry = manifest.getDvrEntryByIndex(type, chunkIndex);

            if (dvrEntry != null && dvrEntry instanceof DvrManifestChunkEntry) {
                dvrChunk = retrieveChunk((DvrManifestChunkEntry) dvrEntry);
            }
        }
        return dvrChunk;
    }

    protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) {
        DvrChunk chunk = null;
        
        // Tiers run from cheapest to most expensive and stop at the first hit. Any hit, including
        // one from the memory cache itself, is written back to the memory cache.
        if(entry != null) {
            // try memory cache
            DvrChunk tempChunk = retrieveChunkFromMemoryCache(entry);
            if(tempChunk  != null)
                chunk = tempChunk;
            
            // try from the server's cache or dvr store
            if(chunk == null)
                chunk = retrieveChunkFromDvrStore(entry);
            
            // try from the origin server that's repeating DVR
            if(chunk == null)
                chunk = retrieveChunkFromRepeater(entry);

            if(chunk != null)
                addChunkToCache(entry, chunk);
        }
        
        return chunk;
    }
    
    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry) {
        DvrChunk chunk = null;
        // Returns null when no cache was created.
        if(this.chunkCache != null)
            chunk = this.chunkCache.retrieveRawChunk(entry);
        return chunk;  
    }
    
    protected void addChunkToCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
        // Single entry point for caching on reads; it forwards to the memory cache only when both
        // values are present.
        if(entry != null && chunk != null)
            addChunkToMemoryCache(entry, chunk);
    }
    
    protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
        // Silently skips when there is no cache.
        if(entry != null && chunk != null && this.chunkCache != null)
            this.chunkCache.addToCache(entry, chunk);
    }
 
    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
    
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry) {
        DvrChunk chunk = null;
     
        // Resolves the configured repeater origin into zero or more addresses, which are tried in
        // order.
        LiveMediaStreamURL[] repeaterUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
        
        if(repeaterUrls != null && repeaterUrls.length != 0) {
            for(LiveMediaStreamURL url : repeaterUrls) {
                // The request path combines the address's application, this stream's name, and the
                // entry's type and index, so the origin is asked for the same chunk slot.
                String rawChunkRequestPath = String.format(FileChunk.getChars(208 / 54, ""), url.getApplication(), streamName, entry.type, entry.index);
                HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
                // The reader gets a base built from the address's domain and port plus the request
                // path. read returns the raw response bytes.
                reader.init(String.format(Base64.copyValueOf("", 107 - 101), url.getDomain(), url.getPort()), rawChunkRequestPath);
                byte data[] = reader.read();
                if(data != null && data.length > 0) {
                    DvrRawChunksHolder rawChunkHolder = new DvrRawChunksHolder();
                    rawChunkHolder.deserialize(data);
                    // Only the first block of the deserialized holder is used.
                    chunk = rawChunkHolder.getBlockList().get(0).getChunk();
                }
                
                if(chunk != null)
                    break;
            }
            
            // After the first failure these warnings are suppressed for the rest of the store's
            // life, even if later lookups fail against other addresses.
            if(chunk == null && !repeaterWarningLogged) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 19 * 21), FileChunk.getChars(3 * 49, ""), getContextStr()));
                for(LiveMediaStreamURL url : repeaterUrls) {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 19 * 37), FileChunk.getChars(49 + 84, ""), getContextStr(), url.toString().replace(Base64.copyValueOf("", -64 - 13), "")));
                }
                repeaterWarningLogged = true;
            }
            
        } else if(!repeaterWarningLogged) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(473 / 70, ""), FileChunk.getChars(791 / 237, ""), getContextStr()));
            repeaterWarningLogged = true;
        }
        
        return chunk;
    }
           
    /**
     * Unlike getDvrChunkByIndex, this lookup is not synchronized. A missing entry is logged and
     * null is returned.
     */
    public DvrManifestEntry getDvrEntryByIndex(int type, int index) {
        DvrManifestEntry dvrEntry = manifest.getDvrEntryByIndex(type, index);
        if (dvrEntry == null)
            WMSLoggerFactory.getLogger(logClass).warn(
                    String.format(Base64.copyValueOf("", 118 + 125), FileChunk.getChars(126 + 22, ""), getContextStr(), type, index));
        return dvrEntry;
    }

    /**
     * Both time-based lookups hold this store's lock so they see the manifest between group
     * writes.
     */
    public List<DvrManifestEntry> getPlaylistEntriesAtTime(int type, long timeKey, int limit) {
        List<DvrManifestEntry> entries = null;
        synchronized (this) {
            entries = manifest.getPlaylistEntriesAtTime(type, timeKey, limit);
        }
        return entries;
    }
    
    public List<DvrManifestEntry> getAllEntriesAtTime(int type, long time, int limit) {
        List<DvrManifestEntry> entries = null;
        synchronized (this) {
            entries = manifest.getAllEntriesAtTime(type, time, limit);
        }
        return entries;
    }    

    // this method will take the existing values and do the following:
    // 1. look up the dvrTime using last known A and V DVR time
    // 2. use this as the new point of reference for dvr -> packet
    protected void resetTimeMap() {
        // Before init there is no mapper, so pause or reset calls made that early do nothing.
        if (timeMapper == null)
            return;

        long nextDvrTime = getNextDvrTimeFromManifest();
        
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -50 - -3), FileChunk.getChars(266 / 40, ""), getContextStr(), nextDvrTime));
        
        // The mapper is reset to the later of the audio and video channel times from the manifest.
        timeMapper.resetNextDvrTime(nextDvrTime);
    }

    /**
     * Delegates without taking the store lock.
     */
    public long getClosestStartTime(int type, long approxDvrStartTime) {
        return manifest.getClosestStartTime(type, approxDvrStartTime);
    }

    // executed inside a sync block
    private final long maxTimecode(long currentMax, DvrManifestEntry entry) {
        // Compares each entry's start timecode. Example: currentMax -1 and an entry starting at
        // 240000 give 240000, while a later entry starting at 238000 leaves 240000.
        if (entry != null) {
            long endTimecode = entry.getStartTimecode();

            if (endTimecode > currentMax)
                currentMax = endTimecode;
        }

        return (currentMax);
    }
    
    protected void changeCurrentTime(long newTime) {
        // The purge time never moves backwards. With the current time at 50000, a new value of
        // 48000 is refused with a warning. Nothing happens without a purge controller.
        if(purgeController != null) {
            if(newTime < purgeController.getCurrentTime()) {
                String message = String.format(FileChunk.getChars(100 + 121, ""), FileChunk.getChars(566 / 84, ""), getContextStr(), purgeController.getCurrentTime(), newTime);
                WMSLoggerFactory.getLogger(logClass).warn(message);
                return;
            }
            purgeController.setCurrentDvrTime(newTime);
        }
    }
    
    public void purgeEntries(DvrManifestEntryRangeGroup entryRanges) {
        // A null or empty group returns before any listener is notified.
        if(entryRanges == null || entryRanges.isEmpty())
            return;

        // The pre-purge notice is sent outside the store lock, before any entry is removed.
        notifyPreChunksPurged(this, entryRanges);
        
        List<DvrManifestEntry> purgedEntries = null;
        synchronized (this) {
            if (manifest != null) {
                Collection<DvrManifestEntry> selectedEntries = new ArrayList<DvrManifestEntry>();
                for (DvrManifestEntryRange range : entryRanges.ranges)
                    selectedEntries.addAll(manifest.getAllEntriesInRange(range));

                // The manifest returns the entries it actually removed, and only those have their
                // artifacts deleted, still under the lock.
                purgedEntries = manifest.purgeEntries(entryRanges);
                
                removeArtifacts(purgedEntries);
            }
        }
        
        // Listeners receive both the requested ranges and the removed entries. The removed list is
        // null when there was no manifest.
        notifyPostChunksPurged(this, entryRanges, purgedEntries);
    }
     
    protected abstract void removeArtifacts(Collection<DvrManifestEntry> rangeEntries);
    
    /**
     * Duplicates are allowed; the same listener added twice is notified twice.
     */
    public void addDvrChunkListener(IDvrStoreChunkListener listener) {
        synchronized(dvrChunkListeners) {
            dvrChunkListeners.add(listener);
        }
    }

    public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
        synchronized(dvrChunkListeners) {
            dvrChunkListeners.remove(listener);
        }
    }
    
    /*
     * notifications
     * 1-) preChunkAdded(dvrStore)
         2-) postChunkAdded(dvrStore)
         3-) preChunksPurged(dvrStore)
         4-) postChunksPurged(dvrStore)
         */
    
    final void notifyPreChunkAdded(IDvrStreamStore store) {
        // Iterating over a snapshot lets a listener add or remove listeners during its callback
        // without disturbing this loop. Each callback gets the manager and this store.
        ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
        
        for(IDvrStoreChunkListener listener : listeners)
            listener.preChunkAdded(dvrManager, this);
    }
    
    final void notifyPostChunkAdded(IDvrStreamStore store) {
        ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
        
        for(IDvrStoreChunkListener listener : listeners)
            listener.postChunkAdded(dvrManager, this);
    }
    
    final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entries) {
        ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
        
        for(IDvrStoreChunkListener listener : listeners)
            listener.preChunksPurged(dvrManager, this, entries);
    }
    
    final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entries, List<DvrManifestEntry> purgedEntries) {
        ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
        
        for(IDvrStoreChunkListener listener : listeners)
            listener.postChunksPurged(dvrManager, this, entries, purgedEntries);
    }
    
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
        ArrayList<IDvrStoreChunkListener> listeners = null;
        synchronized(dvrChunkListeners) {
            // The copy is taken under the list's lock, so it never sees a half-finished add or
            // remove.
            listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        return listeners;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getContextStr() {
        return this.contextString;
    }

    public DvrTimeMapper getTimeMapper() {
        return timeMapper;
    }

    public IDvrPurgeController getPurgeController() {
        return purgeController;
    }

    public IDvrChunker getChunker() {
        return chunker;
    }

    public IDvrFileSystem getFileSystem() {
        return fileSystem;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public IApplicationInstance getAppInstance() {
        // Requires a manager; the constructor does not check for one.
        return dvrManager.getApplicationInstance();
    }

    public IDvrManifest getManifest() {
        return manifest;
    }
    
    public IDvrStreamManager getDvrManager() {
        return this.dvrManager;
    }

    public void addManifestEntries(List<DvrManifestEntry> entriesToAdd) {
        // Adds entries straight to this store's manifest without taking the store lock, unlike
        // storeChunks, which goes through the manager.
        this.manifest.addToManifest(entriesToAdd);
    }

    private final void onStateChanged(String state) {
    }

    @Override
    public String toString() {
        // Lists the play, record, encryption and recording-state flags with the stream name and
        // properties.
        return String.format(FileChunk.getChars(60 - 43, ""), Base64.copyValueOf("", 61 - -62), canPlay, canRecord,
                hasEncryption, isRecording, isRecordingPaused, streamName, properties);
    }

}
