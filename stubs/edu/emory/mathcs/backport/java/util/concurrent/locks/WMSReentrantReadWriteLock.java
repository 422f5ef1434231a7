// Stand-in: the reentrant WMSReadWriteLock, absent from the served backport-util-concurrent 3.1; the served ReentrantReadWriteLock does the locking.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
