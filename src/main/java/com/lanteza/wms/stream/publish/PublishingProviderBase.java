/*
 * Base state for publishing providers; by default onMetaData is passed on.
 */
package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether they pass the source's onMetaData on.
 */
public class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;
}
