package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class IOPerformanceCounterTest
{
	// a clone carries the rate windows of every measure: its file byte rate matches its message byte rate over the same bytes
	@Test
	public void cloneKeepsTheFileRateWindows() throws Exception
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		counter.incrementBytesIn(100000);
		counter.incrementFileIn(100000);
		counter.incrementBytesOut(100000);
		counter.incrementFileOut(100000);
		Thread.sleep(200);
		IOPerformanceCounter copy = counter.clone();
		Thread.sleep(50);
		double inRate = copy.getMessagesInBytesRate();
		double outRate = copy.getMessagesOutBytesRate();
		assertEquals(inRate, copy.getFileInBytesRate(), inRate / 4);
		assertEquals(outRate, copy.getFileOutBytesRate(), outRate / 4);
	}
}
