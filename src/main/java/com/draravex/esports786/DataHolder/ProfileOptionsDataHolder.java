package com.draravex.esports786.DataHolder;

import android.graphics.drawable.Drawable;

/**
 * One row of the profile menu: an icon and a title.
 */
public class ProfileOptionsDataHolder {
    /**
     * Built in code rather than read from Firebase, so there is no empty constructor.
     */
    Drawable listIcon;
    String listTitle;

    public ProfileOptionsDataHolder(Drawable listIcon, String listTitle) {
        this.listIcon = listIcon;
        this.listTitle = listTitle;
    }

    public Drawable getListIcon() {
        return listIcon;
    }

    public String getListTitle() {
        return listTitle;
    }
}
