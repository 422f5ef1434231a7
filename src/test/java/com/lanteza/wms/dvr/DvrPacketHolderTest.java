/*
 * Checks that getFirstPacket descends through a holder of holders and returns the packet with the
 * earliest timecode. That is the leaf at 0, not the one at 40, whose second time value is 40 * 90
 * = 3600.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class DvrPacketHolderTest
{
	@Test
	public void firstPacketOfNestedGroupsIsTheEarliest()
	{
		AMFPacket first = new AMFPacket(9, 1, 0);
		DvrPacketHolder inner = new DvrPacketHolder();
		inner.addHolder(new DvrPacketHolder(first, 9, 7, false, 0, 0));
		inner.addHolder(new DvrPacketHolder(new AMFPacket(9, 1, 0), 9, 7, false, 40, 3600));
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(inner);
		assertSame(first, DvrPacketHolder.getFirstPacket(group));
	}
}
