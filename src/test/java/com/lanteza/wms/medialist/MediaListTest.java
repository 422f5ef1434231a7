/*
 * Builds a MediaList with two segments and adds renditions to one of them. It checks that each
 * segment shares the list's lock and points back to its list, how a rendition's total bitrate is
 * derived, and how its codec string is joined. It also checks index-based insertion and removal.
 */
package com.lanteza.wms.medialist;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The media list model that the SMIL reader fills and the ABR groups keep. MediaListUtils.parseMediaList reaches the
 * SMIL reader only through a hidden reader class name (MediaListReaderSMIL.randomAccessReaderClass), so the list is
 * built here as that reader builds it.
 */
public class MediaListTest
{
	@Test
	public void renditionsGiveBitratesAndCodecsAndShareTheListLock()
	{
		MediaList list = new MediaList();
		MediaListSegment segment = new MediaListSegment();
		list.addSegment(segment);
		// Index 5 on a one-segment list still adds the segment after the first, and the list ends
		// with two.
		list.addSegment(5, new MediaListSegment());
		assertSame(segment, list.getFirstSegment());
		assertSame(list.getLock(), segment.getLock());
		assertSame(list, segment.getMediaList());

		MediaListRendition video = new MediaListRendition();
		video.setName("low");
		video.setBitrateAudio(64000);
		video.setBitrateVideo(400000);
		video.setVideoCodecId("avc1");
		segment.addRendition(video);
		MediaListRendition audio = new MediaListRendition();
		audio.setWowzaAudioOnly(true);
		audio.setBitrateTotal(464000);
		audio.setAudioCodecId("mp4a");
		segment.addRendition(0, audio);
		assertSame(audio, segment.getFirstRendition());
		assertSame(segment, video.getMediaListSegment());

		// With no total set, the total is audio plus video: 64000 + 400000 = 464000.
		assertEquals(464000, video.getBitrateTotal());
		video.setBitrateTotal(500000);
		// A total that is set replaces the sum.
		assertEquals(500000, video.getBitrateTotal());
		assertEquals(464000, audio.getBitrateTotal());
		audio.setBitrateAudio(64000);
		// Once an audio bitrate is set, the audio-only rendition reports it as its total instead
		// of the 464000 set earlier.
		assertEquals(64000, audio.getBitrateTotal());
		// Nothing set gives 0.
		assertEquals(0, new MediaListRendition().getBitrateTotal());
		assertEquals("avc1", video.getCodecId());
		video.setAudioCodecId("mp4a");
		// The codec string puts the video id first and the audio id last; the separator isn't
		// checked.
		assertTrue(video.getCodecId().startsWith("avc1") && video.getCodecId().endsWith("mp4a"));

		assertSame(audio, segment.removeRendition(0));
		// Index 2 of a two-segment list gives null rather than throwing.
		assertNull(list.removeSegment(2));
		assertEquals(2, list.getSegment().size());
	}
}
