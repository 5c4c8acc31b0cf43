package com.zenmebex.ar.nst.menuitem;

/**
 * A header row showing only its title.
 */
public class SectionItem implements Item {
	final String title;

	/**
	 * Shown in list_item_section_text; it cannot be tapped.
	 */
	public SectionItem(String title) {
		this.title = title;
	}
}
