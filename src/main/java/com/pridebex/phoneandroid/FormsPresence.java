/*
 * Presence control that holds parallel lists of symbol codes and texts, one entry per value, plus
 * a mask of the value indices offered. change_value fills the lists, set_mask picks the offered
 * indices, and set_value sets the selected index and note; each pushes to the activity when one
 * exists. Texts are pushed by layout, change_value and set_mask only while the mask is non-empty.
 * User events store the index or note and queue events 5, 6 or 7 to the service.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class FormsPresence extends FormsControl {
	public int num_values;
	public List<Integer> symbols;
	public List<String> texts;
	public List<Integer> mask;
	public int index;
	public String note;

	public FormsPresence ( int new_id , Forms forms , int num_values )
	{
		super ( new_id , forms );
		this.num_values = num_values;
		symbols = new ArrayList<Integer> ();
		texts = new ArrayList<String> ();
		mask = new ArrayList<Integer> ();
	}

	/**
	 * Unknown codes map to "?", so the result is never null.
	 */
	private String xml_symbol_name ( int forms_symbol )
	{
		String s;
		switch ( forms_symbol ) {
		case 12: s = "available"; break;
		case 13: s = "away"; break;
		case 14: s = "busy"; break;
		case 15: s = "dnd"; break;
		case 16: s = "lunch"; break;
		case 17: s = "on the phone"; break;
		case 20: s = "unknown"; break;
		case 21: s = "vacation"; break;
		default: s = "?"; break;
		}
		return s;
	}

	@Override
	public void xml_dump ( XmlIo xml_io , int base , StringBuilder tmp )
	{
		int b = xml_io.add_tag ( base , "presence" );
		// The symbol is written only when index lies within symbols. The text attribute is always
		// written, empty when note is null.
		if ( index < symbols.size () && xml_symbol_name ( symbols.get ( index ) ) != null ) xml_io.add_attrib_string ( b , "symbol" , xml_symbol_name ( symbols.get ( index ) ) , tmp );
		xml_io.add_attrib_string ( b , "text" , note != null ? note : "" , tmp );
		add_attrib_control ( xml_io , b , tmp );
	}

	@Override
	public void layout ()
	{
		if ( PhoneAndroidActivity.instance () != null ) {
			if ( mask.size () != 0 ) {
				PhoneAndroidActivity.instance ().update_presence_texts ( this );
				PhoneAndroidActivity.instance ().update_presence_value ( this , index , note );
			}
		}
	}

	@Override
	public void control_destroy ()
	{
		// The lists are emptied before the base teardown runs.
		symbols.clear ();
		texts.clear ();
		mask.clear ();
		super.control_destroy ();
	}

	public void event_button_press ( boolean long_press )
	{
		Object [] args = { obj_id , long_press };
		PhoneAndroidService.instance ().enqueueEvent ( 5 , args );
	}

	public void event_switch_changed ( int index )
	{
		this.index = index;
		Object [] args = { obj_id , index };
		PhoneAndroidService.instance ().enqueueEvent ( 7 , args );
	}

	public void event_input_changed ( String note )
	{
		this.note = note;
		Object [] args = { obj_id , note };
		PhoneAndroidService.instance ().enqueueEvent ( 6 , args );
	}

	public void change_value ( int index , int presence_symbol , String text )
	{
		// An index at or past the end appends instead of setting. For example, index 5 on a list
		// of 2 entries lands at position 2.
		if ( index >= symbols.size () ) {
			symbols.add ( presence_symbol );
			texts.add ( text );
		}
		else {
			symbols.set ( index , presence_symbol );
			texts.set ( index , text );
		}
		// Texts are pushed when the last value arrives and a mask exists. For example, with
		// num_values 3 the push happens on index 2.
		if ( ( index + 1 == num_values ) && ( mask.size () != 0 ) ) {
			if ( PhoneAndroidActivity.instance () != null ) {
				PhoneAndroidActivity.instance ().update_presence_texts ( this );
			}
		}
	}

	public void set_mask ( int mask )
	{
		this.mask.clear ();
		// Keeps the set bit positions below num_values. For example, mask 5 with num_values 4
		// gives [0, 2].
		for ( int i = 0; i < num_values; i++ ) if ( ( ( 1L << i ) & mask ) != 0L ) this.mask.add ( i );
		if ( this.mask.size () != 0 ) {
			if ( PhoneAndroidActivity.instance () != null ) {
				PhoneAndroidActivity.instance ().update_presence_texts ( this );
			}
		}
	}

	public void set_value ( int index , String note )
	{
		// Both fields are stored even without an activity, so a later layout can push them.
		this.index = index;
		this.note = note;
		if ( PhoneAndroidActivity.instance () != null ) {
			PhoneAndroidActivity.instance ().update_presence_value ( this , index , note );
		}
	}
}
