/*
 * Holds a function key's button, background resource and icon.
 */
package com.pridebex.phoneandroid;

import android.widget.Button;

public class FKeyData
{
    public Button     button;
    public int        background_resource;
    public int        icon;
}
