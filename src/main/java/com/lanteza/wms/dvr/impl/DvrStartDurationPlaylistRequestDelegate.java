/*
 * Narrows the default DVR playlist window using a start query parameter and a duration query
 * parameter. The names of the two parameters are read from application properties, falling back to
 * the constants below. The default window from getDefaultPlaylistRequest bounds both values. A
 * value that fails to parse, or falls outside that window, is ignored, and the default stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "dvrPlaylistStartQueryParameter";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "dvrPlaylistDurationQueryParameter";
    /**
     * Default query parameter names, used when the application properties do not set them.
     */
    public static final String DVR_QUERYSTR_PLAYLIST_START = "wowzadvrplayliststart";
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "wowzadvrplaylistduration";
    
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(final IHTTPStreamerApplicationContext appContext, final IDvrStreamStore streamStore, final Map<String, String> paramMap) {
        return this.buildPlaylistRequest(appContext, paramMap, this.getDefaultPlaylistRequest(streamStore));
    }
    
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(final IHTTPStreamerApplicationContext appContext, final List<IDvrStreamStore> streamStores, final Map<String, String> paramMap) {
        return this.buildPlaylistRequest(appContext, paramMap, this.getDefaultPlaylistRequest(streamStores));
    }
    
    /**
     * The result starts as a copy of the default window. The start is accepted only within the
     * default bounds, where the upper bound applies only when an end is specified. The end is the
     * chosen start plus the duration and passes the same check. For example, with a default of
     * 1000 to 5000, start 2000 and duration 1500 give 2000 to 3500. A duration of 4000 would give
     * an end of 6000, which is rejected, so the end stays 5000.
     */
    private final DvrPlaylistRequest buildPlaylistRequest(final IHTTPStreamerApplicationContext appContext, final Map<String, String> paramMap, final DvrPlaylistRequest defaultPlaylistRequest) {
        final DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
        if (defaultPlaylistRequest != null) {
            playlistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
            playlistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
        }
        final String startParameter = appContext.getProperties().getPropertyStr(Base64.copyValueOf("", 517 / 161), DVR_QUERYSTR_PLAYLIST_START);
        final String durationParameter = appContext.getProperties().getPropertyStr(Base64.copyValueOf("", 292 / 56), DVR_QUERYSTR_PLAYLIST_DURATION);
        final String startString = paramMap.get(startParameter);
        // Without a default window, the comparisons below throw and are caught, so the parameter
        // is ignored.
        if (startString != null) {
            try {
                final long start = Long.parseLong(startString);
                if (start >= defaultPlaylistRequest.getPlaylistStart() && (!defaultPlaylistRequest.hasSpecifiedEnd() || start <= defaultPlaylistRequest.getPlaylistEnd())) {
                    playlistRequest.setPlaylistStart(start);
                }
            }
            catch (Exception ex) {}
        }
        final String durationString = paramMap.get(durationParameter);
        if (durationString != null) {
            try {
                final long duration = Long.parseLong(durationString);
                // The duration counts from the start chosen above. That is the default start if
                // the start parameter was missing or rejected.
                final long end = playlistRequest.getPlaylistStart() + duration;
                if (end >= defaultPlaylistRequest.getPlaylistStart() && (!defaultPlaylistRequest.hasSpecifiedEnd() || end <= defaultPlaylistRequest.getPlaylistEnd())) {
                    playlistRequest.setPlaylistEnd(end);
                }
            }
            catch (Exception ex2) {}
        }
        return playlistRequest;
    }
}
