/*
 * Pairs are chosen round-robin from nextPort. The manager's own set of assigned ports is checked
 * first, and then each port is probed by briefly opening a socket on it. acquirePortPair(int)
 * reserves a caller-chosen pair checking only that set. A reserved pair stays taken until
 * releasePortPair is called with its even port.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

/*
 * Hands out the server's automatically assigned RTP/RTCP port pairs (an even RTP port and the odd port after it).
 */
public class UDPPortManager
{
	private int minPort = 6970;
	private int maxPort = 9999;
	private int nextPort = 6970;
	private Set<Integer> assignedPorts = new HashSet<Integer>();

	public UDPPortManager()
	{
	}

	public UDPPortManager(int minPort, int maxPort)
	{
		// Rounds an odd minimum up to the next even port, for example 6971 becomes 6972, so every
		// RTP port is even.
		this.minPort = minPort + (minPort % 2);
		this.maxPort = maxPort;
		this.nextPort = this.minPort;
	}

	public synchronized int acquirePortPair()
	{
		// Tries each pair at most once a call. Example: 6970 to 9999 gives (9999-6970)/2 = 1514
		// tries, and it returns -1 when all fail.
		int count = (maxPort - minPort) / 2;
		for (int i = 0; i < count; i++)
		{
			int port = nextPort;
			nextPort += 2;
			// Wraps once the odd port would pass maxPort. Example: after handing out 9998,
			// nextPort becomes 10000, and 10001 > 9999 sends it back to minPort.
			if (nextPort + 1 > maxPort)
				nextPort = minPort;
			// The probe only shows the port was free at that moment; the pair is then recorded
			// here so this manager does not hand it out again.
			if (!assignedPorts.contains(port) && !assignedPorts.contains(port + 1) && isFree(port) && isFree(port + 1))
			{
				assignedPorts.add(port);
				assignedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	public synchronized int acquirePortPair(int port)
	{
		if (assignedPorts.contains(port) || assignedPorts.contains(port + 1))
			return -1;
		assignedPorts.add(port);
		assignedPorts.add(port + 1);
		return port;
	}

	public synchronized void releasePortPair(int port)
	{
		assignedPorts.remove(port);
		// An even port frees its pair; an odd port frees only itself.
		if (port % 2 == 0)
			assignedPorts.remove(port + 1);
	}

	public synchronized boolean isPortAutoAssigned(int port)
	{
		return assignedPorts.contains(port);
	}

	private static boolean isFree(int port)
	{
		try
		{
			DatagramSocket socket = new DatagramSocket(port);
			socket.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
