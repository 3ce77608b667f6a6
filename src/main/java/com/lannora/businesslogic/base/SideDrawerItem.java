package com.lannora.businesslogic.base;

/**
 * Single item for the sidebar menu.
 * 
 */
public class SideDrawerItem {
	/**
	 * Text shown for this entry in the side menu.
	 */
	public String mTitle;

	/**
	 * Resource id of the entry's icon.
	 */
	public int mIconRes;

	public SideDrawerItem(String title, int iconRes) {
		mTitle = title;
		mIconRes = iconRes;

	}

}
