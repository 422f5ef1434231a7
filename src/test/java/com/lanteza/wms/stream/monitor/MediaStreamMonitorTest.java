/*
 * Drives a stream monitor by hand over a disconnected stream whose play-packet list the test
 * fills. Each added packet gets the next sequence number, and each monitor() call reads the
 * packets added since the last one. The monitor moves between not-started, healthy,
 * out-of-tolerance and timeout states. Tolerance checks and timeouts act only after their setters
 * enable them, and reset clears the counters.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMapTest;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Nothing in the program creates a MediaStreamMonitor: it is a class for modules, so it is driven directly, over a
 * stream whose play packets the test sets (a live stream's packets stop at the licence step in LiveReceiver).
 */
public class MediaStreamMonitorTest
{
	private final List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private long seq = 0;

	/**
	 * Overrides only getPlayPackets, so the monitor reads the test's list directly; changes to the
	 * list show up on the next monitor() call.
	 */
	private final MediaStream stream = new MediaStreamDisconnected()
	{
		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}
	};

	private void add(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		// A rising sequence number marks a packet as new to the monitor. The jump of 100 further
		// down is how the test exceeds what the list holds.
		packet.setSeq(++seq);
		packets.add(packet);
	}

	@Test
	public void healthFollowsThePacketsOfTheStream() throws Exception
	{
		stream.init(MediaStreamMapTest.appInstance().getStreams(), 1, new WMSProperties());
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.init(stream);
		monitor.monitor();
		// The first pass finds no packets, so the state stays not-started.
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());
		add(8, 0);
		add(9, 0);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		monitor.setStreamMonitorVideoTCToleranceEnable(true);
		add(9, 5000);
		monitor.monitor();
		// With the tolerance check on, video jumping from 0 to 5000 is out of tolerance and
		// counted once. A second pass with no new packets keeps the state without counting again.
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, monitor.getHealthState());
		assertEquals(1, monitor.getVideoOutOfToleranceCount());
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, monitor.getHealthState());

		monitor.setStreamMonitorAVSyncToleranceEnable(true);
		add(9, 4000);
		add(8, 100);
		monitor.monitor();
		// Video at 4000 against audio at 100 breaks A/V sync, which takes over the state. The
		// video step back from 5000 to 4000 also counts, bringing the total to 2.
		assertEquals(MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE, monitor.getHealthState());
		assertEquals(2, monitor.getVideoOutOfToleranceCount());

		// more new packets than the list holds: tracking restarts, so the jump is not counted
		monitor.reset();
		packets.clear();
		seq += 100;
		add(9, 90000);
		add(8, 90000);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
		assertEquals(0, monitor.getVideoOutOfToleranceCount());

		monitor.setStreamMonitorStreamTimeout(1);
		Thread.sleep(5);
		monitor.monitor();
		// A 1 ms stream timeout with a 5 ms wait and no new packets gives the timeout state.
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT, monitor.getHealthState());
	}

	@Test
	public void startupTimeoutFiresOnlyWhenEnabled() throws Exception
	{
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.init(stream);
		// A start timeout of 0 leaves the check off, so even after the wait the state stays
		// not-started.
		monitor.setStreamMonitorStreamStartTimeout(0);
		monitor.monitor();
		Thread.sleep(5);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, monitor.getHealthState());
		monitor.setStreamMonitorStreamStartTimeout(1);
		monitor.monitor();
		// Once the start timeout is set to 1 ms, more than 1 ms has already passed with no
		// packets, so the next pass reports a startup timeout.
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT, monitor.getHealthState());
	}
}
