package com.zenmebex.ar.nst.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zenmebex.ar.nst.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from the web through a file cache in the app's cache folder; an image that cannot
 * be had is replaced by the placeholder.
 */
public class ImageLoader {
	private final Context context;
	private final File cacheDir;
	// The url each view waits for, so a recycled row does not show an older request's image.
	private final Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		// The application context is kept, so a loader does not hold an activity.
		this.context = context.getApplicationContext();
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// String.valueOf turns a null url into "null", so the check in onPostExecute still
		// compares.
		views.put(imageView, String.valueOf(url));
		imageView.setImageResource(R.drawable.icon_placeholder);
		// The thread pool lets several images load at once instead of one after another.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The image is dropped when the view has since been given another url.
				if (String.valueOf(url).equals(views.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public Bitmap getBitmap(String url) {
		// The cache name comes from the url's hash, e.g. "img" followed by a possibly negative
		// number.
		File file = new File(cacheDir, "img" + String.valueOf(url).hashCode());
		// A cached file that does not decode is fetched again.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			try {
				// Written aside and renamed, so a load of the same url never reads half a file.
				InputStream in = new URL(url).openStream();
				File part = File.createTempFile("part", null, cacheDir);
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				// The rename replaces the cache file in one step once the download is complete.
				part.renameTo(file);
				bitmap = BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e) {
				Log.d("ImageLoader", url + ": " + e);
			}
		}
		// The placeholder is returned instead of null when the image could not be loaded.
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(
				context.getResources(), R.drawable.icon_placeholder);
	}
}
