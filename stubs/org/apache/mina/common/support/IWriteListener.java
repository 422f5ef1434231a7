// Stand-in: IoSession write listeners, absent from the served mina-core 1.1.7. A listener is hooked to a session as a filter
// at the head of its filter chain: filterWrite queues a request, messageSent reports it written and complete.
package org.apache.mina.common.support;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		session.getFilterChain().addFirst("writeListener" + System.identityHashCode(listener), new WriteListenerFilter(listener));
	}

	public static void clearWriteListeners(IoSession session)
	{
		for (IoFilterChain.Entry entry : session.getFilterChain().getAll())
		{
			if (entry.getFilter() instanceof WriteListenerFilter)
				session.getFilterChain().remove(entry.getName());
		}
	}

	public class WriteListenerFilter extends IoFilterAdapter
	{
		private IWriteListener listener = null;

		public WriteListenerFilter(IWriteListener listener)
		{
			this.listener = listener;
		}

		public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
		{
			listener.onQueWriteRequest(writeRequest);
			nextFilter.filterWrite(session, writeRequest);
		}

		public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
		{
			Object message = writeRequest.getMessage();
			listener.onWriteWriteRequest(writeRequest, message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0);
			listener.onCompleteWriteRequest(writeRequest);
			nextFilter.messageSent(session, writeRequest);
		}
	}
}
