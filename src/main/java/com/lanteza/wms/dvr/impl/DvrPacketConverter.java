/*
 * Converts buffered FLV-style AMF packets into DVR chunks. Each create*Chunk method flattens the
 * packet holder (one packet or a group) into DvrMediaPacket wrappers and computes a bitrate from
 * their sizes. It then copies the holder's encryption entries, builds a moof/mdat header with
 * DvrChunkCreator, and concatenates that header with the packets' payload fragments into the chunk
 * bytes. The data, audio and video variants differ only in which codec info they attach. Metadata
 * chunks take a separate path that emits just a moof holding the metadata atom. Millisecond
 * timecodes are multiplied by 10000 into 100-nanosecond units for the fragment writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	
	/**
	 * A group holder yields one entry per child in order, and a group with a null or empty child
	 * list yields an empty list. A non-group holder yields one entry. An entry is null when its
	 * packet is not video, audio or script data.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> packetList = packetHolder.getHolders();
			if ((packetList != null) && !packetList.isEmpty()) {
				for (DvrPacketHolder pack2 : packetList) {
					mediaPackets.add(toMediaPacket(pack2));
				}
			}
		} else {
			mediaPackets.add(toMediaPacket(packetHolder));
		}
		return mediaPackets;
	}

	/**
	 * Returns null for a group holder and for a packet that toSmoothPacket cannot convert;
	 * otherwise the holder's 90 kHz timecode is carried over.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder) {
		DvrMediaPacket dvrPkt = null;
		if (!packetHolder.isGroup()){
			SmoothStreamingMediaPacket smoothPkt = toSmoothPacket(packetHolder.getPacket());
			long time90 = packetHolder.getPacketTimecode90();
			if (smoothPkt != null) {
				dvrPkt = new DvrMediaPacket(smoothPkt);
				dvrPkt.setTimecode90(time90);
			}
		}
		return dvrPkt;
		
	}
	
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket pkt) {
		SmoothStreamingMediaPacket newPkt = null;
		
		int pktType = pkt.getType();
		int pktSize = pkt.getSize();
		// For example, an absolute timecode of 1500 ms becomes 15,000,000.
		long pktTimecode = pkt.getAbsTimecode() * 10000L;
		byte[] pktData = pkt.getData();
		// The data must hold at least one byte; the first byte carries the codec id and, for
		// video, the frame type.
		int headByte = pktData[0] & 0xff;

		// 9 = video, 8 = audio, 18 = script data
		if (pktType == 9) {

			int frameType = FLVUtils.getFrameType(headByte);
			int codecType = FLVUtils.getVideoCodec(headByte);
			int compositionOffset = 0;
			// 7 = H.264
			if (codecType == 7 && pktSize >= 5) 
			{
				// The three bytes at offsets 2 to 4 hold the composition time offset, scaled like
				// the timecode, so 40 becomes 400,000.
				compositionOffset = BufferUtils.byteArrayToInt(pktData, 2, 3) * 10000;
			}
     		
			RTPPacketFragmentList fragmentList = null;
			// Every video codec skips a 5-byte header (tag byte, packet type byte, 3-byte
			// composition time). For example, a 105-byte packet gives 100 payload bytes from
			// offset 5.
			int mediaDataOffset = 5;
			int mediaDataLen = pktSize - mediaDataOffset;
			fragmentList = new RTPPacketFragmentList();
			RTPPacketFragment fragment = new RTPPacketFragment(pktData, mediaDataOffset, mediaDataLen);
			fragmentList.addPacketFragment(fragment);
			
			newPkt = new SmoothStreamingMediaPacket();
			newPkt.setType(9);
			newPkt.getFragmentList().addPacketFragments(fragmentList);
			newPkt.setTimecode(pktTimecode);
			newPkt.setCTTS(compositionOffset);
			newPkt.setFrameType(frameType);
		

		} else if (pktType == 8) {

			int audioType = FLVUtils.getAudioCodec(headByte);
			
			// Audio skips the one tag byte, or two for AAC; a 50-byte AAC packet gives 48 payload
			// bytes from offset 2.
			int mediaDataOffset = 1;
			int mediaDataLen = pktSize - 1;
			// 10 = AAC, which carries an extra header byte
			if (audioType == 10) {
				mediaDataOffset = 2;
				mediaDataLen = pktSize - 2;
			}
			
			
			 newPkt = new SmoothStreamingMediaPacket();
			 newPkt.setType(8);

			 RTPPacketFragment fragment = new RTPPacketFragment(pktData, mediaDataOffset, mediaDataLen);
			 newPkt.setTimecode(pktTimecode);
			 newPkt.getFragmentList().addPacketFragment(fragment);
			
		
		 
		} else if (pktType == 18) {

			newPkt = new SmoothStreamingMediaPacket();
			newPkt.setType(18);
			newPkt.setTimecode(pktTimecode);
			// Script data is kept whole, first byte included.
			RTPPacketFragment fragment = new RTPPacketFragment(pktData, 0, pktSize);
			newPkt.getFragmentList().addPacketFragment(fragment);
		
			
		}

		// Any other packet type returns null.
		return newPkt;
	}
	
	@Override
	public DvrChunk createDvrDataChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder) {
		long lastInTimecode = packetHolder.getPacketTimecode();	
		long lastInTimecode90 =  packetHolder.getPacketTimecode90();
		// Unlike the audio and video variants, no codec info is attached to a data chunk.
		long realStart = packetHolder.getRealTimecode();
		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(lastFlush);
		chunk.setDuration(duration);
		chunk.setRealStart(realStart);
		chunk.setPacketStart(lastInTimecode);
		chunk.setPacketStart90(lastInTimecode90);
		
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);
		
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptionHolder = packetHolder.getEncryptions();
		// A fresh holder receives each of the packet holder's encryption entries; with none, the
		// chunk still gets an empty holder.
		if (packetEncryptionHolder != null && !CollectionUtils.isEmpty(packetEncryptionHolder.getEncrypts())) {
			for (IDvrEncryptionInfo crypt : packetEncryptionHolder.getEncrypts()) {
				encrypts.addEncryption(crypt);
			}
		}
		chunk.setEncrypts(encrypts);
		
		DvrChunkHeader chHeader = createChunkHeader(lastFlush, nSeqNum, duration, bitrate, packetHolder);
		
		byte[] data = buildChunkBytes(mediaPackets, chHeader);
		chunk.setBytes(data);
		return chunk;
	}
	
	@Override
	public DvrChunk createDvrAudioChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder) {
		DvrChunk chunk = new DvrChunk();
		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
		long lastInTimecode = packetHolder.getPacketTimecode();
        long lastInTimecode90 =  packetHolder.getPacketTimecode90();
	
		long realStart = packetHolder.getRealTimecode();
		chunk.setDvrStart(lastFlush);
		chunk.setDuration(duration);
		chunk.setRealStart(realStart);
		chunk.setPacketStart(lastInTimecode);
		chunk.setPacketStart90(lastInTimecode90);
		
		// The holder's codec info must be a MediaCodecInfoAudio or null, or the cast throws.
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());
		
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptionHolder = packetHolder.getEncryptions();
		if (packetEncryptionHolder != null && !CollectionUtils.isEmpty(packetEncryptionHolder.getEncrypts())) {
			for (IDvrEncryptionInfo crypt : packetEncryptionHolder.getEncrypts()) {
				encrypts.addEncryption(crypt);
			}
		}
		chunk.setEncrypts(encrypts);
		
		DvrChunkHeader chHeader = createChunkHeader(lastFlush, nSeqNum, duration, bitrate, packetHolder);
		byte[] data = buildChunkBytes(mediaPackets, chHeader);
		chunk.setBytes(data);
	
		return chunk;
	}
	
	@Override
	public DvrChunk createDvrVideoChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();
		long lastInTimecode = packetHolder.getPacketTimecode();
        long lastInTimecode90 =  packetHolder.getPacketTimecode90();
	
		long realStart = packetHolder.getRealTimecode();
		chunk.setDvrStart(lastFlush);
		chunk.setDuration(duration);
		chunk.setRealStart(realStart);
		chunk.setPacketStart(lastInTimecode);
		chunk.setPacketStart90(lastInTimecode90);
		// The holder's codec info must be a MediaCodecInfoVideo or null, or the cast throws.
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());
		
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptionHolder = packetHolder.getEncryptions();
		if (packetEncryptionHolder != null && !CollectionUtils.isEmpty(packetEncryptionHolder.getEncrypts())) {
			for (IDvrEncryptionInfo crypt : packetEncryptionHolder.getEncrypts()) {
				encrypts.addEncryption(crypt);
			}
		}
		chunk.setEncrypts(encrypts);
		
		DvrChunkHeader chHeader = createChunkHeader(lastFlush, nSeqNum, duration, bitrate, packetHolder);
		byte[] data = buildChunkBytes(mediaPackets, chHeader);
		chunk.setBytes(data);
		return chunk;
	}

	/**
	 * Converts the holder again into its own packet list and sizes the buffer with
	 * DvrChunkCreator. It then writes, in order: the moof start, the DVR chunk-header and
	 * codec-info uuid atoms, mfhd, a traf with tfhd, trun, sdtp and uuid, the moof end, and the
	 * mdat header. Each writer returns the next offset, so the order of these calls fixes the
	 * layout. Any exception is logged and null is returned.
	 */
	private final DvrChunkHeader createChunkHeader(long dvrStart, int nSeqNum, int duration, int bitrate, DvrPacketHolder packetHolder) {
		DvrChunkHeader chHeader = null;
		try {		
			List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
			
			
			ArrayList<SmoothStreamingMediaPacket> newPackets = new ArrayList<SmoothStreamingMediaPacket>(mediaPackets.size());
			for (DvrMediaPacket mediaPack : mediaPackets) {
				newPackets.add(mediaPack.getSmoothMediaPacket());
			}
					
			SmoothStreamingFragmentWriterContext ctxt = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = newPackets;
			// This is the first packet's timecode plus the duration, both in 100 ns units;
			// 15,000,000 plus 2000 ms gives 35,000,000. An empty packet list makes get(0) throw,
			// so null is returned.
			media.lastTimecode = newPackets.get(0).getTimecode() + (duration * 10000);
			// A timescale of 1 is used because the timecodes are already scaled.
			media.timescale = 1;       			
			media.sequenceNumber = nSeqNum; 
			media.startTimecode = dvrStart  * 10000;
			media.duration = duration * 10000;
	
			IMediaCodecInfo mediaInfo = packetHolder.getCodecInfo();
		    
			int totalFraLen = DvrChunkCreator.getFragmentSize(media, packetHolder, false);
			int totalMediaSize = DvrChunkCreator.getMediaSize(media);
			byte data[] = new byte[totalFraLen];
			
			int offset = 0;
	
			offset = DvrChunkCreator.writeStartMOOF(data, offset, ctxt);
			int avcRecordLen = 0;
			
			avcRecordLen = packetHolder.getCodec();
	   
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, offset, ctxt, packetHolder, dvrStart, duration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(data, offset, ctxt, mediaInfo,packetHolder.getType(), avcRecordLen);
			
			offset = DvrChunkCreator.writeAtomMFHD(data, offset, ctxt, media);
			offset = DvrChunkCreator.writeStartTRAF(data, offset, ctxt);
			offset = DvrChunkCreator.writeAtomTFHD(data, offset, ctxt, media);
			offset = DvrChunkCreator.writeAtomTRUN(data, offset, ctxt, media);
			offset = DvrChunkCreator.writeAtomSDTP(data, offset, ctxt, media);
			offset = DvrChunkCreator.writeAtomUUID(data, offset, ctxt, media);
			offset = DvrChunkCreator.writeStopTRAF(data, offset, ctxt);
			offset = DvrChunkCreator.writeStopMOOF(data, offset, ctxt);
			// The media payload is not in this buffer; buildChunkBytes appends the packets'
			// fragments right after it, matching the mdat size written from totalMediaSize.
			offset = DvrChunkCreator.writeStartMDAT(data,  offset, ctxt);
			offset = DvrChunkCreator.writeStopMDAT(data,  offset, ctxt, totalMediaSize);
			
			chHeader = new DvrChunkHeader();
			RTPPacketFragment hdrFrag =  new  RTPPacketFragment(data,0 ,totalFraLen);
			chHeader.setHeaderData(hdrFrag);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.getChars(772/225,"") + e.toString());
			e.printStackTrace();
		}
		return chHeader;
	}
	
	
	/**
	 * Builds a moof holding only the metadata uuid atom, sized by DvrOnMetadataChunkWriter; any
	 * exception is logged and null is returned.
	 */
	private final DvrChunkHeader createMetadataHeader(long dvrStart, long packetTimecode, AMFPacket metaData) {
		DvrChunkHeader chHeader = null;
		try {			
			SmoothStreamingFragmentWriterContext ctxt = new SmoothStreamingFragmentWriterContext();
			
			int moofHeadLen = DvrOnMetadataChunkWriter.getFragmentSize(metaData);
			byte data[] = new byte[moofHeadLen];
			int offset = 0;
			offset = DvrOnMetadataChunkWriter.writeStartMOOF(data, offset, ctxt);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(data, offset, ctxt, metaData);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(data, offset, ctxt);
			chHeader = new DvrChunkHeader();
			RTPPacketFragment hdrFrag =  new  RTPPacketFragment(data,0 ,moofHeadLen);
			chHeader.setHeaderData(hdrFrag);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.copyValueOf("",805/155) + e.toString());
			e.printStackTrace();
		}
		return chHeader;
	}

	/**
	 * Places the header fragment first, then every fragment of every packet in list order,
	 * flattened into one array.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader) {
		 RTPPacketFragmentList fragList = new RTPPacketFragmentList();
		 fragList.addPacketFragment(chunkHeader.getHeaderData());
		 for (DvrMediaPacket pack : mediaPackets){
			 SmoothStreamingMediaPacket spack = pack.getSmoothMediaPacket();
			 RTPPacketFragmentList spfragList = spack.getFragmentList();
			 for (RTPPacketFragment frag : spfragList.getFragments()){
				 fragList.addPacketFragment(frag);
			 }
		 }
		return fragList.toByteArray();
	}

	
	/**
	 * Computes totalSize * 8 * 1000 / duration, that is bits per second for a millisecond
	 * duration; 250,000 bytes over 2000 ms gives 1,000,000. A duration of zero or less returns 0
	 * instead of dividing.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets) {
		long totalSize = 0;
		for (DvrMediaPacket mediaPacket : mediaPackets) {
			totalSize += mediaPacket.getSmoothMediaPacket().getSize();
		}
		int nBytesPerSec = 0;
		if (duration > 0) 
			nBytesPerSec = (int)((totalSize * 8 * 1000) / duration);
		return nBytesPerSec;
		
	}
	
	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStart,long packetTimecode,AMFPacket holder) {
		DvrChunk chunk = new DvrChunk();
		chunk.setPacketStart(packetTimecode);
		// The 90 kHz start is the millisecond timecode times 90, so 1000 ms becomes 90,000.
		chunk.setPacketStart90(packetTimecode * 90L);
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(0);
		byte data[] = null;
		DvrChunkHeader chHeader = createMetadataHeader(dvrStart, packetTimecode, holder);
		RTPPacketFragment hdrFrag = chHeader.getHeaderData();
		// The chunk bytes are the header fragment's buffer alone, since a metadata chunk has no
		// mdat payload and a duration of 0.
		data = hdrFrag.getBuffer();
		chunk.setBytes(data);
		return chunk;
	}
}
