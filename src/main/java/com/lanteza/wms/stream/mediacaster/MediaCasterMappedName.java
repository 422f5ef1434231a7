/*
 * Plain public fields that carry a play request's mapped stream name, its prior name, extension,
 * query string, start, length and transition.
 */
package com.lanteza.wms.stream.mediacaster;

/*
 * A play request's stream name mapped to its media caster stream, with the play arguments that go with it.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;
}
