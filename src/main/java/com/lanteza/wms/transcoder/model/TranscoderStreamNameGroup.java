/*
 * Publishes a set of transcoder outputs as one named stream group in the application's stream map,
 * with a media list holding each member's rendition. The lifecycle goes from preinit to active in
 * init, which expands the name and drops members whose destinations are missing or disabled, and
 * then to shutdown in shutdown. send checks member codecs and registers the group once while
 * active; shutdown unregisters it if it was sent. One lock object, also handed to members, guards
 * the member list, name, lifecycle, isSent and nameGroup, and is not held while calling into the
 * stream map or the transcoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	
	/**
	 * Replaceable through setLock; addMember hands this object to each member, so members added
	 * before a replacement keep the earlier one.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The constructor adds mediaListSegment to this list and addInternal attaches this same list
	 * object to the group it builds, so renditions added or removed through addMember and
	 * removeMember change the list that group holds.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Set only by addInternal and cleared by removeInternal; non-null means the group is
	 * registered in the stream map.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Becomes true once send has registered the group while active; shutdown resets it when it
	 * takes the group down.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Does nothing when already sent, not yet active, or shut down. Codecs are checked first, so
	 * the registered group lists only members that passed.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int memberCount = 0;
		synchronized (lock)
		{
			memberCount = members.size();
		}

		// With no members left nothing is registered and a warning is logged; isSent stays false,
		// so a later send tries again.
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
	
			boolean remove = false;
			// The lock was released during addInternal, so shutdown may have run meanwhile; it saw
			// isSent false and skipped removal, so the group just added is removed here.
			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					remove = true;
			}
			
			if (remove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(89 - 50, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(-22 - -9, "") + getName());
		}
	}
	
	/**
	 * Members are copied under the lock and the group is built and added outside it; nameGroup is
	 * stored only after the stream map holds the group, which is what removeInternal later takes
	 * down.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> membersClone = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersClone.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember memberFile : membersClone)
		{
			nameGroup.add(memberFile.getName());
		}
		
		streamMap.addNameGroup(nameGroup);
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(209 / 66, "") + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 35 * 27) + nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		// Taking and nulling the field in one hold of the lock makes removal happen at most once,
		// even when send and shutdown both reach this method.
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(1191 / 225, "") + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 17 * 39) + nameGroup.getName());
		}
	}
	
	/**
	 * Expands the name set through setName using a map with one entry whose value is the
	 * transcoder's stream name. The state becomes active only after members are validated, so send
	 * cannot register before that.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> propMap = new HashMap<String, String>();
		propMap.put(FileChunk.getChars(1057 / 178, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(name, propMap);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized (lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Marks shutdown before anything else, so a send running in parallel sees it after adding and
	 * removes what it added.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean remove = false;
		synchronized (lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				remove = true;
			}
		}
		
		if (remove)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Runs only while the group is unsent; members are checked against the transcoder and stream
	 * stored by init, so init must have run first.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> membersClone = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				membersClone = new ArrayList<TranscoderStreamNameGroupMember>();
				membersClone.addAll(members);
			}
		}
		
		if (membersClone != null && membersClone.size() > 0)
		{
			for(TranscoderStreamNameGroupMember streamNameMember : membersClone)
			{
				streamNameMember.checkRediness(nameGroupRediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}

    /**
     * Works on a copy so removeMember can change the list during the loop. Audio passes only with
     * source codec 10 or 2, and codec 2 also needs the rendition's audio codec id to equal one
     * fixed value; video passes only with codec 7. A missing codec id is replaced by a fixed text
     * used in the warning. A member failing either track is removed once.
     */
    public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
    	List<TranscoderStreamNameGroupMember> membersClone = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersClone.addAll(members);
		}

    	for(TranscoderStreamNameGroupMember member : membersClone)
    	{
    		boolean removeMember = false;
    		
    		if (member.isAudio)
    		{
    			int sourceCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
            	String codec = member.getMediaListRendition().getAudioCodecId();
            	if (codec == null)
            		codec = FileChunk.getChars(47 * 47, "");

            	if ((sourceCodec != 10 && sourceCodec != 2))
            	{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 867 / 214) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", -37 - 46) + member.getName() + Base64.copyValueOf("", -55 - -21) + FLVUtils.audioCodecToString(sourceCodec) + FileChunk.getChars(29 * 19, "") + codec + "");
            		
            		removeMember = true;
            	}

            	// Example: source codec 2 passes the first check but is still removed here when
            	// the rendition's audio codec id differs from the expected value.
            	if (sourceCodec == 2 && !Base64.copyValueOf("", 5 - 37).equals(codec))
            	{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 781 / 142) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 36 + 104) + member.getName() + Base64.copyValueOf("", 569 / 141) + FLVUtils.audioCodecToString(sourceCodec) + FileChunk.getChars(53 * 23, "") + codec + "");
            		
            		removeMember = true;
            	}
    		}
    		
    		if (member.isVideo)
    		{
    			int sourceCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
            	String codec = member.getMediaListRendition().getVideoCodecId();
            	if (codec == null)
            		codec = FileChunk.getChars(-20 - -34, "");
            	
            	if ((sourceCodec != 7))
            	{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 94 + 87) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 19 * 51) + member.getName() + FileChunk.getChars(49 * 43, "") + FLVUtils.videoCodecToString(sourceCodec) + Base64.copyValueOf("", 53 - -44) + codec + "");
            		
            		removeMember = true;
            	}

    		}
    		
    		if (removeMember)
    			removeMember(member);
    	}
    }

    /**
     * A member whose stream destination exists but is disabled is removed without a warning; one
     * whose stream or session destination is missing is removed with a warning. Remaining members
     * lose the audio or video flag for tracks disabled at the destination, so validateMemberCodec
     * skips those tracks.
     */
    public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
    	List<TranscoderStreamNameGroupMember> membersClone = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersClone.addAll(members);
		}

    	for(TranscoderStreamNameGroupMember member : membersClone)
    	{
        	String name = member.getName();
        	TranscoderStreamDestination streamDestination = transcoderStream.getDestination(name);
        	TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
        	
        	if (streamDestination != null && !streamDestination.isEnable())
        	{
        		this.removeMember(member);
        		continue;
        	}
        	
        	if (streamDestination == null || sessionDestination == null)
        	{
            	WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(10 + 77, "") + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 347 / 91) + name);
    			removeMember(member);
    			continue;
        	}

        	synchronized (lock)
        	{
	    		if (streamDestination.isAudioDisable())
	    			member.isAudio = false;
	    		
	    		if (streamDestination.isVideoDisable())
	    			member.isVideo = false;
        	}
    	}
    }


	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}


	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}
	
	
	/**
	 * Reads the name under the lock and replaces each occurrence of one fixed substring with the
	 * given separator.
	 */
	public String getName(String fileSeperator)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.getChars(258 / 46, "") + this.name;
		
		return name.replace(FileChunk.getChars(45 * 57, ""), fileSeperator);
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * The member takes this group's lock and its rendition joins the segment in the same hold, so
	 * the member list and media list change together.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Asks the segment to remove the member's rendition even when the member was not in the list.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
		synchronized (lock)
		{
			this.members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}

		return removedMember;
	}

	/**
	 * Returns a copy made under the lock; changing it does not change the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersClone = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersClone.addAll(members);
		}
		
		return membersClone;
	}
}
