package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * <p>
 *  Builds a playlist request delegate that the repeater player can use to build automatic playlist
 * requests for DVR enabled origins.  It is a little clunky because of the polymorphic nature of the 
 * IDvrStreamStore and the backing manifests, but it is very easy to use.
 * </p>
 * 
 * <p>
 *  It handles the following playlist scenarios
 * 	<li>
 * 		<ul><b>Single stream live</b> - Sets a start time that corresponds to the first entry in the chunk playlist manifest
 *  			 of the given store, no stop time</ul>
 *  	<ul><b>Single stream recorded</b> - Sets a start/stop time that corresponds to the first and last entry in the chunk playlist manifest
 *  			 of the given store</ul>
 * 		<ul><b>Multi-stream live</b> - The most recent start time across all versions</ul>
 *  	<ul><b>Multi-stream recorded</b> - The most recent start time and most oldest stop time across all versions.  In theory the start 
 *  			 time of the most recent version should be the stop time of the version oldest version.</ul>
 * 	</li>
 * 	</p>
 * 
 * 	<p>
 * 		In `single stream live` the request counts on the player being able to handle the highest
 * 		bitrate that is available for the video and otherwise planning to play ALL video renditions
 * 		from the chunk playlist manifest.
 * 	</p>
 * 
 *  <p>
 * 		In `single stream recorded` the request counts on the player being able to handle the highest
 * 		bitrate that is available for the video and otherwise planning to play ALL video renditions
 * 		from the chunk playlist manifest.  The addition of the `start` and `stop` time will cause the player 
 * 		to limit the playlist to only those scheduled chunks during that window of time.
 * 	</p>
 * 
 *  <p>
 * 		In `multi-stream live` the request counts on the player being able to understand where in the streams the 
 *  	player should start with regards to time.  There are many versions and they obviously have the ability to grow
 *  	over time.  This is meant more to instruct the HLS, RTP, and ABR players not to repeatedly make redundant playlist
 *  	requests to a version stream in which they do not care about being there.
 * 
 *  	It gets a little clunky because the repeater cannot truly expect players to do ABR + multi-source stream aggregation
 *  	unless a playlist has explicitly told the player to do so.
 *  </p>
 * 
 * 	<p>
 * 		In `multi-stream recorded` the request counts on the player being able to understand where in the streams the 
 *  	player should start and stop with regards to time.  It is considerably less clunky than playing from an aggregated,
 *  	entirely live stream, but it does force players to understand that it is insufficient to just play back an entire
 *  	sequence of recorded streams.  This can be improved upon by including offsets in the playlist for when in the stream
 *  	the player is to start or stop playing aggregated streams.
 *  </p>
 * 
 *
 */
public class DvrBasePlaylistRequestDelegate {

	/**
	 * Build a playlist request for a single dvr stream store
	 * 
	 * @param httpCtx IHTTPStreamerApplicationContext
	 * @param store IDvrStreamStore, IDvrWindowStreamStore
	 * @param parameters Map<String, String> 
	 * @return DvrPlaylistRequest
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, Map<String, String> parameters) {
		return getDefaultPlaylistRequest(store);
	}
	
	/**
	 * Build a playlist request for a collection initialized dvr stream stores
	 * 
	 * @param httpCtx IHTTPStreamerApplicationContext
	 * @param stores List<IDvrStreamStore>
	 * @param parameters Map<String, String>
	 * @return DvrPlaylistRequest
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> stores, Map<String, String> parameters) {
		return getDefaultPlaylistRequest(stores);
	}
	
	/**
	 * Look at the given store and decide if the store is more "live" or more "recorded"
	 * Delegate to one of the finer live or recorded playlist request builders
	 * 
	 * @param store IDvrStreamStore
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrStreamStore store) {
		
		if(store == null) return null;
		
		if(isStoreLive(store)) {
			return getDefaultLivePlaylistRequest(store);
		}
		
		return getDefaultRecordedPlaylistRequest(store);
	}
	
	/**
	 * Build a playlist request for a single dvr stream store that is recording live.
	 * 
	 * @param store IDvrStreamStore
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrStreamStore store) {
		
		if(store == null) return null;
			
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry startEntry = manifest.getPlaylistFirstEntry(manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		if(startEntry != null) {
			request.setPlaylistStart(startEntry.getStartTimecode());
		}
		
		return request;
	}
	
	/**
	 * Build a playlist request for a single dvr stream store that is already recorded.
	 * 
	 * @param store IDvrStreamStore
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrStreamStore store) {
		
		if(store == null) return null;
		
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry startEntry = manifest.getPlaylistFirstEntry(manifestType);
		DvrManifestEntry stopEntry = manifest.getAllEntriesLastEntry(manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		if(startEntry != null) {
			request.setPlaylistStart(startEntry.getStartTimecode());
		}
		
		if(stopEntry != null) {
			request.setPlaylistEnd(stopEntry.getStopTimecode());
		}
		
		return request;
	}
		
	/**
	 * Figure out which playlist type to pass this request.  Interestingly 
	 * the store is a manifest provider for the rendered playlist, but the
	 * rendering of modular playlists happens only on models that can do it.
	 * That is why they are two objects vs one
	 * 
	 * @param store IDvrStreamStore
	 * @return int
	 */
	protected int chooseManifestType(IDvrStreamStore store) {
		
		// playlist type 9, or 8 for audio-only stores
		int manifestType = 9;
		
		if(store != null && !store.hasVideo() && store.hasAudio()) {
			manifestType = 8;
		}
		
		return manifestType;
	}
	
