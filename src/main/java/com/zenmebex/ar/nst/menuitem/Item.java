package com.zenmebex.ar.nst.menuitem;

/**
 * A row of a slide menu: a SectionItem or an EntryItem.
 */
public interface Item {
}
