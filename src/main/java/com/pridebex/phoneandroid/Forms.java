/*
 * Root of the forms object tree. It holds the phone status fields, up to seven apps indexed by app
 * type, the popup list, and a table mapping object ids to objects. Calls create, show, activate
 * and destroy apps and popups by id. Each change is laid out and, when PhoneAndroidActivity
 * exists, mirrored to it. xml_dump serializes the phone state, the newest popup or toast, and all
 * apps into an XML string, which it hands to the service with the requester's id.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class Forms extends FormsObject
{

    public String            banner;
    public int               banner_style;
    public int               upload_progress_percent;
    public String            afe_mode;
    public boolean           am_pm;
    public int               lamp_mode;
    public String            name;
    public String            e164;
    public int               reg_state;
    public int               headset; //  0=absent, 1=enabled, 2=disabled
    public boolean           clir;
    public boolean           mute;
    public boolean           locked;
    public boolean           dnd;
    public boolean           mic_off;
    public boolean           div;
    public boolean           div_cond;
    public boolean           reg_down;
    public boolean           reg_standby;
    
    public int               missed_msgs;
    public int               missed_calls;
    public int               active_calls;
    public int               queued_calls;
    public int               voice_msgs;

    public FormsApp[]        apps;
    public List<FormsPopup>  popups;
    
    public int               active_app;
    
    public FormsObject[]	obj_table;
    
    /**
     * Copies the first min(old, new) elements into a fresh array of the same element type. For
     * example, shrinking five elements to three keeps elements 0 to 2.
     */
    private static Object resizeArray(Object oldArray, int newSize) 
    {
    	int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = java.lang.reflect.Array.newInstance(elementType,newSize);
        int preserveLength = Math.min(oldSize,newSize);
        if (preserveLength > 0)
            System.arraycopy(oldArray,0,newArray,0,preserveLength);
        return newArray; 
     }


    private void resize_obj_table()
    {
    	// Doubles the capacity, for example from 128 to 256. Existing entries keep their index and
    	// new slots start as null.
    	FormsObject[] resized_obj_table = new FormsObject[obj_table.length * 2];
    	
    	for (int i = 0; i < obj_table.length; i++)
    	{
    		resized_obj_table[i] = obj_table[i];
    	}
    	
    	obj_table = resized_obj_table;
    }
    
    
    public void set_id_obj(int obj_id, FormsObject obj)
    {
    	// Keeps doubling until obj_id fits. For example, id 300 in a 128-slot table grows it to
    	// 256 and then to 512.
    	while (obj_table.length <= obj_id)
    	{
    		resize_obj_table();
    	}
 
    	obj_table[obj_id] = obj;
    }

    
    public FormsObject get_id_obj(int obj_id)
    {
    	// The table never grows here. An unregistered id yields null, and an id past the table
    	// length throws ArrayIndexOutOfBoundsException.
    	return obj_table[obj_id];
    }
    
    
    public Forms(int new_id)
    {
		super(new_id);
		
		// The root points its own forms reference at itself and registers itself under its own id
		// in the initial 128-slot table.
		forms = this;
		
		obj_table = new FormsObject[128];
		set_id_obj(new_id, this);
		
		// Seven app slots are indexed by app type. layout and xml_dump walk slots 0 to 6 and skip
		// nulls.
		apps = new FormsApp[7];
		popups = new ArrayList<FormsPopup>();
    }
    
    
    public void set_phone_properties(
    		String           banner,
    		int              banner_style,
    		int              upload_progress_percent,
    		String           name,
    		String           e164,
    		int              reg_state,
    		String           afe_mode,
    		int              headset,
    		boolean          clir,
    		boolean          mute,
    		boolean          locked,
    		boolean          dnd,
    		boolean          mic_off,
    		boolean          div,
    		boolean          div_cond,
    		boolean          reg_down,
    		boolean          reg_standby,
    		int              missed_msgs,
    		int              missed_calls,
    		int              active_calls,
    		int              queued_calls,
    		int              voice_msgs)
    {
        this.banner = banner;
        this.banner_style = banner_style;
        this.upload_progress_percent = upload_progress_percent;
        this.name = name;
        this.e164 = e164;
        this.reg_state = reg_state;
        this.afe_mode = afe_mode;
        this.headset = headset;
        this.clir = clir;
        this.mute = mute;
        this.locked = locked;
        this.dnd = dnd;
        this.mic_off = mic_off;
        this.div = div;
        this.div_cond = div_cond;
        this.reg_down = reg_down;
        this.reg_standby = reg_standby;
        this.missed_msgs = missed_msgs; 
        this.missed_calls = missed_calls;
        this.active_calls = active_calls;
        this.queued_calls = queued_calls;
        this.voice_msgs = voice_msgs;
        
    	// The fields are stored first, so the activity reads the new values when it is refreshed.
    	if (PhoneAndroidActivity.instance() != null)
    	{
    		PhoneAndroidActivity.instance().update_phone_properties(this);
    	}
    }

    
    public void set_clock_format(boolean am_pm)
    {
    	this.am_pm = am_pm;
    }
    
    
    public void set_lamp(int mode)
    {
    	lamp_mode = mode;
    }
    
    
    /**
     * Builds the XML for a status request and delivers it through forms_event_cmd_result under
     * src_id instead of returning it.
     */
    public void xml_dump(int src_id)
    {
    	// tmp is a scratch buffer reused by every integer attribute and passed on to each app's
    	// dump.
    	StringBuilder tmp = new StringBuilder(8192);
    	StringBuilder str = new StringBuilder(8192);

        XmlIo          xml_io = new XmlIo();
    	
    	int b = xml_io.add_tag(XmlIo.XML_ROOT_TAG, "forms");
    	int p = xml_io.add_tag(b, "phone");
    	xml_io.add_attrib(p, "user", name);
    			
        xml_io.add_attrib(p, "mode", afe_mode);
        
        if (dnd) 
        {
        	xml_io.add_attrib(p, "dnd", "true");
        }
        
        if (locked) 
        {
        	xml_io.add_attrib(p, "locked", "true");
        }
        
        if (headset != 0) 
        {
        	// Headset 1 is written as "enabled" and 2 as "disabled". The value 0, meaning absent,
        	// adds no attribute.
        	xml_io.add_attrib(p, "headset", headset == 1 ? "enabled" : "disabled");
        }
        
        if (missed_msgs != 0) 
        {
    	    xml_io.add_attrib_int(p, "missed-msgs", missed_msgs, tmp);
        }

        if (missed_calls != 0) 
        {
    	    xml_io.add_attrib_int(p, "missed-calls", missed_calls, tmp);
        }

        if (active_calls != 0) 
        {
    	    xml_io.add_attrib_int(p, "active-calls", active_calls, tmp);
        }

        if (queued_calls != 0) 
        {
    	    xml_io.add_attrib_int(p, "queued-calls", queued_calls, tmp);
        }
        
        if (voice_msgs != 0) 
        {
    	    xml_io.add_attrib_int(p, "voice-msgs", voice_msgs, tmp);
        }

        if (div || div_cond)
        {
        	// One div element covers both diversion flags. It is marked conditional only when
        	// div_cond is set.
        	int d = xml_io.add_tag(p, "div");
        
        	if (div_cond) 
            {
        		xml_io.add_attrib(d, "conditional", "true");
            }
        }
        
        if (banner != null && banner.length() != 0)
        {
        	xml_io.add_attrib(p, "banner", banner);
        }

        //
        // replace popup window by toast for Android
        //
    	if (popups.size() != 0)
    	{
        	p = xml_io.add_tag(b, "popup");
        	xml_io.add_content(p, popups.get(popups.size() - 1).text);
        	xml_io.add_attrib_int(p, "ttl", 3, tmp); // [s]
    	}
    	else 
    	{
    		if (PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().toast_text != null)
    		{
            	p = xml_io.add_tag(b, "popup");
            	xml_io.add_content(p, PhoneAndroidActivity.instance().toast_text);
            	xml_io.add_attrib_int(p, "ttl", 3, tmp); // [s]
    		}
    	}
    	
    	for (int i = 0; i < 7; i++)
    	{
            if (apps[i] != null)  
            {
            	apps[i].xml_dump(xml_io, b, tmp);
            }
     	}    	
    	
        // The XML declaration is written first, then the tree is encoded from the root tag 0.
        str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
  
        xml_io.encode_to_string(0,  str);
     
        PhoneAndroidService.instance().forms_event_cmd_result(src_id, str.toString());
    }
        
    
    public void layout()
    {
    	int i;
    	
        // All apps are laid out, then all popups, before the activity is refreshed and switched to
        // active_app.
        for (i = 0; i < 7; i++)
        {
            if (apps[i] != null)  
            {
            	apps[i].layout();
            }
        }
        
        for (i = 0; i < popups.size(); i++)
        {
        	popups.get(i).layout();
        }
        
    	if (PhoneAndroidActivity.instance() != null)
    	{
    		PhoneAndroidActivity.instance().update_phone_properties(this);
    		PhoneAndroidActivity.instance().switch_app(active_app, true, false);
    	}
    }

    
    public void create_app(int new_id, int app_type, int position)
    {
    	FormsApp app = new FormsApp(new_id, this, app_type, position);
    	// A second create for the same app type replaces the earlier app in that slot.
    	apps[app_type] = app;
    	app.layout();
    }
    
    
    public void activate_app(int app_obj_id)
    {
    	if (PhoneAndroidActivity.instance() != null)
    	{
    		FormsApp app = (FormsApp)get_id_obj(app_obj_id);
 

    		// active_app becomes the slot index holding the app; for example, an app in slot 2
    		// sets it to 2. It changes only while the activity exists.
    		for (active_app = 0; apps[active_app] != app; active_app++);
    		PhoneAndroidActivity.instance().switch_app(active_app, true, false); 		
    	}
    }


    public void show_app(int app_obj_id)
    {
    	if (PhoneAndroidActivity.instance() != null)
    	{
    		FormsApp app = (FormsApp)get_id_obj(app_obj_id);
 

    		int i;
    		// Finds the app's slot index the same way as activate_app, but leaves active_app
    		// unchanged.
    		for (i = 0; apps[i] != app; i++);
    		PhoneAndroidActivity.instance().show_app(i); 		
    	}
    }


    public void destroy_app(int destroy_id)
    {
    	FormsApp app = (FormsApp)get_id_obj(destroy_id);
    	    	
    	// After the app tears itself down, event 11 reports this root's id and the destroyed id,
    	// and the activity drops the app from its queue.
    	app.app_destroy();
    	
    	Object[] args = {obj_id, destroy_id};
		PhoneAndroidService.instance().enqueueEvent(11, args);

    	if (PhoneAndroidActivity.instance() != null)
    	{
    		PhoneAndroidActivity.instance().forms_queue_delete(app);
    	}
		
    }

    
    public void destroy_popup(int destroy_id)
    {
    	FormsPopup popup = (FormsPopup)get_id_obj(destroy_id);
    	    	
    	popup.popup_destroy();
    	
    	Object[] args = {obj_id, destroy_id};
		// Same sequence as destroy_app, but with event 12 for popups.
		PhoneAndroidService.instance().enqueueEvent(12, args);

    	if (PhoneAndroidActivity.instance() != null)
    	{
    		PhoneAndroidActivity.instance().forms_queue_delete(popup);
    	}    	 	
    }
    

    public void create_popup(int new_id, String text)
    {
    	// The popup is appended, so it becomes the one xml_dump reports.
    	FormsPopup popup = new FormsPopup(new_id, this);
    	popups.add(popup);
    	popup.text = text;
    	popup.layout();
    }
    
    
    public void show_toast(String text)
    {
    	// Without an activity the toast text is dropped.
    	if (PhoneAndroidActivity.instance() != null)
    	{
    		PhoneAndroidActivity.instance().show_toast(text);
    	}
    }
    
}
