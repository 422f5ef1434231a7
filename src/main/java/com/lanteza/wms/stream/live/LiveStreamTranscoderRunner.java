/*
 * Queues media packets, metadata, reset and close commands for one live stream and delivers them
 * to each transcoder named by setLiveStreamTranscoders. Delivery happens on a thread-pool worker.
 * Producers add a PacketHolder under lock and schedule the runner only while running is false, so
 * at most one run() drains the shared queue at a time, and items reach transcoders in the order
 * they were queued. Each run handles at most maxCycleCount items, then clears running and
 * reschedules itself if work remains. Per transcoder, a TranscoderInfo remembers the codec ids
 * seen and whether an AAC or H.264 config packet still has to be sent ahead of media.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes held in PacketHolder.commandType and dispatched by run(); COMMAND_PACKET
	 * equals the field's default of 1.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;
	public final static int COMMAND_CLOSE = 3;
	public final static int COMMAND_ONMETADATA = 4;
	
	/**
	 * Per-transcoder state that persists across run() calls: a codec id of -1 means not yet seen,
	 * and a pending flag stays true until a config packet has been sent or is found not to be
	 * needed.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodecId = -1;
		int audioCodecId = -1;

		/**
		 * Returns to the initial state, so the next audio and video packets re-learn the codec ids
		 * and config packets are looked up again.
		 */
		final void reset()
    	{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodecId = -1;
			videoCodecId = -1;
    	}
	}
	
	/**
	 * One queued item; packet is null for reset and close commands, and absTimecode and
	 * metadataFlag are read only for metadata commands.
	 */
	class PacketHolder
	{
		AMFPacket packet=null;
		long absTimecode = 0;
		boolean metadataFlag = false;
		int commandType = 1;
		public PacketHolder(int commandType)
		{
			this.commandType = commandType;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			commandType = 1;
		}
		/**
		 * Always marks the item as metadata, whatever metadataFlag holds.
		 */
		public PacketHolder(AMFPacket packet,long absTimecode, boolean metadataFlag)
		{
			this.packet = packet;
			this.absTimecode = absTimecode; 
			this.metadataFlag = metadataFlag; 
			commandType = COMMAND_ONMETADATA;
		}
	}
	
	private ThreadPool threadPool = null;
	
	/**
	 * Only the key set is used; run() fetches each transcoder from the stream by name, so a name
	 * the stream no longer resolves is skipped.
	 */
	private Map<String,ILiveStreamTranscoder> transcoders = null;
	/**
	 * Filled lazily and touched only inside run(); since only one run executes at a time, it needs
	 * no lock.
	 */
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String,TranscoderInfo>();
   
	/**
	 * FIFO shared with producer threads and guarded by lock; running stays true from scheduling
	 * until the worker has finished.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running=false;
	private Object lock = new Object();
    
	/**
	 * Items handled per run. With 20 and 45 items queued, the work is done in three runs of 20, 20
	 * and 5.
	 */
	private int maxCycleCount = 20;
    
	private IMediaStream stream = null; 
    
    private List<String> transcoderNames = new ArrayList<String>();
    
    public LiveStreamTranscoderRunner(IMediaStream stream,ThreadPool threadPool)
    {
    	this.threadPool = threadPool;
    	this.stream = stream;
    }
    
    /**
     * Takes a snapshot of the names; keys added to the map later are not seen until this is called
     * again.
     */
    public void setLiveStreamTranscoders(Map<String,ILiveStreamTranscoder> transcoders)
    {
    	this.transcoders = transcoders;
    	transcoderNames.clear();
    	transcoderNames.addAll(transcoders.keySet());
    }
    
    public void resetTimecodes()
    {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			// A worker that is already running will take this item, or executeIfPending
			// reschedules one when the run ends, so scheduling is skipped here.
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
    }
    
    public void handleOnMetadata(AMFPacket packet,long absTimecode, boolean metadataFlag)
    {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet,absTimecode,metadataFlag));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
    }
    
    public void handlePacket(AMFPacket packet)
    {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
    }
    
    public void close()
    {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
    }

	/**
	 * Must be called with running already false. It picks up items left over when a run stops at
	 * the cycle cap.
	 */
	private final void executeIfPending()
	{
		synchronized(lock)
		{
			if (!running && packetQueue.size()>0)
			{
				running = true;
				threadPool.execute(this);			
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
    
    public void run()
    {
    	int cycleCount = 0;
    	boolean done = false;
    	
    	@SuppressWarnings("unused")
    	String streamName = stream.getName();
    	stream.getStreams();
    	
    	while(!done)
    	{
    		try 
    		{
    			PacketHolder packetHolder = null;
    			synchronized(lock)
    			{
    				// Counts loop turns from 1; with maxCycleCount 20, turn 21 stops without
    				// taking an item and leaves it for the next run.
    				if (++cycleCount>maxCycleCount)
    				{
    					done = true;
    				}
	    			else
	    			{
	    				if (packetQueue.size()>0)
	    				{
	        				@SuppressWarnings("unused")
							int ps = packetQueue.size();
	        				// The item is taken under lock but handled outside it, so producers
	        				// are not blocked while transcoders work.
	        				packetHolder = packetQueue.remove(0);
	    				}
	    				else
	    				{
	    					done = true;
	    				}
	    			}
    			}
    			if (packetHolder != null)
    			{
    				for(String id : transcoderNames)
    				{
    					ILiveStreamTranscoder lpp = stream.getLiveStreamTranscoder(id);
    					if (lpp == null)
    						continue;

    					TranscoderInfo tinfo = transcoderInfos.get(id);
    					if (tinfo == null)
    					{
    						tinfo = new TranscoderInfo();
    						transcoderInfos.put(id,tinfo);
    					}

    					if (packetHolder.commandType == COMMAND_PACKET)
    					{
    						// detect audio and video codec changes (8 = audio, 9 = video)
							boolean resetPacketizer=false;
							// Each codec id is learned from the first non-empty packet of its
							// type. A later different id resets the transcoder and both pending
							// flags. For example, audio ids 10 then 2 trigger a reset, and the
							// next audio packet records 2.
							int packetType = packetHolder.packet.getType();
							if (packetType == 8)
							{
					    		if (packetHolder.packet.getSize()>0)
					    		{
					    			int currentCodecId = FLVUtils.getAudioCodec(packetHolder.packet);
					    			if (tinfo.audioCodecId < 0)
					    				tinfo.audioCodecId = currentCodecId;
					    			else if (tinfo.audioCodecId != currentCodecId)
					    				resetPacketizer = true;
					    		}
							}
							else if (packetType == 9)
							{
					    		if (packetHolder.packet.getSize()>0)
					    		{
					    			int currentCodecId = FLVUtils.getVideoCodec(packetHolder.packet);
					    			if (tinfo.videoCodecId < 0)
					    				tinfo.videoCodecId = currentCodecId;
					    			else if (tinfo.videoCodecId != currentCodecId)
					    				resetPacketizer = true;
					    		}
							}
							
							if (resetPacketizer)
								resetTranscoder(lpp,tinfo);
							
							// look up a codec config packet to send ahead of the first AAC (10) or H.264 (7) packet
    						AMFPacket codecConfigPacket = null;
    						// Only AAC audio or H.264 video that is not itself a config packet
    						// needs the stored config. If the stream has none for this timecode,
    						// the flag stays set and the next packet tries again. Empty packets
    						// also leave the flag set, while other codecs clear it without sending
    						// anything.
    						if (tinfo.audioConfigPending || tinfo.videoConfigPending)
    						{
            					if (tinfo.audioConfigPending && packetType == 8)
            					{
            						tinfo.audioConfigPending = false;
            					    if (packetHolder.packet.getSize()>0)
            					    {
        	    						int audioCodecId = FLVUtils.getAudioCodec(packetHolder.packet);
        	    						if (audioCodecId == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
	            						{
	            							codecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
	            							if (codecConfigPacket == null)
	            								tinfo.audioConfigPending = true;
	            						}
            					    }
            					    else
            					    	tinfo.audioConfigPending = true;
            					}
            					else if (tinfo.videoConfigPending && packetType == 9)
            					{
            						tinfo.videoConfigPending = false;
            					    if (packetHolder.packet.getSize()>0)
            					    {
        	    						int videoCodecId = FLVUtils.getVideoCodec(packetHolder.packet);
        	    						if (videoCodecId == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
	            						{
	            							codecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
	            							if (codecConfigPacket == null)
	            								tinfo.videoConfigPending = true;
	            						}
            					    }
            					    else
            					    	tinfo.videoConfigPending = true;
            					}
    						}

        					LicenseHolder license = lpp.getLicenseHolder();
        					if (codecConfigPacket != null)
        					{
        						// The transcoder gets a new AMFPacket stamped with the media
        						// packet's timecode, so the stored config packet keeps its own
        						// timecode.
        						AMFPacket codecConfigPacket2 = new AMFPacket(codecConfigPacket.getType(),codecConfigPacket.getSrc(),codecConfigPacket.getSize());
        						codecConfigPacket2.setAbsTimecode(packetHolder.packet.getAbsTimecode());
        						codecConfigPacket2.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
	            				// Both the config and media packets are passed on only when the
	            				// transcoder has a license that reports valid; otherwise that
	            				// transcoder silently gets nothing.
	            				if (license != null && license.isValid())
	            					lpp.handlePacket(stream,codecConfigPacket2);
                			}
        						
            				if (license != null && license.isValid())
                				lpp.handlePacket(stream,packetHolder.packet);
    					}
    					else if (packetHolder.commandType == COMMAND_ONMETADATA)
    					{
    						LicenseHolder license = lpp.getLicenseHolder();
        					if (license != null && license.isValid())
        						lpp.handleOnMetadata(stream,packetHolder.packet,packetHolder.absTimecode,packetHolder.metadataFlag);
    					}
    					else if (packetHolder.commandType == COMMAND_RESETSTREAM)
    						resetTranscoder(lpp,tinfo);
    					else if (packetHolder.commandType == COMMAND_CLOSE)
    					{
    						try
    						{
    							// A failure in shutdown or notification is logged, and the license
    							// release below still runs.
    							lpp.shutdown(stream);
    							stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(lpp,stream);
    						}
    						catch(Exception e)
    						{
    							WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);    							
    							logger.error(FileChunk.getChars(51 * 9, "")+e.toString());
    						}

    						// release the license held by this transcoder and verify the license key material
    						LicenseHolder license = lpp.getLicenseHolder();
    						// Builds lc2 by XORing each byte of a copy of ModuleConnect.lc with
    						// pk1 at offset (i+11) modulo its length. It then hands the license
    						// and lc2 to the app instance's counter for licenseId 1 while holding
    						// the server's counter for that id as the lock.
    						if (license != null)
    						{
        						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				    		    int licenseId = 1;

				    		    BigInteger p1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -16 + 102));
				    		    BigInteger p2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1584 / 239));
				    		    
				    		    byte[] pk1 = p1.toByteArray();
				    		    byte[] pk2 = p2.toByteArray();
				    		    
				    		    byte[] lc2 = new byte[ModuleConnect.lc.length];
				    		    System.arraycopy(ModuleConnect.lc,0,lc2,0,ModuleConnect.lc.length);

				    		    for(int i=0;i<lc2.length;i++)
					        		 lc2[i] ^= pk1[(i+11)%pk1.length];
					    		    
					    		    synchronized(Server.getInstance().getLicenseCounter(licenseId))
					    		    {
                			    		((ApplicationInstance)appInstance).getLicenseCounter(licenseId).disconnect(license,lc2);
				    		    }
				    		    
				    		    // Builds lc3 with the same pk1 XOR and then a pk2 XOR at (i+8); at
				    		    // the first byte where it differs from lc2, this logs the values
				    		    // and ends the process with status 1.
				    		    byte[] lc3 = new byte[ModuleConnect.lc.length];
				    		    System.arraycopy(ModuleConnect.lc,0,lc3,0,ModuleConnect.lc.length);

					        	for(int i=0;i<ModuleConnect.lc.length;i++)
					        	{
					        		byte original = lc3[i];
					        		byte afterFirst = lc3[i] ^= pk1[(i+11)%pk1.length];
					        		byte afterSecond = lc3[i] ^= pk2[(i+8)%pk2.length];
					        		
					        		if (lc2[i] != lc3[i])
					        		{
					        			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(49 * 41, "")+i+Base64.copyValueOf("", -64 - -33)+lc2[i]+Base64.copyValueOf("", -24 - 16)+lc3[i]+Base64.copyValueOf("", 86 + 5)+original+""+afterFirst+""+afterSecond+""+FileChunk.getChars(790 / 231, "")+pk1.length+""+pk2.length+FileChunk.getChars(854 / 139, "")+lc2.length+""+ModuleConnect.lc.length+""+lc3.length+"");
				    		    		    System.exit(1);
					        		}
					        	}
    						}
    					}
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			// An exception stops the current item for any remaining transcoders; it is logged,
    			// and the loop moves on to the next item.
    			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
    			logger.error(FileChunk.getChars(863 / 129, "")+e.toString());
    		}
        }
    	
		// Clearing running and checking the queue in one locked block means an item added by a
		// producer that saw running as true is not left waiting.
		synchronized(lock)
		{
			running = false;
			executeIfPending();
		}
    }
    
	/**
	 * Clears local codec state before the transcoder's own reset, so the next packets re-detect
	 * codecs and re-send config.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder lpp,TranscoderInfo tinfo)
	{
		tinfo.reset();
		lpp.resetStream(stream);
	}
}
