// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.IMetaioSDKAndroid;
import com.metaio.sdk.jni.IMetaioSDKCallback;

/**
 * No camera: the GUI layout is shown on its own; the "renderer" starts after the tasks queued
 * before it (serial AsyncTask), then loads the contents and reports the SDK ready. Tracking
 * events reach the app by calling its callback handler's onTrackingEvent.
 */
public abstract class ARViewActivity extends Activity {

	protected boolean mRendererInitialized;
	protected View mGUIView;
	public IMetaioSDKAndroid metaioSDK = new IMetaioSDKAndroid();

	protected abstract int getGUILayout();

	protected abstract IMetaioSDKCallback getMetaioSDKCallbackHandler();

	protected abstract void loadContents();

	protected abstract void onGeometryTouched(IGeometry geometry);

	@Override
	protected void onStart() {
		super.onStart();
		if (mGUIView == null) {
			mGUIView = View.inflate(this, getGUILayout(), null);
			setContentView(mGUIView);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRendererInitialized = true;
					loadContents();
					getMetaioSDKCallbackHandler().onSDKReady();
				}
			}.execute();
		}
	}

	/**
	 * Renders nothing here, unlike Metaio, which renders the frame.
	 */
	public void onDrawFrame() {
	}
}
