/*
 * Tracks the health of one media stream by polling its list of play packets each time monitor() is
 * called. Each call scans only the packets added since the previous call, found through sequence
 * numbers. It checks each packet type for timecode jumps and checks audio/video drift, then
 * applies startup and idle timeouts to choose at most one new health state. Position, last
 * timecodes, arrival times and breach counters persist between calls in fields guarded by lock.
 * reset() clears that state, and the synchronized setters tune the thresholds that the next
 * monitor() call uses.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
    Monitors incoming media streams and reports any health issues.
*/
public class MediaStreamMonitor
{
	/**
	 * Turned on by init() when the class logger has debug enabled and never turned off there; when
	 * true, each monitor() call logs a one-line summary.
	 */
	public boolean debugLog = false;
	
    /**
     * Health codes stored in healthState; monitor() writes at most one per call, and
     * healthStateToName maps any other value to a default name.
     */
    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
    
    /**
     * Guards the tracking, counter and threshold fields; getLock() exposes it so callers can group
     * several reads into one consistent snapshot.
     */
    protected Object lock = new Object();
    protected IMediaStream stream = null;
    /**
     * Stays NOTSTARTED until a call sees play packets; it then becomes HEALTHY unless that call
     * chooses a fault state.
     */
    protected int healthState = MONITORSTATE_NOTSTARTED;

    /**
     * Sequence number of the last packet scanned; -1 means none, so the next scan starts at index
     * 0 of the packet list.
     */
    protected long lastSeq = -1;
    /**
     * Last absolute timecode seen per packet type; -1 means none yet, which skips the jump check
     * for the first packet of that type and arms the start timeouts.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    
    /**
     * Wall-clock time of the monitor() call that last saw each type; the per-type idle timeouts
     * compare against these.
     */
    protected long lastVideoRT = -1;
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    
    /**
     * Wall-clock time of the last call that scanned at least one new packet, used for the
     * whole-stream idle timeout.
     */
    protected long lastNewPacketsRT = -1;
    
    /**
     * Wall-clock time of the first monitor() call since construction or reset(); all startup
     * timeouts are measured from it, not from the first packet.
     */
    protected long firstMonitorTC = -1;
    protected long lastMonitorTC = -1;
    protected boolean isStreamStarted = false;
    
    /**
     * Cumulative breach counts that only reset() clears; clearTrackingState() leaves them, so they
     * survive a lost packet position.
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

    /**
     * Milliseconds compared against System.currentTimeMillis differences; a value of zero or less
     * disables the check.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;
    
    /**
     * Per-type timeouts default to 0, so video and audio start and idle checks are off until set.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;
    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;
    
    /**
     * Breaches are detected and counted even when the enable flag is false; the flag only decides
     * whether a breach changes healthState. A jump over the positive tolerance, or a step back
     * below the negative one, counts as a breach.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;
    
    /**
     * Checked as the absolute gap between the latest video and latest audio timecodes.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    /**
     * Stores the stream without taking the lock, so it is meant to run before monitor() calls
     * start.
     */
    public void init(IMediaStream stream)
    {
        this.stream = stream;
        
        if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
        	debugLog = true;
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * With no stream, monitor() scans nothing; once the stream has started, the stream timeout
     * then fires after streamMonitorStreamTimeout ms.
     */
    public void close()
    {
        this.stream = null;
    }
    
    /**
     * Forgets the position in the packet list and the last timecodes and arrival times, but keeps
     * healthState, isStreamStarted and the counters.
     */
    private final void clearTrackingState()
    {
        lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;	        		
        lastNewPacketsRT = -1;
    }

    /**
     * Logs the stream description, then under the lock returns to NOTSTARTED; clearing
     * firstMonitorTC restarts all startup timeouts from the next monitor() call.
     */
    public void reset()
    {
        WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.getChars(1082/196,"HccahY\u007f~hob]~|z`zd9j|i~hF")+describeStream()+"]");
        
        synchronized (lock)    
        {
        	healthState = MONITORSTATE_NOTSTARTED;
        	clearTrackingState();
            
            firstMonitorTC = -1;
            lastMonitorTC = -1;
            isStreamStarted = false;
            
            audioOutOfToleranceCount = 0;
            videoOutOfToleranceCount = 0;
            dataOutOfToleranceCount = 0;
            avSyncOutOfToleranceCount = 0;       
        }
    }
    
