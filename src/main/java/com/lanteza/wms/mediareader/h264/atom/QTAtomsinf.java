/*
 * An sinf atom that carries the PlayReady track info set on it during parsing. The getter returns
 * null until setPlayReadyTrackInfo is called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * Protection scheme info atom: holds the PlayReady track info read from its children.
 */
public class QTAtomsinf extends QTAtom
{
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
