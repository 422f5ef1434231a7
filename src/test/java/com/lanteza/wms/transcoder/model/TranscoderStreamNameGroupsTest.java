/*
 * Builds a transcoder stream name group by hand and checks it. Each added member contributes its
 * rendition to the first segment of the group's media list, in member order, and removing a member
 * drops its rendition. Adding the group to a stream's name groups gives it that collection's lock.
 * send does nothing before the group is started or after the collection shuts it down.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.medialist.MediaListRendition;

import java.util.List;

import org.junit.Test;

/**
 * Name groups as TranscoderStreamUtils.loadTemplateStreamNameGroup builds them (the template's hidden paths keep
 * it from doing so, and sending a group needs a LiveStreamTranscoder, which the native library and the licence
 * check stop): the members' renditions make up the group's media list, and a group not yet started or already
 * shut down is never sent.
 */
public class TranscoderStreamNameGroupsTest
{
	@Test
	public void groupHoldsItsMembersRenditionsAndWaitsForStart()
	{
		TranscoderStream transcoderStream = new TranscoderStream();
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		TranscoderStreamNameGroupMember low = member(group, "360p");
		TranscoderStreamNameGroupMember high = member(group, "720p");
		// Once added, the group is found by name and uses the collection's lock rather than one of
		// its own.
		transcoderStream.getNameGroups().addNameGroup(group);

		assertSame(group, transcoderStream.getNameGroups().getNameGroup("all"));
		assertSame(transcoderStream.getNameGroups().lock, group.getLock());
		List<MediaListRendition> renditions = group.mediaList.getFirstSegment().getRenditions();
		assertEquals(2, renditions.size());
		assertSame(low.getMediaListRendition(), renditions.get(0));
		assertSame(high.getMediaListRendition(), renditions.get(1));

		// Removing the 360p member leaves one member and one rendition.
		group.removeMember(low);
		assertEquals(1, group.getMemberCount());
		assertEquals(1, group.mediaList.getFirstSegment().getRenditions().size());

		// The group was never started, so send builds nothing and nameGroup stays null.
		group.send(null);
		assertNull("a group not started is not sent", group.nameGroup);
		transcoderStream.getNameGroups().shutdown(null);
		assertEquals(TranscoderStreamNameGroup.STATE_SHUTDOWN, group.lifecycle);
		// After the collection's shutdown marks the group as shut down, send still leaves isSent
		// false.
		group.send(null);
		assertFalse(group.isSent);
	}

	private static TranscoderStreamNameGroupMember member(TranscoderStreamNameGroup group, String name)
	{
		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName(name);
		group.addMember(member);
		return member;
	}
}
