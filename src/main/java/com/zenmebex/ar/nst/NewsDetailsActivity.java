package com.zenmebex.ar.nst;

/**
 * The article details opened from a map marker; only its layout differs.
 */
public class NewsDetailsActivity extends PopularDetailsActivity {

	/**
	 * The layout must have the ids PopularDetailsActivity looks up.
	 */
	@Override
	protected int getLayout() {
		return R.layout.news_details_layout;
	}
}
