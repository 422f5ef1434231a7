/*
 * Adapts a DVR store to one HTTP streaming format. It picks a stream version from request headers,
 * tells whether a playlist is ready, computes a bitrate for a stream type and start time, and
 * builds a DvrPlaylistRequest from one store or from several. Format-specific playlist and chunk
 * conversion sits in default methods that return null, so an implementation overrides only what
 * its format serves.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, Map<String, String> headers, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore stream, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore stream, int streamType, long startTime);

	/**
	 * One-store form; the overload below takes a list of stores instead.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrPlaylistRequest, Map<String, String> headers);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrPlaylistRequests, Map<String, String> headers);

	public boolean isDebug();

	public void setDebug(boolean debug);

	// The playlist and chunk forms below belong to one streaming format each; the adapter of that format
	// overrides its own, and an adapter of another format has none.

	public default byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		// Every default here returns null, so a caller must treat null as no result from this
		// adapter rather than as an empty playlist.
		return null;
	}

	public default byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> playlistEntries, DvrPlaylistRequest playlistRequest)
	{
		return null;
	}

	/**
	 * Pairs a video entry and chunk with an audio entry and chunk; the result is typed Object, so
	 * the caller casts it to the format's own type. This form also receives the stream manager,
	 * the next one does not.
	 */
	public default Object convertDvrChunks(IHTTPStreamerApplicationContext httpCtx, IDvrStreamManager dvrStreamManager, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		return null;
	}

	public default Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk)
	{
		return null;
	}

	public default String getPlaylistF4M(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest)
	{
		return null;
	}

	/**
	 * Besides the request, this takes the stream name, application instance, session info, a file
	 * path and an index.
	 */
	public default String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String streamName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String vsFilePath, IHTTPStreamerSanJoseIndex dvrIndex, DvrPlaylistRequest dvrRequest)
	{
		return null;
	}
}