    /**
     * Uses the stream's context string, or a fixed text when no stream is set, so log lines still
     * build after close().
     */
    private final String describeStream()
    {
    	String name;
    	if (stream==null)
    		name = Base64.copyValueOf("\u007fegcax~",63-21);
    	else
    		name = stream.getContextStr();
    	return name;
    }
    
    /**
     * Polls the stream once and updates healthState; meant to be called repeatedly, since idle and
     * startup timeouts are judged from the wall-clock gaps between calls.
     */
    public void monitor()
    {
		long now = System.currentTimeMillis();
		long monitorIntervalMs = 0;
		// The first call has no previous call, so it reports an interval of 0.
		if (lastMonitorTC>0)
			monitorIntervalMs = now-lastMonitorTC;
		lastMonitorTC = now;
    	
		if (firstMonitorTC<0)
			firstMonitorTC = now; 
    	
        // Range of sequence numbers scanned in this call, kept only for the debug log; both stay
        // -1 when nothing new was scanned.
        long firstSeq = -1;
        long endSeq = -1;
        try
        {
        	boolean playPacketsFound = false;
        	boolean newPacketsFound = false;
        	boolean videoOutOfTCPosTolerance = false;
        	boolean audioOutOfTCPosTolerance = false;
        	boolean dataOutOfTCPosTolerance = false;
        	boolean videoOutOfTCNegTolerance = false;
        	boolean audioOutOfTCNegTolerance = false;
        	boolean dataOutOfTCNegTolerance = false;
        	boolean avSyncOutOfTolerance = false;

        	int newPacketCount = 0;
        	int audioPacketCount = 0;
        	int videoPacketCount = 0;
        	int dataPacketCount = 0;

        	long audioTimecodeDiff = 0;
        	long videoTimecodeDiff = 0;
        	long dataTimecodeDiff = 0;
        	
        	synchronized (lock)
        	{
        		int newState = -1;
        		
	        	if (stream != null)
	            {
	        		// The packet arithmetic below assumes list entries carry consecutive sequence
	        		// numbers ending at the last element.
	        		List<AMFPacket> allPackets = stream.getPlayPackets();
	        		if (allPackets != null)
	        		{
		                int packetCount = allPackets.size();
		                if (packetCount>0)
		                {
		                	playPacketsFound = true;
			                
		            		AMFPacket packet = allPackets.get(packetCount-1);
		            		
		            		int startPacket = 0;
		            		// Counts back from the last packet to the first one not yet seen.
		            		// Example: 100 packets, last seq 1050, lastSeq 1040 gives 100-10 = 90,
		            		// so indexes 90..99 (seq 1041..1050) are scanned. If lastSeq equals
		            		// the last seq, the start index is 100 and nothing is scanned.
		            		if (lastSeq>=0)
		            			startPacket = (int)(packetCount - (packet.getSeq() - lastSeq));		                	
		            		
		            		// A negative start means more packets arrived than the list holds (100
		            		// packets, last seq 1200, lastSeq 1040 gives -60). Tracking is cleared
		            		// so the whole list is scanned without comparing against timecodes
		            		// from before the gap.
		            		if (startPacket<0)
		            		{
		            			clearTrackingState();
		            			startPacket = 0;
		            		}
		            		
		                    for (int i = startPacket; i < packetCount; i++)
		                    {
		                        packet = allPackets.get(i);
		                        
		                        // Updated per packet so the next call resumes right after the last
		                        // packet scanned here.
		                        lastSeq = packet.getSeq();
		                        ++newPacketCount;
		                        
		                        int type = packet.getType();
		                        long absoluteTimecode = packet.getAbsTimecode();
	
		                        if (firstSeq<0)
		                        	firstSeq = lastSeq;
		                        endSeq = lastSeq;
		                        
		                        // Types other than 8, 9, 15 and 18 only advance the sequence
		                        // position and newPacketCount.
		                        switch(type)
		                        {
			                        case 8: // audio
			                        	{
					                        if (lastAudioTC>=0)
					                        {
					                        	// Example: lastAudioTC 10000 and packet 13500 give
					                        	// +3500 > 3000, a positive breach; packet 9400 gives
					                        	// -600 < -500, a negative breach. The last timecode
					                        	// is updated either way, so one jump is flagged
					                        	// once, and the reported diff is the last breach in
					                        	// this call.
					                        	if (absoluteTimecode - lastAudioTC > streamMonitorAudioTCPosTolerance)
					                        	{
					                        		audioOutOfTCPosTolerance = true;
					                        		audioTimecodeDiff = absoluteTimecode - lastAudioTC;
					                        		++audioOutOfToleranceCount;
					                        	}
					                        	else if (absoluteTimecode - lastAudioTC < streamMonitorAudioTCNegTolerance)
					                        	{
					                        		audioOutOfTCNegTolerance = true;
					                        		audioTimecodeDiff = absoluteTimecode - lastAudioTC;
					                        		++audioOutOfToleranceCount;
					                        	}
					                        }
						                    lastAudioTC = absoluteTimecode;
						                    lastAudioRT = now;
						                    ++audioPacketCount;
			                        	}
				                        break;
			                        case 9: // video
			                        	{
				                        	if (lastVideoTC>=0)
					                        {
					                        	// Same rule as audio, using the video tolerances and
					                        	// video timecode history.
					                        	if (absoluteTimecode - lastVideoTC > streamMonitorVideoTCPosTolerance)
					                        	{
					                        		videoOutOfTCPosTolerance = true;
					                        		videoTimecodeDiff = absoluteTimecode - lastVideoTC;
					                        		++videoOutOfToleranceCount;
					                        	}
					                        	else if (absoluteTimecode - lastVideoTC < streamMonitorVideoTCNegTolerance)
					                        	{
					                        		videoOutOfTCNegTolerance = true;
					                        		videoTimecodeDiff = absoluteTimecode - lastVideoTC;
					                        		++videoOutOfToleranceCount;
					                        	}
					                        }				                    
				                        	lastVideoTC = absoluteTimecode;
				                        	lastVideoRT = now;
				                        	++videoPacketCount;
			                        	}
				                        break;
			                        case 15: // data
			                        case 18:
			                        	{
					                        if (lastDataTC>=0)
					                        {
					                        	// Both data types share one timecode history, so a
					                        	// jump between a type 15 and a type 18 packet also
					                        	// counts.
					                        	if (absoluteTimecode - lastDataTC > streamMonitorDataTCPosTolerance)
					                        	{
					                        		dataOutOfTCPosTolerance = true;
					                        		dataTimecodeDiff = absoluteTimecode - lastDataTC;
					                        		++dataOutOfToleranceCount;
					                        	}
					                        	else if (absoluteTimecode - lastDataTC < streamMonitorDataTCNegTolerance)
					                        	{
					                        		dataOutOfTCNegTolerance = true;
					                        		dataTimecodeDiff = absoluteTimecode - lastDataTC;
					                        		++dataOutOfToleranceCount;
					                        	}
					                        }
					                        lastDataTC = absoluteTimecode;
					                        lastDataRT = now;
					                        ++dataPacketCount;
			                        	}	
			                        	break;
		                        }
		                        
		                        // Runs after every audio or video packet once both have been seen.
		                        // Example: video 20000 and audio 18200 differ by 1800 > 1500, so a
		                        // lasting drift adds one to the count per audio or video packet.
		                        if (lastVideoTC>=0 && lastAudioTC>=0 && (type==9 || type==8))
		                        {
		                            if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
		                            {
		                                avSyncOutOfToleranceCount++;
		                                avSyncOutOfTolerance = true;
		                            }
		                        }
		                    }
		                    
		                    // True only when the loop scanned at least one packet; a non-empty
		                    // list with nothing new leaves it false.
		                    newPacketsFound = newPacketCount>0;
		                }
	        		}	        		
	            }
	        	        	
	        	// Any play packets mark the stream started, even ones already scanned. Otherwise,
	        	// with the default 20000, a call at 20001 ms after the first call reports a
	        	// startup timeout.
	        	if (!isStreamStarted)
	        	{
	        		if (playPacketsFound)
	        		{
	        			isStreamStarted = true;	
	        		}
	        		else if (now-firstMonitorTC>streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout>0)
	        		{
	        			newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
	        		}	        			        		
	        	}
	        	
	        	// Once started, the checks run in priority order: stream idle, video timeouts,
	        	// audio timeouts, then the tolerance breaches. Each level runs only if no earlier
	        	// level chose a state.
	        	if (isStreamStarted && newState<0)
	        	{
		        	if (newPacketsFound)
		        		lastNewPacketsRT = now;
		        	else if (now-lastNewPacketsRT>streamMonitorStreamTimeout && streamMonitorStreamTimeout>0)
		        	{
		        		newState = MONITORSTATE_STREAMTIMEOUT;
		        	}
	
		        	if (newState<0)
		        	{
			        	// The video start timeout counts from the first monitor() call. The idle
			        	// timeout applies only when this call saw no video and the last call that
			        	// saw video is older than the limit.
			        	if (lastVideoTC<0)
			        	{
			        		if (streamMonitorVideoStartTimeout>0 && now-firstMonitorTC>streamMonitorVideoStartTimeout)
			        		{
			        			newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
			        		}	        			        		
			        	}
			        	else if (videoPacketCount<=0 && streamMonitorVideoTimeout>0)
			        	{
			        		if (now-lastVideoRT>streamMonitorVideoTimeout)
			        		{
			        			newState = MONITORSTATE_VIDEOTIMEOUT;
			        		}
			        	}
			        	
			        	if (newState<0)
			        	{
				        	// Same start and idle logic as video, applied to the audio history and
				        	// audio thresholds.
				        	if (lastAudioTC<0)
				        	{
				        		if (streamMonitorAudioStartTimeout>0 && now-firstMonitorTC>streamMonitorAudioStartTimeout)
				        		{
				        			newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
				        		}
				        	}
				        	else if (audioPacketCount<=0 && streamMonitorAudioTimeout>0)
				        	{
				        		if (now-lastAudioRT>streamMonitorAudioTimeout)
				        		{
				        			newState = MONITORSTATE_AUDIOTIMEOUT;
				        		}
				        	}
				        	
				        	// Each enabled check overwrites the state chosen before it, so with
				        	// several breaches the last one wins: AV sync, then data, then audio,
				        	// then video. Within one type, a negative breach is preferred over a
				        	// positive one.
				        	if (newState<0)
				        	{
				        		if (streamMonitorVideoTCToleranceEnable)
				        		{
				        			if (videoOutOfTCNegTolerance)
					        		{
				        				newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
					        		}
					        		else if (videoOutOfTCPosTolerance)
					        		{
					        			newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
					        		}
				        		}
				        		
				        		if (streamMonitorAudioTCToleranceEnable)
				        		{
					        		if (audioOutOfTCNegTolerance)
					        		{
				        				newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
					        		}
					        		else if (audioOutOfTCPosTolerance)
					        		{
					        			newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
					        		}
				        		}
				        		
				        		if (streamMonitorDataTCToleranceEnable)
				        		{
					        		if (dataOutOfTCNegTolerance)
					        		{
				        				newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
					        		}
					        		else if (dataOutOfTCPosTolerance)
					        		{
					        			newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
					        		}
								}
				        		
				        		if (streamMonitorAVSyncToleranceEnable)
				        		{
					        		if (avSyncOutOfTolerance)
					        		{
					        			newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
					        		}
								}	                                        			                                        		
				        	}
				        }
		        	}	        	
	        	}
	        	
	        	// A chosen fault replaces healthState; with none, the old state is kept, so a
	        	// fault remains until another fault replaces it or reset() is called. Only
	        	// NOTSTARTED is promoted to HEALTHY.
	        	if (newState>=0)
	        		healthState = newState;
	        	else if (healthState==MONITORSTATE_NOTSTARTED && isStreamStarted)
	        		healthState = MONITORSTATE_HEALTHY;
	        		        	
	        	if (debugLog)
	        	{
	                StringBuffer sb = new StringBuffer();
	                // Adds the stream, the interval since the previous call, the scanned sequence
	                // range and last sequence, the state, and total/audio/video/data packet counts
	                // for this call.
	                sb.append(Base64.copyValueOf("\u0012eekbWqtbidGdbdz`b?\u007f|z|bxjB",13*59) + describeStream() + FileChunk.getChars(47*35,"\u0010t"));	                sb.append(FileChunk.getChars(11*17,";us}%")+monitorIntervalMs);
	                sb.append(Base64.copyValueOf("&uigmn6",1352/194)+firstSeq+"-"+endSeq+":"+lastSeq);
	                sb.append(FileChunk.getChars(25*35,"k?9/;5k")+healthState);
	                sb.append(FileChunk.getChars(878/203,"$q)f'\u007f%o6")+newPacketCount+"/"+audioPacketCount+"/"+videoPacketCount+"/"+dataPacketCount);
	                
	                // Per type: cumulative breach count, whether the check affects state, and the
	                // last breaching timecode difference in this call (0 if none).
	                sb.append(Base64.copyValueOf("2r@zz-", 68+110)+audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioTimecodeDiff);
	                sb.append(Base64.copyValueOf("&q\\ff1",1347/224)+videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoTimecodeDiff);
	                sb.append(FileChunk.getChars(844/200,"$aRhd3")+dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataTimecodeDiff);
	                sb.append(FileChunk.getChars(19*19,"i9\u001f#!t")+avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);	                
	                
	                WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
	        	}	                
	        }        	
        }
        catch (Exception e) {
            // Any exception is logged and swallowed; fields already changed in this call keep
            // their new values.
            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.copyValueOf("I`bniZ~yilcB\u007f\u007f{g{g8zwwsoso$?",369/83)+e.toString());
        }
    }
    
    public int getHealthState()
    {
        synchronized (lock)
        {
        	return healthState;
        }	        
    }
    
    /**
     * Static and lock-free because it reads only its argument; unknown codes keep the default name
     * set first.
     */
    public static String healthStateToName(int healthState)
    {
    	String healthName = FileChunk.getChars(27- -58," 8<66-5");
		switch(healthState)
		{
			case MONITORSTATE_HEALTHY:
				healthName = Base64.copyValueOf("dhocdyk",81+-69);
				break;
			case MONITORSTATE_NOTSTARTED:
				healthName = FileChunk.getChars(34+72,"$$8m=;1#&60");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				healthName = Base64.copyValueOf("((/;>-a17%7228i>\"!(!:$",7*13);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				healthName = FileChunk.getChars(-1-7,"+-(>=0~+ilglqq");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				healthName = FileChunk.getChars(212/56,"umach(f\u007f\u007f,bh/~tu3`zzrjxtxy");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				healthName = Base64.copyValueOf("}eik`0~gg4zp7hvi;hrrz2 , !",-47-38);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				healthName = FileChunk.getChars(-54-10,"!4&*+e)2<i%-l#+(p%=?1'79;<");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				healthName = Base64.copyValueOf("*9)' p>''t:0w(6){(22:2 , !",124+79);
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				healthName = FileChunk.getChars(53+42,";!5#c+02g'/j%)*n;?=7!5;52");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				healthName = Base64.copyValueOf("ci}k+cxz/\u007fw2c{f6cwu\u007fi}s}z",122+13);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				healthName = FileChunk.getChars(49*29,"lx|i\u007fq3{`b7w\u007f:osq{maoaf");
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				healthName = Base64.copyValueOf("|bhha/cesa``f7lpw~shj",16+26);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				healthName = Base64.copyValueOf("!1=?4|)72enww",-61- -52);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				healthName = FileChunk.getChars(-15- -35,"u`r~w9io}ojjp!vji`ir|");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				healthName = FileChunk.getChars(1330/205,"grl`e+xdcj\u007fdf");
				break;
	    };
	    return healthName;    	
    }
   
    /**
     * Every accessor takes the lock, so a threshold changed between calls applies to the next
     * whole monitor() pass and never midway through one.
     */
    public int getStreamMonitorStreamStartTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorStreamStartTimeout;
        }	        
    }

    public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
        }	        
    }	

    public int getStreamMonitorStreamTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorStreamTimeout;
        }	        
    }

    public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
        }	        
    }

    /**
     * Toggling an enable flag does not clear counters or the current healthState.
     */
    public boolean isStreamMonitorVideoTCToleranceEnable()
    {
        synchronized (lock)
        {
        	return streamMonitorVideoTCToleranceEnable;
        }	        
    }

    public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
    {
        synchronized (lock)
        {
        	this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
        }	        
    }	

    public int getStreamMonitorVideoTCPosTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorVideoTCPosTolerance;
        }	        
    }

    public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
        }	        
    }

    public int getStreamMonitorVideoTCNegTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorVideoTCNegTolerance;
        }	        
    }

    public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
        }	        
    }

    public boolean isStreamMonitorAudioTCToleranceEnable()
    {
        synchronized (lock)
        {
        	return streamMonitorAudioTCToleranceEnable;
        }	        
    }

    public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
    {
        synchronized (lock)
        {
        	this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
        }	        
    }	

    public int getStreamMonitorAudioTCPosTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorAudioTCPosTolerance;
        }	        
    }

    public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
        }	        
    }

    public int getStreamMonitorAudioTCNegTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorAudioTCNegTolerance;
        }	        
    }

    public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
        }	        
    }

    public boolean isStreamMonitorDataTCToleranceEnable()
    {
        synchronized (lock)
        {
        	return streamMonitorDataTCToleranceEnable;
        }	        
    }

    public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
    {
        synchronized (lock)
        {
        	this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
        }	        
    }	

    public int getStreamMonitorDataTCPosTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorDataTCPosTolerance;
        }	        
    }

    public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
        }	        
    }

    public int getStreamMonitorDataTCNegTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorDataTCNegTolerance;
        }	        
    }

    public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
        }	        
    }

    public boolean isStreamMonitorAVSyncToleranceEnable()
    {
        synchronized (lock)
        {
        	return streamMonitorAVSyncToleranceEnable;
        }	        
    }

    public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
    {
        synchronized (lock)
        {
        	this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
        }	        
    }	

    public int getStreamMonitorAVSyncTolerance()
    {
        synchronized (lock)
        {
        	return streamMonitorAVSyncTolerance;
        }	        
    }

    public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
    {
        synchronized (lock)
        {
        	this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
        }	        
    }

    /**
     * Returns -1 before the first monitor() call or after reset().
     */
    public long getFirstMonitorTC()
    {
        synchronized (lock)
        {
        	return firstMonitorTC;
        }	        
    }

    /**
     * The breach counters are cumulative since construction or reset() and grow whether or not the
     * matching enable flag is set.
     */
    public int getAudioOutOfToleranceCount() {
        synchronized (lock)
        {
        	return audioOutOfToleranceCount;
        }	        
    }

    public int getVideoOutOfToleranceCount() {
        synchronized (lock)
        {
        	return videoOutOfToleranceCount;
        }	        
    }

    public int getDataOutOfToleranceCount() {
        synchronized (lock)
        {
        	return dataOutOfToleranceCount;
        }	        
    }
    
    public int getAvSyncOutOfToleranceCount() {
        synchronized (lock)
        {
        	return avSyncOutOfToleranceCount;
        }	        
    }

    /**
     * Unlike init(), takes the lock; the tracking fields are not cleared, so the next scan
     * computes its start from the old lastSeq.
     */
    public void setStream(IMediaStream stream)
    {
        synchronized (lock)
        {
        	this.stream = stream;
        }	        
    }	

    public int getStreamMonitorVideoStartTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorVideoStartTimeout;
        }	        
    }

    /**
     * A value of zero or less turns this check off, since monitor() tests for a positive limit
     * first.
     */
    public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
        }	        
    }

    public int getStreamMonitorVideoTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorVideoTimeout;
        }	        
    }

    public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
        }	        
    }

    public int getStreamMonitorAudioStartTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorAudioStartTimeout;
        }	        
    }

    public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
        }	        
    }

    public int getStreamMonitorAudioTimeout()
    {
        synchronized (lock)
        {
        	return streamMonitorAudioTimeout;
        }	        
    }

    public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
    {
        synchronized (lock)
        {
        	this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
        }	        
    }
}
