package com.zenmebex.ar.nst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Shows the splash layout for SPLASH_DURATION ms, then opens MainFragmentActivity.
 */
public class SplashScreenActivity extends Activity {

	/**
	 * Delay in milliseconds: 2000 is two seconds.
	 */
	private static final int SPLASH_DURATION = 2000;
	private boolean mIsBackButtonPressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Remove the Title bar of this activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);

		/* New Handler to start the MainFragmentActivity
		 * and close this SplashScreen after delay.*/
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// The splash always finishes; the main screen opens only if back was not pressed
				// during the delay.
				finish();
				if (!mIsBackButtonPressed) {
					Intent intent = new Intent(SplashScreenActivity.this,
							MainFragmentActivity.class);
					startActivity(intent);
				}

			}
		}, SPLASH_DURATION);
	}

	@Override
	public void onBackPressed() {

		// Set the back button pressed
		mIsBackButtonPressed = true;
		super.onBackPressed();
	}
}
