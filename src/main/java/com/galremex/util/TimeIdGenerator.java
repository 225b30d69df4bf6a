package com.galremex.util;

import java.util.Date;

/**
	* Generates IDs from the current time and a counter. Collisions are
	* unlikely, but still possible.
	*/

public class TimeIdGenerator
{
	/**
	* Appended to the timestamp to tell IDs apart
	*/
	static long counter = 0;

	/**
	* Should be used for unit tests
	*/
	static Date TEST_TIMESTAMP;

	/**
	* Generates a ticket suitable for use as a batch ID or whatnot. Not
	* particularly guaranteed to be 100% collision-free.
	*/
	public static synchronized String generateId()
	{
		// Synchronized so the read and increment of the shared counter cannot interleave. The
		// counter is never reset and has no separator, so timestamp 1000 with counter 12 and
		// timestamp 10001 with counter 2 both give "100012".
		String id = "" + getTimestamp() + counter;
		counter ++;
		
		return id;
	}
	
	/**
	* A method which gets the timestamp from System or from an alternate
	* source, as the test environment may require.
	*/
	static long getTimestamp()
	{
		if (TEST_TIMESTAMP != null) {
			return TEST_TIMESTAMP.getTime();
		} else {
			return System.currentTimeMillis();
		}
	}
}
