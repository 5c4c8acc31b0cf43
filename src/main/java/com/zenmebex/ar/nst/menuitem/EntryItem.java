package com.zenmebex.ar.nst.menuitem;

/**
 * A row with an icon and a title; only a clickable row can be tapped. The layout has no place for
 * the subtitle, so it is not kept.
 */
public class EntryItem implements Item {
	/**
	 * A drawable resource id, passed to setImageResource.
	 */
	final int icon;
	final String title;
	final boolean clickable;

	public EntryItem(int icon, String title, String subtitle, boolean clickable) {
		this.icon = icon;
		this.title = title;
		this.clickable = clickable;
	}
}
