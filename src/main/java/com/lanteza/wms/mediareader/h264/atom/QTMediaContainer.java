/*
 * The root of the parsed file. It holds the moov atom, a fragmented flag and, per track id, the
 * QTFragmentTrakData that fragment parsing fills. flush rebuilds each matching track's stts, stsz,
 * stsc, stco, stss and ctts as packed big-endian byte tables: it keeps the existing entries and
 * appends the fragment samples after them. flush needs moovAtom set first, and it skips tracks
 * that moov does not know or that lack an stbl.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole file: its movie atom and, for a fragmented file, the sample tables of each track
 * gathered from the fragments, which flush adds to the tracks' own tables.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			// The record is created on first use, so fragment parsing can add samples without a
			// separate setup step.
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	private static byte[] toBytes(List<long[]> rows, int columnSize)
	{
		// Every row must be as wide as the first, because the array is sized from that first row.
		int columns = rows.size() > 0 ? rows.get(0).length : 0;
		byte[] data = new byte[rows.size() * columns * columnSize];
		int pos = 0;
		for(long[] row : rows)
		{
			for(long value : row)
			{
				// Each value is written most significant byte first, in columnSize bytes, so
				// higher bytes are dropped. For example, row {1, 300} with columnSize 4 gives 00
				// 00 00 01 00 00 01 2C.
				for(int i=columnSize-1;i>=0;i--)
					data[pos++] = (byte)((value >> (8 * i)) & 0xFF);
			}
		}
		return data;
	}

	private static IFastIntBuffer intTable(List<long[]> rows, int columns)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		// Each entry holds 4 bytes per column, e.g. 8 bytes for an stts row of count and duration,
		// or 12 bytes for an stsc row.
		buffer.setEntrySize(4 * columns);
		buffer.setDataSize(4);
		buffer.setData(toBytes(rows, 4));
		return buffer;
	}

	private static IFastLongBuffer longTable(List<long[]> rows)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		// Single-column tables of 8-byte values, used for chunk offsets and sync sample numbers.
		buffer.setEntrySize(8);
		buffer.setDataSize(8);
		buffer.setData(toBytes(rows, 8));
		return buffer;
	}

	/**
	 * Appends the fragments' samples to the sample tables of their tracks in the movie atom.
	 */
	public void flush()
	{
		// Without a moov there are no track tables to extend, so the gathered fragment data stays
		// where it is.
		if (moovAtom == null)
			return;
		for(Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey().intValue());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;
			QTFragmentTrakData frag = entry.getValue();

			List<long[]> stts = new ArrayList<long[]>();
			// existing ends up as the track's sample count before the fragments, taken from the
			// stts run counts. The steps below use it to shift fragment numbering.
			long existing = 0;
			IFastIntBuffer oldStts = stbl.getTimeToSample();
			for(int i=0;oldStts!=null && i<oldStts.size();i++)
			{
				stts.add(new long[] {oldStts.get(i, 0), oldStts.get(i, 1)});
				existing += oldStts.get(i, 0);
			}
			for(Integer duration : frag.durations)
			{
				long[] last = stts.size() > 0 ? stts.get(stts.size()-1) : null;
				// Each fragment duration extends the last run when equal and opens a new run
				// otherwise. For example, durations 1000, 1000, 1001 after run {5, 1000} give {7,
				// 1000} and {1, 1001}.
				if (last != null && last[1] == duration.intValue())
					last[0]++;
				else
					stts.add(new long[] {1, duration.intValue()});
			}

			List<long[]> stsz = new ArrayList<long[]>();
			IFastIntBuffer oldStsz = stbl.getSampleSizes();
			// stsz becomes a full per-sample list. Existing samples take their own size, or the
			// single fixed size when the track had no per-sample table, which is why
			// setSampleSize(0) follows later.
			for(long i=0;i<existing;i++)
				stsz.add(new long[] {oldStsz != null ? oldStsz.get((int)i, 0) : stbl.getSampleSize()});
			for(Integer size : frag.sizes)
				stsz.add(new long[] {size.intValue()});

			List<long[]> stco = new ArrayList<long[]>();
			IFastLongBuffer oldStco = stbl.getChunkOffsets();
			for(int i=0;oldStco!=null && i<oldStco.size();i++)
				stco.add(new long[] {oldStco.get(i, 0)});
			List<long[]> stsc = new ArrayList<long[]>();
			IFastIntBuffer oldStsc = stbl.getSampleToChunk();
			for(int i=0;oldStsc!=null && i<oldStsc.size();i++)
				stsc.add(new long[] {oldStsc.get(i, 0), oldStsc.get(i, 1), oldStsc.get(i, 2)});
			// The old chunk entries are kept, and each fragment chunk adds one stco entry and one
			// stsc row.
			for(int i=0;i<frag.chunks.size();i++)
			{
				int[] chunk = frag.chunks.get(i);
				// The stsc row's first chunk is the 1-based number this chunk is about to take in
				// stco, e.g. 11 after 10 old chunks. A description index of 0 or less falls back
				// to 1.
				stsc.add(new long[] {stco.size() + 1, chunk[0], chunk[1] > 0 ? chunk[1] : 1});
				// A chunk with no recorded file offset gets offset 0.
				stco.add(new long[] {i < frag.chunkFileOffsets.size() ? frag.chunkFileOffsets.get(i).longValue() : 0});
			}

			List<long[]> stss = new ArrayList<long[]>();
			IFastLongBuffer oldStss = stbl.getSyncSamples();
			// With no old stss every existing sample counted as a sync sample, so all of them are
			// listed, 1-based, ahead of the fragment samples.
			for(long i=0;oldStss==null && i<existing;i++)
				stss.add(new long[] {i + 1});
			for(int i=0;oldStss!=null && i<oldStss.size();i++)
				stss.add(new long[] {oldStss.get(i, 0)});
			for(Long sample : frag.syncSamples)
				stss.add(new long[] {existing + sample.longValue() + 1});

			List<long[]> ctts = new ArrayList<long[]>();
			IFastIntBuffer oldCtts = stbl.getCttsValues();
			boolean hasCtts = oldCtts != null;
			for(int i=0;oldCtts!=null && i<oldCtts.size();i++)
				ctts.add(new long[] {oldCtts.get(i, 0), oldCtts.get(i, 1)});
			// Without an old ctts the existing samples had no composition offset, so one run of
			// zeros covers them first.
			if (oldCtts == null && existing > 0)
				ctts.add(new long[] {existing, 0});
			for(Integer offset : frag.ctts)
			{
				// A ctts table is written only if the track had one before or some fragment offset
				// is non-zero.
				hasCtts |= offset.intValue() != 0;
				long[] last = ctts.size() > 0 ? ctts.get(ctts.size()-1) : null;
				if (last != null && last[1] == offset.intValue())
					last[0]++;
				else
					ctts.add(new long[] {1, offset.intValue()});
			}

			stbl.setTimeToSample(intTable(stts, 2));
			stbl.setSampleSizes(intTable(stsz, 1));
			stbl.setSampleSize(0);
			stbl.setSampleToChunk(intTable(stsc, 3));
			stbl.setChunkOffsets(longTable(stco));
			// stss is replaced only when a fragment brought sync samples. Otherwise the old table
			// stays, or the track stays without one, which QTMediaCursor reads as all samples
			// being sync samples.
			if (frag.syncSamples.size() > 0)
				stbl.setSyncSamples(longTable(stss));
			if (hasCtts)
				stbl.setCttsValues(intTable(ctts, 2));
		}
	}
}
