/*
 * An inclusive port range: isValid accepts both ends, and createAllPorts spans 0 to 65535.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int minPort = 0;
	private int maxPort = 0;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// With minPort above maxPort, no port is valid.
		return port >= minPort && port <= maxPort;
	}
}
