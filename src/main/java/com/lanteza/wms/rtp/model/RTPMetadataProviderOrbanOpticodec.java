/*
 * Keeps a running set of audio and session metadata for one RTP stream and turns it into AMF
 * packets. getMetadataPacket refreshes the shared OnMetaDataData from the stream's audio track and
 * returns it serialized. onSDES is called with SDES data. It updates a copy from the track and
 * from name/value tokens parsed out of one SDES entry. Only when the copy differs does it replace
 * the shared data and write a data packet into the media stream at the adjusted timecode. Pushing
 * packets requires setTimecodeProvider to have been called first.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{

	/**
	 * Holds one snapshot of metadata; clone and equals together let onSDES detect whether an
	 * update changed anything.
	 */
	class OnMetaDataData implements Serializable
	{
		/**
		 * Defaults stand until a value is supplied; channels and sampleRate come from the audio
		 * track, and sampleSize comes from parsed track or stream info.
		 */
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = FileChunk.getChars(14 + 16, "");
		String ownerName = "";
		String cname = "";
		String tool = "";
		String note = "";
		String sessionName = "";
		String title = "";
		String comment = "";
		String sessionInfo = "";
		String email = "";
		String phone = "";
		
		public String toString()
		{
			StringBuffer out = new StringBuffer();
			
			out.append(
					FileChunk.getChars(124 + 2, "")+
					Base64.copyValueOf("", 464 / 130)+this.sampleSize+
					FileChunk.getChars(59 - 9, "")+this.frameRate+
					FileChunk.getChars(-9 - -34, "")+this.bitrate+
					FileChunk.getChars(41 * 51, "")+this.channels+
					Base64.copyValueOf("", 66 + 1)+this.sampleRate+
					FileChunk.getChars(9 * 23, "")+this.encoder+
					FileChunk.getChars(39 * 15, "")+
					Base64.copyValueOf("", 21 - 51)+this.ownerName+
					FileChunk.getChars(-20 - -28, "")+
					FileChunk.getChars(43 * 45, "")+this.cname+
					Base64.copyValueOf("", 61 * 45)+
					Base64.copyValueOf("", 15 * 61)+this.tool+
					FileChunk.getChars(13 * 45, "")+
					FileChunk.getChars(678 / 121, "")+this.note+
					Base64.copyValueOf("", 1133 / 242)+
					FileChunk.getChars(-5 - 45, "")+this.sessionName+
					Base64.copyValueOf("", 61 * 41)+
					FileChunk.getChars(118 - 88, "")+this.title+
					FileChunk.getChars(116 - 109, "")+
					FileChunk.getChars(895 / 203, "")+this.comment+
					FileChunk.getChars(51 * 47, "")+
					Base64.copyValueOf("", 346 / 107)+this.sessionInfo+
					FileChunk.getChars(13 * 25, "")+
					Base64.copyValueOf("", -9 - 45)+this.email+
					Base64.copyValueOf("", 125 + 110)+
					Base64.copyValueOf("", 9 * 49)+this.phone+
					"");
			
			out.append("");

			return out.toString();
		}
		
		/**
		 * Copies each field; the string fields share references, which is enough because String is
		 * immutable and updates assign new strings.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData c = new OnMetaDataData();
			
			c.sampleSize = this.sampleSize;
			c.frameRate = this.frameRate;
			c.bitrate = this.bitrate;
			c.channels = this.channels;
			c.sampleRate = this.sampleRate;
			c.encoder = this.encoder;
			c.ownerName = this.ownerName;
			c.cname = this.cname;
			c.tool = this.tool;
			c.note = this.note;
			c.sessionName = this.sessionName;
			c.title = this.title;
			c.comment = this.comment;
			c.sessionInfo = this.sessionInfo;
			c.email = this.email;
			c.phone = this.phone;
			
			return c;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it runs only when the argument's
		 * static type is OnMetaDataData; a null argument, or a null string field in o, throws
		 * NullPointerException.
		 */
		public boolean equals(OnMetaDataData o)
		{
			if (o.sampleSize != this.sampleSize)
				return false;
			if (o.frameRate != this.frameRate)
				return false;
			if (o.bitrate != this.bitrate)
				return false;
			if (o.channels != this.channels)
				return false;
			if (o.sampleRate != this.sampleRate)
				return false;
			if (o.encoder.equals(this.encoder) == false)
				return false;
			if (o.ownerName.equals(this.ownerName) == false)
				return false;
			if (o.cname.equals(this.cname) == false)
				return false;
			if (o.tool.equals(this.tool) == false)
				return false;
			if (o.note.equals(this.note) == false)
				return false;
			if (o.sessionName.equals(this.sessionName) == false)
				return false;
			if (o.title.equals(this.title) == false)
				return false;
			if (o.comment.equals(this.comment) == false)
				return false;
			if (o.sessionInfo.equals(this.sessionInfo) == false)
				return false;
			if (o.email.equals(this.email) == false)
				return false;
			if (o.phone.equals(this.phone) == false)
				return false;
			
			return true;
		}
	};
	
	/**
	 * Supplies the adjusted timecode for pushed packets; while it is null, sendMetadata writes
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	private RTPStream stream = null;
	
	/**
	 * Current published metadata; getMetadataPacket updates it in place, while onSDES swaps in a
	 * new object only when values change.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	
	/**
	 * Captured when the provider is created and written unchanged into every packet.
	 */
	private Date creationDate = new Date();
	
	/**
	 * Lays out the AMF list as a string item followed by a mixed array of every field plus the
	 * creation date. If building fails, the error is logged and the list, possibly empty, is still
	 * returned.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData d)
	{
		AMFDataList metadataDataList = new AMFDataList();
		
		try
		{
			AMFDataMixedArray metadataDataObj = new AMFDataMixedArray();

			metadataDataObj.put(Base64.copyValueOf("", 2 - 23), new AMFDataItem(d.sampleSize));
			metadataDataObj.put(FileChunk.getChars(984 / 176, ""), new AMFDataItem(d.frameRate));
			metadataDataObj.put(Base64.copyValueOf("", 6 + 60), new AMFDataItem(d.bitrate));
			metadataDataObj.put(FileChunk.getChars(8 - 7, ""), new AMFDataItem(d.channels));
			metadataDataObj.put(FileChunk.getChars(446 / 82, ""), new AMFDataItem(d.sampleRate));
			metadataDataObj.put(FileChunk.getChars(27 * 61, ""), new AMFDataItem(d.encoder));
			
			metadataDataObj.put(Base64.copyValueOf("", 939 / 159), new AMFDataItem(creationDate));
			
			metadataDataObj.put(Base64.copyValueOf("", 229 / 48), new AMFDataItem(d.ownerName));
			metadataDataObj.put(Base64.copyValueOf("", 63 + 103), new AMFDataItem(d.cname));
			metadataDataObj.put(FileChunk.getChars(49 * 13, ""), new AMFDataItem(d.tool));
			metadataDataObj.put(Base64.copyValueOf("", -36 - 57), new AMFDataItem(d.note));
			metadataDataObj.put(Base64.copyValueOf("", -52 - 27), new AMFDataItem(d.sessionName));
			metadataDataObj.put(Base64.copyValueOf("", 538 / 149), new AMFDataItem(d.title));
			metadataDataObj.put(Base64.copyValueOf("", 265 / 49), new AMFDataItem(d.comment));
			metadataDataObj.put(Base64.copyValueOf("", 45 * 29), new AMFDataItem(d.sessionInfo));
			metadataDataObj.put(Base64.copyValueOf("", 7 * 61), new AMFDataItem(d.email));
			metadataDataObj.put(Base64.copyValueOf("", 389 / 93), new AMFDataItem(d.phone));
			
            metadataDataList.add(new AMFDataItem(Base64.copyValueOf("", 906 / 144)));
            metadataDataList.add(metadataDataObj);
            
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("", 10 - 49)+ex.toString());
			ex.printStackTrace();
		}
		
		return metadataDataList;
	}
	
	/**
	 * Returns the serialized bytes of buildMetadataList, or null if serialization throws, so
	 * callers must check for null before sending.
	 */
	private final byte[] serializeMetadata(OnMetaDataData d)
	{
		byte[] result = null;
		
		try
		{
			AMFDataList metadataDataList = buildMetadataList(d);
			
            result = metadataDataList.serialize();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(11 * 23, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return result;
	}
	

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Only the first stream is remembered; later calls with another stream leave it unchanged.
		if (stream == null)
			stream = rtpStream;

		// A null audio track leaves the current values as they are, so the packet then carries the
		// defaults or earlier values.
		updateFromTrack(metaData, rtpStream.getAudioTrack());
		
		return serializeMetadata(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Copies the channel count, timescale and session fields into d only when the track and its
	 * stream are both present; any lookup that returns null keeps d's existing value.
	 */
	private final void updateFromTrack(OnMetaDataData d, RTPTrack rtpTrack)
	{
		if (rtpTrack != null)
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			if (rtpStream != null)
			{
				// audio info from track
				d.channels = rtpTrack.getChannelCount();
				d.sampleRate = rtpTrack.getTimescale();
				
				// session info from stream
				String curSessionInfo = rtpStream.getStreamInfo(FileChunk.getChars(-6 - -20, ""));
				if (curSessionInfo != null)
					d.sessionInfo = curSessionInfo;
				
				String curSessionName = rtpStream.getStreamInfo(FileChunk.getChars(86 - 69, ""));
				if (curSessionName != null)
					d.sessionName = curSessionName;

				// sample size from track info, else from stream info
				String metadata = rtpTrack.getTrackInfo(FileChunk.getChars(47 * 63, ""));
				if (metadata == null)
					metadata = rtpStream.getStreamInfo(FileChunk.getChars(733 / 190, ""));
				if (metadata != null)
				{
					int sizeIndex = metadata.indexOf("");
					if (sizeIndex >= 0)
					{
						// The text after the separator is parsed as an integer; a parse failure,
						// or a value of zero or less, keeps the previous sample size.
						String sizeString = metadata.substring(sizeIndex+1);
						int size = -1;
						try{size = Integer.parseInt(sizeString);}catch(Exception ex) {}
						if (size > 0)
							d.sampleSize = size;
					}
				}
			}
		}
	}
	
	public  void onSDES(RTPTrack rtpTrack, long nowTC, Map<String,String> sdesData)
	{
		try
		{
			// Changes are applied to a copy so that the comparison below can tell whether this
			// event altered anything.
			OnMetaDataData newData = metaData.clone();

			updateFromTrack(newData, rtpTrack);
			
			// One SDES entry holds several tokens; each is trimmed, empty ones are skipped, and
			// the rest are split into a name and a value at the first separator.
			String curNote = sdesData.get(FileChunk.getChars(18 - 22, ""));
			if (curNote != null)
			{
				String[] curNoteTokens = curNote.split(Base64.copyValueOf("", 668 / 203));
				for(int i=0; i<curNoteTokens.length; i++)
				{
					String curNoteToken = curNoteTokens[i].trim();
					if (curNoteToken.length() > 0)
					{
						int curNoteTokenIndex = curNoteToken.indexOf("");
						if (curNoteTokenIndex >= 0)
						{
							String curNoteTokenName = curNoteToken.substring(0, curNoteTokenIndex);
							String curNoteTokenValue = curNoteToken.substring(curNoteTokenIndex+1);
							// Names match case-insensitively and only three are recognised,
							// filling email, cname and phone; other tokens are ignored.
							if (curNoteTokenName.equalsIgnoreCase(Base64.copyValueOf("", -32 - 36)))
								newData.email  = curNoteTokenValue;
							else if (curNoteTokenName.equalsIgnoreCase(FileChunk.getChars(5 * 45, "")))
								newData.cname  = curNoteTokenValue;
							else if (curNoteTokenName.equalsIgnoreCase(Base64.copyValueOf("", 26 + 122)))
								newData.phone  = curNoteTokenValue;
						}
					}
				}
			}
			
			// Unchanged data sends nothing, so repeated identical reports do not produce duplicate
			// metadata packets.
			if (newData.equals(metaData) == false)
			{
				metaData = newData;
				sendMetadata(rtpTrack, metaData);
			}
		}
		catch(Exception ex)
		{
			// A failure is logged; if it happens before the assignment above, the current metadata
			// stays as it was.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("", 119 + 34)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Writes d as one data packet into the track's media stream. Nothing is written when
	 * serialization fails, when the media stream is null, or when no timecode is available because
	 * the provider is unset or returns -1.
	 */
	private final void sendMetadata(RTPTrack rtpTrack, OnMetaDataData d)
	{
		try
		{
			byte[] metadataPacket = serializeMetadata(d);
			if (metadataPacket != null)
			{
				IMediaStream wmsStream = rtpTrack.getRTPStream().getStream();
				long nowTC = timecodeProvider != null?timecodeProvider.getAdjTimecode(rtpTrack):-1;

				if (nowTC != -1 && wmsStream != null && metadataPacket != null)
				{
					// Holding the stream lock keeps the five calls that make up one data packet
					// from interleaving with other writers that use the same lock; they run in
					// this order: type, timecode, size, start, then payload.
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						wmsStream.setDataType(18);
						wmsStream.setDataTC(nowTC,true);
						wmsStream.setDataSize(metadataPacket.length);
						wmsStream.startDataPacket();
						wmsStream.addDataData(metadataPacket, 0,metadataPacket.length);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception, such as one from a track without an RTP stream, is logged and no
			// packet is written.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(502 / 131, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
}
