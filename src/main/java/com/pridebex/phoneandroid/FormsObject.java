/*
 * Holds an element's numeric id and, with the second constructor, registers it with its Forms.
 */
package com.pridebex.phoneandroid;

public class FormsObject {

	public int obj_id;
	public Forms forms;

	public FormsObject ( int new_id )
	{
		obj_id = new_id;
	}

	public FormsObject ( int new_id , Forms forms )
	{
		obj_id = new_id;
		this.forms = forms;
		forms.set_id_obj ( new_id , this );
	}
}
