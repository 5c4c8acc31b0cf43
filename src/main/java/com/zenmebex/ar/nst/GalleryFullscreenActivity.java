/*
 * Shows a swipeable full-screen gallery. onCreate reads the list of image URLs from the Intent and
 * builds a ViewPager whose adapter creates one ImageView per page. Each page loads its image
 * through one shared ImageLoader, and the pager then jumps to the requested start page.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmebex.ar.nst.util.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the images of "postImageUrlArray" full screen, one a page, opened at position "id".
 */
public class GalleryFullscreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A required extra: getCount reads its size, so the list must be present.
		final ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("postImageUrlArray");
		final ImageLoader imageLoader = new ImageLoader(this);

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageUrls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is its own ImageView, the same object that instantiateItem returns as
				// the page key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(GalleryFullscreenActivity.this);
				imageLoader.DisplayImage(imageUrls.get(position), imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes a page the pager no longer keeps, so only pages near the current one
				// hold views.
				container.removeView((View) object);
			}
		});
		// Set after the adapter is attached; the default 0 opens the first image.
		pager.setCurrentItem(getIntent().getIntExtra("id", 0));
		setContentView(pager);
	}
}
