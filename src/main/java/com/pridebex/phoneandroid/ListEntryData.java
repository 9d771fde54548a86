/*
 * Plain holder for one list entry's timestamp, call direction and visited flag.
 */
package com.pridebex.phoneandroid;

public class ListEntryData {
	String timestamp;
	public int call_direction;
	public boolean visited;
}
