/*
 * Base for idle callbacks, keeping the session holder that subclasses read.
 */
package com.lanteza.wms.vhost;

public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
