/*
 * Plain holder for the widgets and state of one call entry in the UI: lock-screen slide tabs,
 * calling and called texts, the action buttons, photo, duration, detail texts and the root view.
 * Package-private ints and the contact string keep the call's info icon, state and display
 * alongside the widgets.
 */
package com.pridebex.phoneandroid;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CallData
{
	public PageSlidingTab locked_accept_reject;
	public PageSlidingTab locked_forward_ignore;
	
	public TextView called;
	public TextView calling;
	public ImageButton accept;
	public ImageButton hangup;
	public ImageButton hold;
	public ImageButton retrieve;
	public ImageButton mute;
	public ImageButton transfer;
	public ImageButton forward;
	public ImageButton park;
	public ImageButton conference;
	public ImageButton recall;
	public ImageView photo;
	public TextView duration;
	
	public LinearLayout call_text;
	public LinearLayout call;
	public TableRow call_buttons;
	
	public TextView details_title;
	public LinearLayout details_tree;
	public TextView transfering;
	public TextView original_called;
	public TextView last_diverting;
	
	public ImageView state;
	
	public View view;
	
	int calling_info_icon;
	int call_state;
	int call_display;
	String userb_e164_contact;
}
