/*
 * Plays the video at the path given by the "videoFilename" extra and closes when playback ends.
 * onCreate stores the path and the VideoView, then sends message 1 to the handler. Its
 * handleMessage sets the path, starts playback and registers a completion listener that finishes
 * the activity.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity {
	VideoView video_view;
	String videoName;
	private String videoFilename;

	/**
	 * Built on the main thread as the activity is created, so handleMessage runs on the UI thread
	 * after onCreate returns.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				video_view.setVideoPath(videoFilename);
				video_view.requestFocus();
				video_view.start(); // run videoview

				Log.d("Before Video Finish", "i m in before video finish");

				/* Set listener to close the activity when video is over */
				video_view
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								VideoActivity.this.finish();
							}
						});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras must be non-null, so the starting intent has to carry extras.
		videoFilename = getIntent().getExtras().getString("videoFilename");

		setContentView(R.layout.video_layout);
		video_view = (VideoView) findViewById(R.id.myvideoview);
		videoName = getIntent().getExtras().getString("video_name");

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(video_view);

		video_view.setMediaController(new MediaController(this));

		handler.sendEmptyMessage(1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

}
