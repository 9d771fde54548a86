/*
 * Popup whose text is shown through the activity's show_popup and which removes itself from
 * forms.popups on destroy. Activity calls are skipped when there is no activity.
 */
package com.pridebex.phoneandroid;

public class FormsPopup extends FormsObject {

	String text;

	public FormsPopup ( int new_id , Forms forms )
	{
		super ( new_id , forms );
	}

	public void layout ()
	{
		if ( PhoneAndroidActivity.instance () != null ) {
			// Nothing is shown while text is null, but change_text passes its text on even when it
			// is null.
			if ( text != null ) PhoneAndroidActivity.instance ().show_popup ( text );
		}
	}

	public void popup_destroy ()
	{
		if ( PhoneAndroidActivity.instance () != null ) {
			PhoneAndroidActivity.instance ().cancel_popup ();
		}
		forms.popups.remove ( this );
	}

	public void change_text ( String text )
	{
		this.text = text;
		if ( PhoneAndroidActivity.instance () != null ) PhoneAndroidActivity.instance ().show_popup ( text );

	}
}
