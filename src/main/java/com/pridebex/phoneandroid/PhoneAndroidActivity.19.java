package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity 
extends Activity
implements
FilterQueryProvider{
	
	/**
	 * Forwards dial field edits to the service as key presses, but only while the service is
	 * ready.
	 */
	private class PhoneDialTextWatcher 
	implements TextWatcher {
		
		public View view;
		
		public PhoneDialTextWatcher(EditText editText){
			view = (EditText) editText;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			
			if(PhoneAndroidService.isReady()) {
				
				// The whole field text is sent on every change, not only the new characters.
				// Typing "1" then "2" sends '1', and then '1','2' again.
				String str = ((EditText) view).getText().toString();
				
				for (int i = 0; i < str.length(); i++) {
					PhoneAndroidService.instance().forms_event_keypress(str.charAt(i));
				}
			}
		}
	}
	
	/**
	 * Reports edits of a forms input field through the forms queue. The FormsInput is taken from
	 * the watcher stored as the view's tag.
	 */
	private class ViewTextWatcher
	implements TextWatcher {
		
		public boolean added;
		
		public FormsInput forms_input;
		
		public EditText view;
		
		public ViewTextWatcher(EditText editText) {
			view = editText;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (PhoneAndroidService.isReady()) {
				// the forms input is taken from the watcher attached to the view
				ViewTextWatcher watcher = (ViewTextWatcher) view.getTag();
				forms_queue_dispatch(new FormsQueueElement(watcher.forms_input, view) {
					@Override
					public void run() {
						FormsInput forms_input = (FormsInput) forms_object;
						// The text is read from the view when the queued element runs, not when it
						// was queued. Several quick edits may therefore each report the latest
						// text.
						forms_input.event_input_changed(((EditText) view).getText().toString());
					}
				});
			}
		}
	}
	
	
	private Map<String, Bitmap> picture_by_contact_id_cache;
	private Map<String, String> contact_id_by_number_cache;
	
	
	private static int[] forms_symbol_icons;
	
	private static int[] forms_symbol_icons_modified;
	
	private static int[] dir_domain_icons;
	
	
	private RingtoneManager ringtone_manager;

	/**
	 * This listener does nothing. Rows use it to disable taps while still replacing any listener
	 * left on a recycled view.
	 */
	private View.OnClickListener disabled_on_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
    };
    
    
    // ringtone list adapters
    private List<RingtoneCursorAdapter> ringtone_adapter_table;
    /**
     * The index of the ringtone being test-played, or -1 when none is playing.
     */
    private int playing_ringtone;
		
	
	public class RingtoneCursorAdapter extends CursorAdapter {
		
        public int selection;
        
        public String prompt;
        
        public Button parent_view;
        
        public FormsInput forms_input;
        
        public AlertDialog dialog;
        
        public RingtoneCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	
        	// The row is tagged with its adapter so the click listeners can reach selection,
        	// forms_input and dialog.
        	view.findViewById(R.id.row_ringtone).setTag(this);
        	
        	Button button = (Button)view.findViewById(R.id.row_ringtone_button);
        	
        	button.setText(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        	
        	// selection is a cursor position. The matching row gets the checked background.
        	button.setBackgroundResource(cursor.getPosition() == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
        	
        	button.setOnClickListener(ringtone_click_listener);
        	
        	// The cursor position is stored as the tag. The click listeners use it to know which
        	// ringtone row was tapped.
        	button.setTag(cursor.getPosition());
        	
        	ImageButton imagebutton = (ImageButton) view.findViewById(R.id.row_ringtone_test);
        	
        	imagebutton.setOnClickListener(ringtone_test_click_listener);
        	
        	imagebutton.setTag(cursor.getPosition());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowringtone, parent, false);
            return view;
        }
    }
	
	
	/**
	 * Holds the application, screen, page and control positions of a configuration view, along
	 * with its parent and list position.
	 */
	public class config_view_info{
		
		public int app_id;
		
		public int screen_pos;
		
		public int page_pos;
		
		public int ctrl_pos;
		
		public ViewGroup parent;
		
		public int position;
		
		public config_view_info(int appl_id, int scr_pos, int page_pos, int ctrl_pos, ViewGroup parent, int pos){
			
			this.app_id = appl_id;
			
			this.screen_pos = scr_pos;
			
			this.page_pos = page_pos;
			
			this.ctrl_pos = ctrl_pos;
			
			this.parent = parent;
			
			this.position = pos;
			
		}
	}
		
	
	public class ConfigSwitchArrayAdapter extends ArrayAdapter<String> {
		
        public int selection;
        
        public String prompt;
        
        public Button parent_view;
        
        public FormsSwitch forms_switch;
        
        public AlertDialog dialog;
        
        public ConfigSwitchArrayAdapter(Context context, List<String> switch_objects) {
            super(context, R.layout.rowconfigswitch, switch_objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowconfigswitch, parent, false);
            if (getItem(position) != null) {
	            TextView text = (TextView) view.findViewById(R.id.row_config_switch_text);
	            text.setText(getItem(position));
            }
            // A null symbols array means the switch rows show no icons.
            if (forms_switch.symbols != null) {
	            ImageView icon = (ImageView) view.findViewById(R.id.row_config_switch_icon);
	            // When symbols is set, it needs an entry for every item position. Each entry is
	            // used as an index into forms_symbol_icons.
	            icon.setImageResource(forms_symbol_icons[forms_switch.symbols[position]]);
	            icon.setVisibility(View.VISIBLE);
            }
            view.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
            return view;
        }
    }
	
	public class ConfigSwitchIconArrayAdapter extends ArrayAdapter<String> {
		
        public int selection;
        
        public String prompt;
        
        public Button parent_view;
        
        public FormsSwitch forms_switch;
        
        public AlertDialog dialog;
        
        public ConfigSwitchIconArrayAdapter(Context context, List<String> switch_objects) {
            super(context, R.layout.rowconfigswitchicon, switch_objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowconfigswitchicon, parent, false);
            if (getItem(position) != null) {
            	Integer icon_id = forms_pictogram_map.get(getItem(position));
            	if (icon_id != null) {
	            	// The root of rowconfigswitchicon is cast to ImageView, so that layout must
	            	// have an ImageView as its root.
	            	ImageView icon = (ImageView) view;
	            	icon.setImageResource(icon_id);
            	}
            }
            view.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
            return view;
        }
    }
	
	public class PresenceArrayAdapter extends ArrayAdapter<Integer> {
        
        public FormsPresence forms_presence;
        
        public String prompt;
        
        public ImageButton parent_view;

        public AlertDialog dialog;
        
        public PresenceArrayAdapter(Context context, FormsPresence forms_object) {
            // The items are the mask values. Each one is an index into texts and symbols, and the
            // row is shown checked when it equals index.
            super(context, R.layout.rowpresence, forms_object.mask);
            forms_presence = forms_object;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowpresencedropdown, parent, false);
            TextView text = (TextView) view.findViewById(R.id.row_presence_text);
            text.setText(forms_presence.texts.get(getItem(position).intValue()));
            ImageView icon = (ImageView) view.findViewById(R.id.row_presence_icon);
            icon.setImageResource(forms_symbol_icons[forms_presence.symbols.get(getItem(position))]);
            view.setBackgroundResource(getItem(position).intValue() == forms_presence.index ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
            return view;
        }
    }
	

	/**
	 * Caches the child views of a directory row so they are not looked up on every bind.
	 */
	static class DirEntryViewHolder {
		protected LinearLayout direntry;
		protected Button button;
		protected TextView name;
		protected TextView number;
		protected ImageButton hookoff;
	}
	
	
	/**
	 * list of direntry records
	 */
	public List<DirEntryData> direntry_data_list;
	
	
	public class DirEntryArrayAdapter extends ArrayAdapter<DirEntryData> {
		
        public DirEntryArrayAdapter(Activity context) {
            super(context, R.layout.rowdirentry, direntry_data_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A new row is inflated only when there is no view to recycle.
            if (convertView == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.rowdirentry, parent, false);
                DirEntryViewHolder new_holder = new DirEntryViewHolder();
                new_holder.direntry = (LinearLayout) view.findViewById(R.id.row_direntry);
                new_holder.button = (Button) view.findViewById(R.id.row_direntry_button);
                new_holder.name = (TextView) view.findViewById(R.id.row_direntry_name);
                new_holder.number = (TextView) view.findViewById(R.id.row_direntry_number);
                new_holder.hookoff = (ImageButton) view.findViewById(R.id.row_direntry_hookoff);
                new_holder.hookoff.setOnClickListener(direntry_hookoff_click_listener);
                view.setTag(new_holder);
                // The tags carry the row's data to the click listeners. They are set again in the
                // recycled branch, so a reused row never points at a previous entry.
                new_holder.button.setTag(direntry_data_list.get(position));
                new_holder.hookoff.setTag(direntry_data_list.get(position));
            }
            else {
                view = convertView;
                ((DirEntryViewHolder) view.getTag()).button.setTag(direntry_data_list.get(position));
                ((DirEntryViewHolder) view.getTag()).hookoff.setTag(direntry_data_list.get(position));
            }
            DirEntryViewHolder holder = (DirEntryViewHolder) view.getTag();
            // entry 0 of the directory page is the search input, entries start at 1
            FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, position + 1);
            if (forms_button != null) {
                holder.name.setText(forms_button.title);
                holder.name.setHintTextColor(config_text_hint_color);
                // The hint goes only on the first row, and only while it is selectable and the
                // service is ready. Otherwise null is set, which clears a hint left on a recycled
                // row.
                holder.name.setHint(forms_button.options != 2 && position == 0 && PhoneAndroidService.isReady() ? PhoneAndroidService.instance().localized_texts.get(33) : null);
                holder.number.setText(forms_button.subtitle);
                holder.hookoff.setImageResource(R.drawable.ic_direntry_hookoff);
                // Options value 2 marks a row that cannot be tapped. The no-op listener replaces
                // the details listener explicitly, because a recycled row may still carry the
                // details listener from an earlier entry.
                if (forms_button.options == 2) {
                    holder.direntry.setBackgroundResource(android.R.color.transparent);
                    holder.button.setOnClickListener(disabled_on_click_listener);
                    holder.button.setBackgroundResource(android.R.color.transparent);
                }
                else {
                    holder.direntry.setBackgroundResource(R.drawable.direntry_bg);
                    holder.button.setOnClickListener(direntry_details_click_listener);
                    holder.button.setBackgroundResource(R.drawable.bar_button_bg_selector);
                }
                // The call button is hidden for non-selectable rows and for rows with an empty
                // title. title must not be null here.
                holder.hookoff.setVisibility(forms_button.options != 2 && forms_button.title.length() != 0 ? View.VISIBLE : View.GONE);
            }
            return view;
        }
    }
	

	/**
	 * Sends directory search text either to the contacts filter or to the forms search input,
	 * depending on the selected domain.
	 */
	private class DirSearchTextWatcher
	implements TextWatcher {
	
	
		FormsInput forms_input;
		
		boolean added;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (PhoneAndroidService.isReady()) {
				// This stores the live Editable, not a String, so later edits to the field are
				// visible through it.
				PhoneAndroidService.instance().dirSearchText = s;
				((TextView) dir_contacts_header.findViewById(R.id.row_dircontact_name)).setText(s.toString());
				((ImageButton) dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setVisibility(s.length() != 0 ? View.VISIBLE : View.GONE);
				DirDomainArrayAdapter selector = (DirDomainArrayAdapter) findViewById(R.id.spinner_dir_domain).getTag();
				// Domain index 4 is served by the device contacts cursor adapter. Every other
				// index sends the text to the search input, which is control 0 of the current
				// directory page.
				if (selector.selection == 4) {
					dir_contacts_adapter.runQueryOnBackgroundThread(s);
					dir_contacts_adapter.getFilter().filter(s.toString());
				}
				else {
					FormsInput forms_input = (FormsInput) get_forms_control(5, 0, dirDomainPage, 0);
					if (forms_input != null) {
						forms_queue_dispatch(new FormsQueueElement(forms_input, null) {
							@Override
							public void run() {
								FormsInput forms_input = (FormsInput) forms_object;
								// This reads the current text of edit_dir_search when the element
								// runs, not the Editable passed to this callback.
								forms_input.event_input_changed(((EditText) findViewById(R.id.edit_dir_search)).getText().toString());
							}
						});
					}
				}
			}
		}
	}
	
	
	public class DirNumberArrayAdapter extends ArrayAdapter<String> {
		View.OnClickListener on_click_listener;
        public DirNumberArrayAdapter(Activity context, List<String> numbers, View.OnClickListener listener) {
            super(context, R.layout.rowdirnumber, numbers);
			on_click_listener = listener;            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowdirnumber, parent, false);
			Button number_button = (Button) view.findViewById(R.id.button_dir_number);
            number_button.setText(getItem(position));
			number_button.setOnClickListener(on_click_listener);
            return view;
        }
    }

	
	public DirDomainData[] dir_domain_data;
	
	private int dirDomainPage;
	
	
	public class DirDomainArrayAdapter extends ArrayAdapter<DirDomainData> {
		
        public int selection;
        
        public String prompt;
        
        public ImageButton parent_view;

        public AlertDialog dialog;
        
        public DirDomainArrayAdapter(Context context) {
            super(context, R.layout.rowdirdomain, dir_domain_data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// One view is kept per domain inside its DirDomainData, and convertView is ignored.
        	// dir_domain_icons needs an entry for every domain index.
        	DirDomainData data = dir_domain_data[position];
            if (data.view == null) {
            
            	data.view = getLayoutInflater().inflate(R.layout.rowdirdomain, parent, false);
            	data.label = (TextView) data.view.findViewById(R.id.row_dir_domain_text);
            	data.icon = (ImageView) data.view.findViewById(R.id.row_dir_domain_icon);
            	data.icon.setImageResource(dir_domain_icons[position]);
            }
            data.view.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
        	// Positions 0 to 3 map to forms pages 0 to 3 of application 5. Their label is the page
        	// title, or localized texts 28 to 31 when the page has no title. For example, position
        	// 2 without a title gets text 30. Any later position gets text 11.
        	if (position < 4) {
        		FormsPage forms_page = get_forms_page(5, 0, position);
        		if (forms_page != null && forms_page.title != null) {
            	    update_dir_domain(position, forms_page.title, forms_page.title);
        		}
        		else if (PhoneAndroidService.isReady()) {
        			update_dir_domain(position,
        					position == 3 ? PhoneAndroidService.instance().localized_texts.get(31) : 
   		  			(position == 2 ? PhoneAndroidService.instance().localized_texts.get(30) :
   		  				(position == 1 ? PhoneAndroidService.instance().localized_texts.get(29) : PhoneAndroidService.instance().localized_texts.get(28))),
   		  			position == 3 ? PhoneAndroidService.instance().localized_texts.get(31) :
   		  			(position == 2 ? PhoneAndroidService.instance().localized_texts.get(30) :
   		  				(position == 1 ? PhoneAndroidService.instance().localized_texts.get(29) : PhoneAndroidService.instance().localized_texts.get(28))));
        		}
        	}
        	else {
        		if (PhoneAndroidService.isReady()) {
        			update_dir_domain(position, PhoneAndroidService.instance().localized_texts.get(11), PhoneAndroidService.instance().localized_texts.get(11));
        		}
        	}
            return data.view;
        }
    }
	
	public int config_text_hint_color;
	
		
	private int listFilter;
	public List<ListEntryData> listentry_data_list;
	
	static class ListEntryViewHolder {
		protected Button button;
		protected ImageView direction;
		protected TextView name;
		protected TextView timestamp;
		protected TextView number;
		protected ImageButton photo;
		protected ImageButton hookoff;
	}
	
	public class ListEntryArrayAdapter extends ArrayAdapter<ListEntryData> {
		
        public ListEntryArrayAdapter(Activity context) {
            super(context, R.layout.rowlistentry, listentry_data_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.rowlistentry, parent, false);
                ListEntryViewHolder new_holder = new ListEntryViewHolder();
                new_holder.button = (Button) view.findViewById(R.id.row_listentry_button);
                new_holder.direction = (ImageView) view.findViewById(R.id.row_listentry_direction);
                new_holder.name = (TextView) view.findViewById(R.id.row_listentry_name);
                new_holder.timestamp = (TextView) view.findViewById(R.id.row_listentry_timestamp);
                new_holder.number = (TextView) view.findViewById(R.id.row_listentry_number);
                new_holder.photo = (ImageButton) view.findViewById(R.id.row_listentry_photo);
                new_holder.hookoff = (ImageButton) view.findViewById(R.id.row_listentry_hookoff);
                new_holder.photo.setOnClickListener(listentry_direction_click_listener);
                new_holder.button.setOnClickListener(listentry_details_click_listener);
                new_holder.hookoff.setOnClickListener(listentry_hookoff_click_listener);
                view.setTag(new_holder);
                new_holder.photo.setTag(listentry_data_list.get(position));
                new_holder.button.setTag(listentry_data_list.get(position));
                new_holder.hookoff.setTag(listentry_data_list.get(position));
            }
            else {
                view = convertView;
                ((ListEntryViewHolder) view.getTag()).photo.setTag(listentry_data_list.get(position));
                ((ListEntryViewHolder) view.getTag()).button.setTag(listentry_data_list.get(position));
                ((ListEntryViewHolder) view.getTag()).hookoff.setTag(listentry_data_list.get(position));
            }
            ListEntryViewHolder holder = (ListEntryViewHolder) view.getTag();
            // The call log rows map directly to controls of page listFilter in application 3.
            // Unlike the directory, there is no offset here.
            FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, position);
            if (forms_button != null) {
                // A visited entry uses the normal icon set, any other the modified set. symbol
                // must index both arrays.
                holder.direction.setImageResource(forms_button.visited ? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol]);
                holder.name.setText(forms_button.title);
                holder.timestamp.setText(forms_button.timestamp);
                holder.number.setText(forms_button.subtitle);
                // The scale type is reset on every bind, because a recycled row may still be
                // FIT_XY from a row that had a picture.
                holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                // the photo button shows the direction symbol when no contact picture is found
                boolean photo_found = setImagePictureByNumber(holder.photo, forms_button.contact_number,
                        forms_button.visited ? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol],
                        picture_by_contact_id_cache, contact_id_by_number_cache);
                if (photo_found) {
                    holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                // The separate direction icon is shown only when a picture was found. Otherwise
                // the photo button already displays the direction symbol.
                holder.direction.setVisibility(photo_found ? View.VISIBLE : View.GONE);
                holder.hookoff.setImageResource(R.drawable.ic_listentry_hookoff);
            }
            return view;
        }
    }
	
		
	// directory contacts adapter
	private SimpleCursorAdapter dir_contacts_adapter;
	View dir_contacts_header;
	
	
	private Map<String, Integer> forms_pictogram_map;
	
	static PhoneAndroidActivity instance;
	

	@Override
	protected void onPause() {
		super.onPause();
		
		stopProximitySensorForActivity(this, true);
		
		if(PhoneAndroidService.isReady()) {
			// A key release is sent so no key stays held after the activity leaves the foreground.
			PhoneAndroidService.instance().forms_event_key_release(); 
		}
		
		// playing_ringtone set to -1 means that no test ringtone is playing.
		ringtone_manager.stopPreviousRingtone();
		playing_ringtone = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (PhoneAndroidService.isReady()) {
			if(PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
				// The proximity sensor is started only while off hook and not switched to a
				// headset. onPause and onDestroy stop it again.
				startProximitySensorForActivity(this);
			}
		}
					
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopProximitySensorForActivity(this, true);
		
		if(PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().forms_event_key_release();
		}
	
		ringtone_manager.stopPreviousRingtone();
		playing_ringtone = -1;
		// changeCursor(null) detaches each adapter from its cursor, and CursorAdapter closes the
		// previous cursor.
		for (int i = 0; i < ringtone_adapter_table.size(); i++)
			ringtone_adapter_table.get(i).changeCursor(null);
		dir_contacts_adapter.changeCursor(null);
		
		cancel_popup();
		
		// The static reference is cleared so it does not outlive this activity.
		instance = null;
	}
	

	/**
	 * A unit of work for the forms queue. Subclasses override run, and the base run does nothing.
	 */
	private class FormsQueueElement
	implements Runnable {
		
		FormsQueueElement(FormsObject forms_object, View view) {
			this.forms_object = forms_object;
			this.view = view;
		}
		
		FormsObject forms_object;
		View view;

		@Override
		public void run() {
			
		}
	}
	
	/**
	 * A queued element that also carries a key set, code and flag.
	 */
	private class FormsQueueElementKey
	extends FormsQueueElement {

		FormsQueueElementKey(FormsObject forms_object, View view, int set, int code, int flag) {
			super(forms_object, view);
			key_set = set;
			key_code = code;
			key_flag = flag;
		}

		int key_set;
		
		int key_code;
		
		int key_flag;
		
	}
}
