package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	
	
	// related classes
	
	// adapter class for picker phone numbers selection
	public class DirNumberArrayAdapter extends ArrayAdapter<String>{
		
		View.OnClickListener on_click_listener;
		
		public DirNumberArrayAdapter(Activity context, List<String> objects, View.OnClickListener click_listener) {
			super(context, R.layout.rowdirnumber, objects);
			on_click_listener = click_listener;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Every row button shares one listener, so the listener has to tell rows apart from
			// the clicked button, whose text is the number.
			View view = PhoneAndroidActivity.this.getLayoutInflater().inflate(R.layout.rowdirnumber, parent, false);
			Button button = (Button)view.findViewById(R.id.button_dir_number);
			button.setText(getItem(position));
			button.setOnClickListener(on_click_listener);
			return view;
		}	
	}
	
	
	// global variables
	
	static PhoneAndroidActivity instance = null;
	
	// content uris of the contacts provider
	private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
	/**
	 * This holds the same URI as Contacts_CONTENT_URI.
	 */
	private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
	private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse("content://com.android.contacts/data");
	private static final Uri ContactsContract_CommonDataKinds_Phone_CONTENT_URI = Uri.parse("content://com.android.contacts/data/phones");

	private int dirDomainPage;
	private SimpleCursorAdapter dir_contacts_adapter;
	
	private boolean dirDestroyAdd;
	private int dirDestroyAddAction;
	
	View dir_contacts_header;
	String dircontact_id;
	CharSequence dircontact_name;
	DirNumberArrayAdapter dircontact_number_adapter;
	DirEntryArrayAdapter direntry_array_adapter;
	public List<DirEntryData> direntry_data_list;
	
	// public config settings
	public int config_text_hint_color;
	
	private View.OnClickListener dircontact_back_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// The back button gives haptic feedback and then performs a plain back (action 0) as a
			// non-leaf exit.
			v.performHapticFeedback(1);
			do_dir_back(0, false);
		}
	};
	
	
	/**
	 * Carries the forms object into queued work. The base run does nothing, so each dispatched
	 * element overrides it.
	 */
	private class FormsQueueElement implements Runnable
	{
		FormsObject forms_object;
		View view;
		
		FormsQueueElement(FormsObject forms_object, View view)
		{
			this.forms_object = forms_object;
			this.view = view;
		}
		
		public void run()
		{
			// do nothing
		}
	}
	
	// other static functions
	
	private static int getPowerOfTwoForSampleRatio(double ratio){
		// Returns the largest power of two not above floor(ratio). For example, 5.7 gives 4 and
		// 8.0 gives 8. A ratio below 1 floors to 0, which has no set bit, so 1 is returned
		// instead.
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if (k == 0) return 1; else return k;
	}	
	
	public static boolean setImagePictureByContactId(ImageView imageview, String sContactId, int defaultResourceId, Map<String, Bitmap> picture_cache)
	{
		Bitmap contact_bitmap = null;
		if (sContactId != null)
		{	
			if (picture_cache.containsKey(sContactId))
			{
				contact_bitmap = picture_cache.get(sContactId);
			}
			else
			{
				ContentResolver cr = imageview.getContext().getContentResolver();
				Uri person_uri = getPhotoUri(cr, sContactId);
				if (person_uri != null)
				{
					if (person_uri.getScheme().startsWith("http"))
					{
						contact_bitmap = getThumbnail(cr, person_uri); 
					}
					else
					{
						if (Integer.parseInt(Build.VERSION.SDK) >= 6)
						{
							contact_bitmap = getThumbnail(cr, person_uri); 
						}
						else
						{
							contact_bitmap = Contacts.People.loadContactPhoto(imageview.getContext(), person_uri, defaultResourceId, null);
						}
					}
				}
				// A null bitmap is stored too, so a contact without a photo is not queried again.
				// Removing the map entry is the only way to force a fresh load.
				picture_cache.put(sContactId, contact_bitmap);
			}
		}
		if (contact_bitmap != null)
		{
			imageview.setImageBitmap(contact_bitmap);
			return true;
		}	
		else
		{
			imageview.setImageResource(defaultResourceId);
			return false;
		}	
	}
	
	public static boolean setImagePictureByNumber(ImageView imageview, String sNumber, int defaultResourceId, Map<String, Bitmap> picture_cache, Map<String, String> contact_id_cache)
	{
		String sContactId = null;
		// Below SDK 5 no lookup is done and sContactId stays null, so the default image is shown.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5)
		{
			if (sNumber != null)
			{
				if (contact_id_cache.containsKey(sNumber))
				{	
					sContactId = contact_id_cache.get(sNumber);
				}
				else
				{
					ContentResolver cr = imageview.getContext().getContentResolver();
					// The number is encoded because it goes into a URI path segment, and
					// characters such as '+' must survive the encoding.
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumber));
					Cursor contact_lookup = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
					try
					{
						if (contact_lookup != null) 
						{
							if (contact_lookup.getCount() > 0) {
								// Only the first matching contact is used when several share the
								// number.
								contact_lookup.moveToNext();
								sContactId = String.valueOf(contact_lookup.getLong(contact_lookup.getColumnIndex(ContactsContract.PhoneLookup._ID)));
							}
						}
					}
					finally
					{
						if (contact_lookup != null) 
						{
							contact_lookup.close();
						}
					}
					// Each fallback lookup runs only when the direct lookup found nothing, the
					// service is ready and the number starts with '+'. For example, with
					// international prefix "00", country code "49" and national prefix "0",
					// "+4970311234" is retried as "004970311234" and then as "070311234".
					if (sContactId == null &&
							PhoneAndroidService.isReady() &&
							PhoneAndroidService.instance().dial_location_country_code != null &&
							PhoneAndroidService.instance().dial_location_country_code.length() != 0 &&
							PhoneAndroidService.instance().dial_location_national_prefix!= null &&
							PhoneAndroidService.instance().dial_location_international_prefix != null &&
							sNumber.startsWith("+") &&
							PhoneAndroidService.instance().dial_location_international_prefix.length() != 0)
					{
						// retry with the international prefix in place of '+'
						Uri uri0 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneAndroidService.instance().dial_location_international_prefix + sNumber.substring(1)));
						Cursor contact_lookup0 = cr.query(uri0, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
						try
						{
							if (contact_lookup0 != null) 
							{
								if (contact_lookup0.getCount() > 0) {
									contact_lookup0.moveToNext();
									sContactId = String.valueOf(contact_lookup0.getLong(contact_lookup0.getColumnIndex(ContactsContract.PhoneLookup._ID)));
								}
							}
						}
						finally
						{
							if (contact_lookup0 != null) 
							{
								contact_lookup0.close();
							}
						}					
						// retry with the national prefix in place of '+' and the own country code
						if (sContactId == null && sNumber.startsWith("+" + PhoneAndroidService.instance().dial_location_country_code))
						{
							Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneAndroidService.instance().dial_location_national_prefix + sNumber.substring(PhoneAndroidService.instance().dial_location_country_code.length() + 1)));
							Cursor contact_lookup1 = cr.query(uri1, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
							try
							{ 
								if (contact_lookup1 != null) 
								{
									if (contact_lookup1.getCount() > 0) {
										contact_lookup1.moveToNext();
										sContactId = String.valueOf(contact_lookup1.getLong(contact_lookup1.getColumnIndex(ContactsContract.PhoneLookup._ID)));
									}
								}
							}
							finally
							{
								if (contact_lookup1 != null) 
								{
									contact_lookup1.close();
								}
							}					
						}
					}
					// A null id is cached as well. containsKey then tells "looked up, no contact"
					// apart from "never looked up", so an unknown number queries the provider only
					// once.
					contact_id_cache.put(sNumber, sContactId);
				}
			}
		}		
				
		return setImagePictureByContactId(imageview, sContactId, defaultResourceId, picture_cache);	// shows the default image if sContactId is null
	}
	
	public static boolean testPhotoUri(final Cursor cursor) {

		boolean existPhoto = false;

		// Only the first row is checked. moveToNext advances the caller's cursor, so a second call
		// looks at the next row.
		if (null != cursor && cursor.moveToNext()) {
			byte[] photoBytes = cursor.getBlob(0);
			if (null != photoBytes) {
				existPhoto = true;
			}
		}
		return existPhoto;
	}

	public static boolean testPhotoUriAndCloseCursor(final Cursor cursor) {
		boolean isPhotoUri = testPhotoUri(cursor);
		if(cursor!=null)
			cursor.close();
		return isPhotoUri;
	}

	public static boolean testPhotoUri(ContentResolver resolver, Uri photoUriToTest, String photoCol) {
		Cursor cursor = resolver.query(
				photoUriToTest, 
				new String[] { photoCol },
				null,
				null,
				null);
		return testPhotoUriAndCloseCursor(cursor);
	}
	
	 public static Uri getPhotoUri(ContentResolver resolver, String contactIdStr){
		 // Long.parseLong throws NumberFormatException if contactIdStr is not a decimal number.
		 return retrievePhotoUriAndSetDisplayName(resolver,Long.parseLong(contactIdStr));
	 }
	 
	 /**
	  * Returns null when the photo query yields no row or a null blob, so callers fall back to the
	  * default image.
	  */
	 private static Uri retrievePhotoUriAndSetDisplayName(ContentResolver resolver, long personId){
			// The photo URI is the contact URI with the photo directory appended. Whether a photo
			// exists is checked by querying it below.
			Uri photoUri = Uri.withAppendedPath(
					ContentUris.withAppendedId(Contacts_CONTENT_URI, personId),
					Contacts.People.Photo.CONTENT_DIRECTORY); 
			if (photoUri == null)
				return null;

			if(!testPhotoUri(resolver, photoUri, ContactsContract.CommonDataKinds.Photo.PHOTO)){
				return null;
			}
			return photoUri;
		}

	private List<String> extractPhones(String contactId) {
		List<String> res = new ArrayList<String>();

		Uri phones = ContactsContract_CommonDataKinds_Phone_CONTENT_URI;
		String[] projection = {ContactsContract.CommonDataKinds.Phone.DATA1};
		String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?";
		String[] selectionArgs = {contactId};
		Cursor cursor = getContentResolver().query(phones, projection, selection, selectionArgs, null);

		// Each DATA1 value is one phone number as stored in the contact.
		int nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
		while (cursor.moveToNext()) {
			res.add(cursor.getString(nbId));
		}
		cursor.close();
		return res;
	}

	private List<String> extractSipNumbers(String contactId) {

		List<String> res = new ArrayList<String>();

		Uri data = ContactsContract_Data_CONTENT_URI;

		// The MIME type is put into the SQL as a quoted literal, and only the contact id is bound.
		// The protocol match ignores case, so "SIP" and "Sip" rows are included.
		String selection = String.format("%s =  ? AND %s = '%s' AND lower(%s) = 'sip'", 
				ContactsContract.Data.CONTACT_ID, 
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
		String[] projection = {ContactsContract.CommonDataKinds.Im.DATA1};

		Cursor cursor = getContentResolver().query(data, projection, selection, new String[] {contactId}, null);
		int nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1);
		while (cursor.moveToNext()) {
			res.add("sip:" + cursor.getString(nbId));
		}
		cursor.close();

		// Android >= 2.3
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {

			selection = String.format("%s = ? AND %s = '%s'", 
					ContactsContract.Data.CONTACT_ID, 
					ContactsContract.Data.MIMETYPE,
					"vnd.android.cursor.item/sip_address");
			projection = new String[] {ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS};
			cursor = getContentResolver().query(data, projection, selection, new String[] {contactId}, null);
			nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
			while (cursor.moveToNext()) {
				res.add("sip:" + cursor.getString(nbId));
			}
			cursor.close();
		}
		return res;
	}

	protected void choosePhoneNumberAndDial(CharSequence name, String contact_id)
	{
		List<String> numbers = extractPhones(contact_id);
		numbers.addAll(extractSipNumbers(contact_id));
		// Phone numbers come first and then SIP addresses. The list order seen in the picker
		// follows that.
		switch(numbers.size()){
		case 0:
			// no numbers for contact -> toast
			this.show_toast(PhoneAndroidService.instance().localized_texts.get(24));
			break;
		case 1:
			//one number for contact -> dial
			returnSelectedValues(numbers.get(0), name.toString(), getPhotoUri(getContentResolver(), contact_id));
			break;
		default:
			//several numbers for contact -> list
			app_hide_soft_input_from_view(5, findViewById(R.id.edit_dir_search));
			dircontact_name = name;
			dircontact_id = contact_id;
			Button back = (Button)findViewById(R.id.button_dircontact_back);
			back.setOnClickListener(dircontact_back_click_listener);
			back.setText(name.toString());
			dircontact_number_adapter = new DirNumberArrayAdapter(this, numbers, dircontact_number_click_listener);
			ListView list = (ListView)findViewById(R.id.list_dircontact_numbers);
			list.setAdapter(dircontact_number_adapter);
			findViewById(R.id.input_dir_search).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_contacts).setVisibility(View.INVISIBLE);
			findViewById(R.id.headline_dircontact).setVisibility(View.VISIBLE);
			findViewById(R.id.list_dircontact_numbers).setVisibility(View.VISIBLE);
			break;
		}
	}

	

	public Cursor runQuery(CharSequence constraint) {
		
		Uri contacts = ContactsContract_Contacts_CONTENT_URI;
		String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
		// Only contacts in visible groups that have at least one phone number are listed.
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
		String[] selectionArgs = null;
		// The constraint only decides whether to filter; the pattern text is read from the search
		// field. The two patterns match a name that starts with the text or has a word starting
		// with it. For example, "an" matches "Anna Lee" and "Mary Ann".
		if (!TextUtils.isEmpty(constraint)) {
			// filter returned entries
			String search = ((EditText)findViewById(R.id.edit_dir_search)).getText().toString();
			selection += " and (" + ContactsContract.Contacts.DISPLAY_NAME + " like ? or " + ContactsContract.Contacts.DISPLAY_NAME + " like ?)";
			selectionArgs = new String[] { search + "%", "% " + search + "%" };
		}
		// Sorting uses the locale's collation, so names follow the user's alphabetic order rather
		// than raw byte order.
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		Cursor cursor = getContentResolver().query(contacts, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}
	
	public void on_new_contact()
	{
		Intent intent = new Intent(
				"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
				Uri.parse("tel:" + PhoneAndroidService.instance().new_contact_e164));
		// The name extra is added only when a name is known. FORCE_CREATE asks the contacts app to
		// create a new contact even if the number already matches one.
		if (PhoneAndroidService.instance().new_contact_name != null)
		{
			intent.putExtra(android.provider.Contacts.Intents.Insert.NAME, PhoneAndroidService.instance().new_contact_name);
		}
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", getString(R.string.app_name));
		startActivity(intent);
	}
	
	private void createContactPicker()
	{		
		// create header views
		String from[] = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID };
		int to[] = new int[] {R.id.row_dircontact_button, R.id.row_dircontact_photo, R.id.row_dircontact_name, R.id.row_dircontact_number, R.id.row_dircontact_hookoff};
		dir_contacts_header = getLayoutInflater().inflate(R.layout.rowdircontact, null);
		((Button)dir_contacts_header.findViewById(R.id.row_dircontact_button)).setOnClickListener(contact_header_click_listener);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setImageResource(R.drawable.ic_dircontact_hookoff);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setOnClickListener(contact_header_hookoff_click_listener);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setVisibility(!PhoneAndroidService.isReady() || PhoneAndroidService.instance().dirSearchText.length() == 0 ? View.GONE : View.VISIBLE);
		TextView header = ((TextView)dir_contacts_header.findViewById(R.id.row_dircontact_name));
		header.setHintTextColor(config_text_hint_color);
		if (PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().forms != null) {
				// The hint is shown only when forms exist.
				header.setHint(PhoneAndroidService.instance().localized_texts.get(33));
			}
			header.setText(PhoneAndroidService.instance().dirSearchText.toString());
		}
		
		// create contact picker
		dir_contacts_adapter = new SimpleCursorAdapter(this, R.layout.rowdircontact, runQuery(null), from, to);
		dir_contacts_adapter.setViewBinder(contact_view_binder);
		dir_contacts_adapter.setFilterQueryProvider(this);
		ListView list = (ListView)findViewById(R.id.list_dir_contacts);
		// addHeaderView must precede setAdapter on older platform versions. The header also takes
		// list position 0, so contact rows start at 1.
		list.addHeaderView(dir_contacts_header); 
		list.setAdapter(dir_contacts_adapter);
	}

	public void update_direntry(int dir_pos, FormsButton forms_button){
		// While dirDomainPage is 4 the entry list is left untouched.
		if (dirDomainPage != 4)
		{
			DirEntryData data = direntry_data_list.get(dir_pos);
			// The adapter is refreshed only when the symbol actually changes.
			if (forms_button.symbol != data.phone_number_type)
			{
				data.phone_number_type = forms_button.symbol;
				direntry_array_adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void add_direntry(){
		if (dirDomainPage != 4)
		{
			DirEntryData data = new DirEntryData();
			direntry_data_list.add(data);
			direntry_array_adapter.notifyDataSetChanged();
		}
	}
	
	public void remove_direntry(int dir_pos){
		if (dirDomainPage != 4)
		{
			direntry_data_list.remove(dir_pos);
			direntry_array_adapter.notifyDataSetChanged();
		}
	}
	
	public void show_direntry_details(String name){
		if (dirDomainPage == 4)
		{
			dirDestroyAdd = false;
		}
		else
		{
			app_hide_soft_input_from_view(5, findViewById(R.id.edit_dir_search));
			((TextView)findViewById(R.id.button_direntry_back)).setText(name);
			findViewById(R.id.input_dir_search).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_entries).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_contacts).setVisibility(View.INVISIBLE);
			findViewById(R.id.headline_direntry).setVisibility(View.VISIBLE);
			findViewById(R.id.view_direntry_details).setVisibility(View.VISIBLE);
		}
	}
	
	public void hide_direntry_details(){
		if (dirDomainPage == 4)
		{
			// dirDestroyAdd is set by do_dir_back when a forms screen is exited without a leaf. It
			// is consumed once here, so the button press and page switch happen a single time.
			if (dirDestroyAdd) 
			{
				dirDestroyAdd = false;
				// Action 2 presses control 4 of the page and any other action presses control 5,
				// the same mapping do_dir_back uses.
				if (dirDestroyAddAction == 2)
				{
					FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 4);
					if (forms_button != null)
						forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
				}
				else
				{
					FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 5);
					if (forms_button != null)
						forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
				}
				// A dirDomain of 4 switches to page 0; any other domain switches to its own page.
				switch_dir_domain_page(PhoneAndroidService.instance().dirDomain == 4 ? 0 : PhoneAndroidService.instance().dirDomain, false);
			}
		}
		else
		{
			findViewById(R.id.headline_direntry).setVisibility(View.INVISIBLE);
			findViewById(R.id.view_direntry_details).setVisibility(View.INVISIBLE);
			findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
				findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
			}
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && !PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
				update_dir_screen();
			}
			else {
				app_show_soft_input(5, findViewById(R.id.edit_dir_search));
			}
		}
	}
	
	/**
	 * Returns false only when there is nothing to step back from: no number list, no forms screen,
	 * a page other than 4 and a hidden keypad.
	 */
	public boolean do_dir_back(int action, boolean leaf)
	{
		if (findViewById(R.id.headline_dircontact).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.headline_dircontact).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dircontact_numbers).setVisibility(View.INVISIBLE);
			findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
			findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
				findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
			}
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && !PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
				update_dir_screen();
			}
			else {
				app_show_soft_input(5, findViewById(R.id.edit_dir_search));
			}
		}
		else
		{
			FormsScreen forms_screen;
			if ((forms_screen = get_forms_screen(5, 1)) != null)
			{
				if (leaf)
				{
					forms_screen.event_screen_exit_leaf(action);					
				}
				else
				{					
					// The page switch for this path is deferred until hide_direntry_details sees
					// dirDestroyAdd.
					dirDestroyAdd = true;
					dirDestroyAddAction = action;
					forms_screen.event_screen_exit(action);
				}
			}
			else if (dirDomainPage == 4)
			{
				FormsPage forms_page = get_forms_page(5, 0, 4);
				// A plain back (action 0) on a modified page does not leave it. The last control
				// gets focus and a toast is shown instead.
				if (action == 0 && forms_page.is_modified())
				{
					// The last control of the page receives focus.
					activate_control(forms_page.controls.get(forms_page.controls.size() - 1));
					show_toast(PhoneAndroidService.instance().localized_texts.get(21));
				}	
				else
				{
					if (action == 2)
					{
						FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 4);
						if (forms_button != null)
							forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
					}
					else
					{
						FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 5);
						if (forms_button != null)
							forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
					}
					switch_dir_domain_page(PhoneAndroidService.instance().dirDomain == 4 ? 0 : PhoneAndroidService.instance().dirDomain, false);
					return(true);				
				}
			}
			else if (findViewById(R.id.keypad_dir_digits).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.keypad_dir_digits).setVisibility(View.GONE);
			}
			else
			{
				return(false);
			}
		}
		return(true);
	}
	
	public void show_config_details(String name){
		((TextView)findViewById(R.id.button_config_back)).setText(name);
		findViewById(R.id.view_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.headline_config).setVisibility(View.VISIBLE);
		findViewById(R.id.view_config_details).setVisibility(View.VISIBLE);
	}
	
	public void hide_config_details(){
		findViewById(R.id.headline_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.view_config_details).setVisibility(View.INVISIBLE);
		findViewById(R.id.view_config).setVisibility(View.VISIBLE);
	}

}
