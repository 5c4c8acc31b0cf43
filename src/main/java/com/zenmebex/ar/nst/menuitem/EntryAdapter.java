/*
 * Draws a mixed menu list of header and entry rows. isEnabled lets only clickable entries respond
 * to taps, so headers and non-clickable entries act as dividers. getView picks the layout by the
 * row's type and inflates a new view every time, ignoring convertView.
 */
package com.zenmebex.ar.nst.menuitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.ar.nst.R;

import java.util.ArrayList;

/**
 * Shows SectionItems as list_item_section rows and EntryItems as list_item_entry rows.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false makes ListView ask isEnabled row by row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Item item = getItem(position);
		// Any Item that is not an EntryItem, such as a SectionItem, is disabled.
		return item instanceof EntryItem && ((EntryItem) item).clickable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		Item item = getItem(position);
		if (item instanceof SectionItem) {
			View v = inflater.inflate(R.layout.list_item_section, parent, false);
			((TextView) v.findViewById(R.id.list_item_section_text))
					.setText(((SectionItem) item).title);
			return v;
		}
		// Anything that is not a SectionItem is cast to EntryItem; another Item type would throw
		// ClassCastException here.
		EntryItem entry = (EntryItem) item;
		// A fresh view is inflated here as well, since a recycled convertView could be a section
		// row with a different layout.
		View v = inflater.inflate(R.layout.list_item_entry, parent, false);
		((ImageView) v.findViewById(R.id.list_item_entry_drawable))
				.setImageResource(entry.icon);
		((TextView) v.findViewById(R.id.list_item_entry_title)).setText(entry.title);
		return v;
	}
}