	/**
	 * Decides whether a store is considered live at the time of the request.
	 * Allows for null stores which then are considered "live".
	 * 
	 * @param store IDvrStreamStore
	 * @return boolean
	 */
	protected boolean isStoreLive(IDvrStreamStore store) {
		
		if(store == null) return true;
		
		return store.isRecording();
	}
	
	
	/**
	 * Build the multi-stream playlist request builder.  It 
	 * decides the reasonable "start" and or "stop" playlist 
	 * time for all stores given the state of each store and
	 * the type of the store.
	 * 
	 * @param stores List<IDvrStreamStore>
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(List<IDvrStreamStore> stores)
	{
		if(CollectionUtils.isEmpty(stores))
			return null;
		
		if(areStoresLive(stores)) {
			return getDefaultLivePlaylistRequest(stores);
		}
		
		return getDefaultRecordedPlaylistRequest(stores);
	}
	
	
	/**
	 * Build the multi-stream playlist request builder for live streams.  This
	 * does not include an 'end' timecode. 
	 * 
	 * Does NOT reset to zero this will merely do analysis of the ranges for 
	 * a  set of manifests.
	 * 
	 * @param stores List<IDvrStreamStore>
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(List<IDvrStreamStore> stores)
	{
		if(CollectionUtils.isEmpty(stores))
			return null;
		
		int manifestType = chooseManifestType(stores);
		
		// negative one if no range has been found
		long startTime = -1;
		
		// stream manifests can have ranges where they may have been idle
		for(IDvrStreamStore store : stores) {
			if(store == null) 
				continue;
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry startEntry = manifest.getPlaylistFirstEntry(manifestType);
			
			if(startEntry != null) {
				// an initial set to a negative time indicates the first time
				// for a set of manifests. subsequent iterations should choose
				// the maximal in a set so that all streams are considered  
				// inside of a range.  Different manifests can be older/newer
				// than others
				if(startTime == -1) {
					startTime = startEntry.getStartTimecode();
				} else {
					startTime = Math.max(startTime, startEntry.getStartTimecode());
				}
			}
		}
				
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		request.setPlaylistStart(startTime);
		
		return request;
	}
	
	
	/**
	 * Build the multi-stream playlist request builder for recorded streams.  This
	 * does include 'start' and 'end' timecodes
	 * 
	 * Does NOT reset to zero this will merely do analysis of the ranges for 
	 * a  set of manifests.
	 * 
	 * @param stores List<IDvrStreamStore>
	 * @return DvrPlaylistRequest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(List<IDvrStreamStore> stores)
	{
		if(CollectionUtils.isEmpty(stores))
			return null;
		
		int manifestType = chooseManifestType(stores);
		
		// negative one if no range has been found
		long startTime = -1; 
		long stopTime = -1; 
		
		// stream manifests can have ranges where they may have been idle
		for(IDvrStreamStore store : stores) {
			if(store == null) 
				continue;
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry startEntry = manifest.getPlaylistFirstEntry(manifestType);
			DvrManifestEntry stopEntry = manifest.getAllEntriesLastEntry(manifestType);
			
			if(startEntry != null) {
				// an initial set to a negative time indicates the first time
				// for a set of manifests. subsequent iterations should choose
				// the maximal in a set so that all streams are considered  
				// inside of a range.  Different manifests can be older/newer
				// than others
				if(startTime == -1) {
					startTime = startEntry.getStartTimecode();
				} else {
					startTime = Math.max(startTime, startEntry.getStartTimecode());
				}
			}
			
			
			if(stopEntry != null) {
				// the earliest stop time across all stores
				if(stopTime == -1) {
					stopTime = stopEntry.getStopTimecode();
				} else {
					stopTime = Math.min(stopTime, stopEntry.getStopTimecode());
				}
			}
							
		}
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		request.setPlaylistStart(startTime);
		request.setPlaylistEnd(stopTime);
		
		return request;
	}
	
	/**
	 * Determine if all streams are live.  If so then the playlist should not include
	 * an end entry, otherwise an end entry is a good and harmless tail to the playlist
	 * 
	 * @param stores List<IDvrStreamStore>
	 * @return true if every store is live, false otherwise or if there are no stores
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> stores) {
		
		if(CollectionUtils.isEmpty(stores))
			return false;
		
		boolean areLive = true;
		
		for(IDvrStreamStore store : stores) {
			if(!isStoreLive(store)) {
				areLive = false;
				break;
			}
		}
		
		return areLive;
	}
	
	/**
	 * This just needs any of the audio only streams won't have playlists for
	 * all renditions of a stream.
	 * 
	 * @param stores List<IDvrStreamStore>
	 * @return int
	 */
	protected int chooseManifestType(List<IDvrStreamStore> stores) {
		
		int manifestType = 9;
		
		if(stores == null || stores.isEmpty())
			return manifestType;
		
		for(IDvrStreamStore store : stores) {
			manifestType = chooseManifestType(store);
			if(!store.hasVideo() && store.hasAudio()) {
				manifestType = 8;
			}
		}
		
		return manifestType;
	}
}
