/*
 * Plain holder for the views of one message entry: its root view and layouts, title, reject and
 * hook-off buttons and sliding tab.
 */
package com.pridebex.phoneandroid;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class MessageData {
	public View view;
	public ImageButton reject, hookoff;				// message button
	public LinearLayout message, message_text, message_tree;
	public TextView message_title;
	public PageSlidingTab locked_hookoff_reject;
	public TableRow message_buttons;
}
