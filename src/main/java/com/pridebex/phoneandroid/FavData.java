/*
 * Holds a favorite's button, background resource and icon.
 */
package com.pridebex.phoneandroid;

import android.widget.Button;

public class FavData
{
    public Button     button;
    public int        background_resource;
    public int        icon;
}
