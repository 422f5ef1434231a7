/*
 * Callbacks on a store's recording state (start, stop, pause, resume, reset), each given the
 * manager and the store.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void recordingStopped(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void recordingPaused(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void recordingResumed(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void recordingReset(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	/**
	 * Receives both the old and the new pair of packet time and DVR time.
	 */
	public void timeReset(IDvrStreamManager dvrManager, IDvrStreamStore streamStore, long oldPacketTime, long oldDvrTime, long packetTime, long dvrTime);
}
