/*
 * Checks the per-play state of a file playlist: an interrupt breaks the loop only while a reader
 * is inside, a codec config is reported as already sent only when the same bytes come again, and
 * the write control's video filter passes the frame bytes the set value allows until reset.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptBreaksOnlyAReaderInside()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// No reader has entered yet, so this interrupt leaves isBreakLoop false; once leaveReader
		// runs, the break clears again.
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());
		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigIsSentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// The first call stores {1, 2} and returns false; the same bytes then return true, and {1,
		// 3} returns false and replaces them. Audio keeps its own record, so bytes just seen as
		// video still count as new audio.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[] {1, 3}));
	}

	@Test
	public void videoFilterPassesTheFrameTypesItNames()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// With value 1, 0x17 passes and 0x27 does not; value 3 also lets 0x27 through but still
		// stops 0x37, and reset lets every frame through.
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(0x17));
		assertFalse(control.testVideoFrame(0x27));
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(0x27));
		assertFalse(control.testVideoFrame(0x37));
		control.reset();
		assertTrue(control.testVideoFrame(0x37));
	}
}
