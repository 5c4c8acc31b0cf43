/*
 * Turns the list of article maps built by the feed tasks into list rows. getView reuses a recycled
 * row when one is given and fills its text views from the "articleTitle", "articleDate" and
 * "articleAbstract" keys. It then starts an image load for "articleImages"; every row shares the
 * one ImageLoader.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.ar.nst.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per article: title, date, abstract and image.
 */
public class PopularListAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<HashMap<String, String>> data;
	private final ImageLoader imageLoader;

	public PopularListAdapter(Activity activity,
			ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		// The list is kept by reference, not copied, so the adapter shows whatever the caller's
		// list holds.
		this.data = data;
		imageLoader = new ImageLoader(activity);
	}

	public ArrayList<HashMap<String, String>> getArrayList() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView avoids inflating a row per item; every field is set again below, so
		// no text from an earlier article stays.
		View view = convertView != null ? convertView : activity
				.getLayoutInflater().inflate(R.layout.popular_lv_item, parent, false);
		HashMap<String, String> article = data.get(position);
		((TextView) view.findViewById(R.id.berita_title_lv)).setText(article
				.get("articleTitle"));
		((TextView) view.findViewById(R.id.berita_date_lv)).setText(article
				.get("articleDate"));
		((TextView) view.findViewById(R.id.berita_abstract_lv)).setText(article
				.get("articleAbstract"));
		// ImageLoader keeps the latest URL per view, so a recycled row does not show the image of
		// the article it showed before.
		imageLoader.DisplayImage(article.get("articleImages"),
				(ImageView) view.findViewById(R.id.berita_image_bg_lv));
		return view;
	}
}
