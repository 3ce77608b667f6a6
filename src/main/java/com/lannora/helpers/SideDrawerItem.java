/*
 * A side-menu entry: a title, also used to look up drawable names, and an icon resource id.
 */
package com.lannora.helpers;

public class SideDrawerItem {
    public String mTitle;
    public int mIconRes;

    public SideDrawerItem(String title, int iconRes) {
        mTitle = title;
        mIconRes = iconRes;
    }
}
