/*
 * Holds one directory domain's hint text, label, icon and views.
 */
package com.pridebex.phoneandroid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DirDomainData
{
    public String     hint;
    public TextView   label;
    public ImageView  icon;
    public View       icon_view;
    public View       view;
}
