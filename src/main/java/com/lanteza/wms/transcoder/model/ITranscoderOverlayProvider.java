/*
 * Adds an overlay frame under an integer id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame);
}
