/*
 * Fills a details screen from Intent extras named like the article map keys. Subclasses change
 * only the layout by overriding getLayout, which onCreate calls before it looks up views. Every
 * such layout must therefore contain the articleTitle, articleBody, articleUrl and image views.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.ar.nst.util.ImageLoader;

/**
 * Shows the article it is given: title, body, image and url.
 */
public class PopularDetailsActivity extends Activity {

	/**
	 * Hook for subclasses; NewsDetailsActivity returns its own layout here.
	 */
	protected int getLayout() {
		return R.layout.popular_details_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.articleTitle)).setText(extras
				.getString("articleTitle"));
		((TextView) findViewById(R.id.articleBody)).setText(extras
				.getString("articleBody"));
		((TextView) findViewById(R.id.articleUrl)).setText(extras
				.getString("articleUrl"));
		// "articleImages" holds the cleaned image URL; ImageLoader shows a placeholder until the
		// image arrives.
		new ImageLoader(this).DisplayImage(extras.getString("articleImages"),
				(ImageView) findViewById(R.id.image));
	}
}
