// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.tools.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the app's assets to its files folder and gives the copies' paths. */
public class AssetsManager {

	private static File assetsDir;

	public static void extractAllAssets(Context context, boolean overwrite) throws IOException {
		File dir = new File(context.getFilesDir(), "assets");
		extract(context.getAssets(), "", dir, overwrite);
		assetsDir = dir;
	}

	private static void extract(AssetManager assets, String path, File dir, boolean overwrite)
			throws IOException {
		String[] names = assets.list(path);
		if (names.length == 0) {
			if (!overwrite && dir.exists()) {
				return;
			}
			dir.getParentFile().mkdirs();
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(dir);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return;
		}
		for (String name : names) {
			extract(assets, path.length() == 0 ? name : path + "/" + name, new File(dir, name), overwrite);
		}
	}

	/** The extracted file's path, or null when there is none. */
	public static String getAssetPath(String path) {
		File file = assetsDir == null ? null : new File(assetsDir, path);
		return file != null && file.isFile() ? file.getPath() : null;
	}
}
