/*
 * Records five one-second chunk entries, 1000 to 6000 ms, into a repeater store's manifest and
 * asks the Cupertino player adapter for a playlist request. No query parameters and no delegate
 * class are given. The request then covers the whole recording, from the first entry's start to
 * the last entry's end.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterBaseTest
{
	@Test
	public void withoutADelegateClassTheDefaultRequestSpansARecordedStore()
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(null, "s");
		store.createManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 1; i <= 5; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 1000L, (i + 1) * 1000L, null));
		store.getManifest().addToManifest(entries);
		DvrPlaylistRequest request = new DvrPlayerAdapterCupertino().getDvrPlaylistRequest(null, store, new HashMap<String, String>());
		assertEquals(1000, request.getPlaylistStart());
		assertEquals(6000, request.getPlaylistEnd());
	}
}
