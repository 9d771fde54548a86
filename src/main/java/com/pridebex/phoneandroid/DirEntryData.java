/*
 * Holds the phone number type of one directory entry.
 */
package com.pridebex.phoneandroid;

public class DirEntryData
{
    public int        phone_number_type;    
}
