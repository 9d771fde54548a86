/*
 * Groups one favorites page's heading button, list layout and entries.
 */
package com.pridebex.phoneandroid;

import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class FavPage 
{
    Button heading;
    LinearLayout list;
    
    List<FavData>  data;

}
