// Stand-in: the read/write lock type its callers use, absent from the served backport-util-concurrent 3.1; it is that library's ReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
