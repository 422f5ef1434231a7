/*
 * Prints DVR manifest contents to standard output. A manifest dump walks channels 0, 999, 998, 9
 * and 8 in that order, and each channel prints its index map entries one per line through
 * dumpManifestEntry. The overloads without a flag use short mode, which collapses channels with
 * more than two entries.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean shortPrint)
	{
		dumpChannelManifest(prefix, manifest.getManifestChannel(0), shortPrint);
		dumpChannelManifest(prefix, manifest.getManifestChannel(999), shortPrint);
		dumpChannelManifest(prefix, manifest.getManifestChannel(998), shortPrint);
		dumpChannelManifest(prefix, manifest.getManifestChannel(9), shortPrint);
		dumpChannelManifest(prefix, manifest.getManifestChannel(8), shortPrint);
	}

	public static void dumpManifest(String prefix, IDvrManifest manifest)
	{
		dumpManifest(prefix, manifest, true);
	}

	public static void dumpChannelManifest(String prefix, DvrChannelManifest channelManifest)
	{
		dumpChannelManifest(prefix, channelManifest, true);
	}

	public static void dumpChannelManifest(String prefix, DvrChannelManifest channelManifest, boolean shortPrint)
	{
		Set indexSet = channelManifest.getIndexMap().entrySet();
		int size = indexSet.size();
		// Example with 5 entries in short mode: entry 0 is printed, index 1 prints a fixed line
		// with the prefix instead, 2 and 3 are skipped, and 4 is printed. With 2 entries or fewer,
		// everything is printed.
		boolean shouldReduceOutput = shortPrint && size > 2;
		int index = -1;
		for (Map.Entry e : (Set<Map.Entry>) indexSet)
		{
			index++;
			if (shouldReduceOutput)
			{
				if (index == 1)
				{
					System.out.printf(FileChunk.getChars(29 - 22, ""), prefix);
					continue;
				} else if (index >= 1 && index < size - 1)
				{
					continue;
				}
			}
			dumpManifestEntry(prefix, (DvrManifestEntry) e.getValue());
		}
	}

	public static void dumpManifestEntry(String prefix, DvrManifestEntry manifestEntry)
	{
		System.out.printf(Base64.copyValueOf("", 43 * 35), prefix, manifestEntry);
	}

}
