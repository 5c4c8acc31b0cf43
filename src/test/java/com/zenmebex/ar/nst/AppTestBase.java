package com.zenmebex.ar.nst;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static Path data;

	@Before
	public void setUpServerAndStorage() throws IOException {
		// One server and folder per JVM, shared by Robolectric's sandboxes (each has its own statics).
		if (System.getProperty("test.data") == null) {
			System.setProperty("test.data", Files.createTempDirectory("data").toString());
			ReplacementServer.start(new File(System.getProperty("test.data")));
		}
		// Re-read in every test, since this sandbox's static may still be unset.
		data = Paths.get(System.getProperty("test.data"));
		try (Stream<Path> files = Files.walk(data)) {
			// Empties the folder but keeps it, contents before their folder, so each test starts
			// with nothing served.
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected static void serve(String url, String body) {
		serve(url, body.getBytes(StandardCharsets.UTF_8));
	}

	protected static void serve(String url, byte[] body) {
		URI u = URI.create(url);
		String path = u.getPath().isEmpty() || u.getPath().endsWith("/") ? u.getPath() + "/index.json" : u.getPath();
		File f = new File(data.toFile(), u.getHost() + path);
		f.getParentFile().mkdirs();
		try {
			Files.write(f.toPath(), body);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, letting background work post its results, until done holds (10 s at most). */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The condition is checked only after the looper has run, so posted results are
			// already applied.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				// The pause lets background threads progress between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until no AsyncTask runs or waits and the main looper has nothing due. */
	protected static void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = { 0 };
		// Quiet for five polls in a row, so a task handed between pool threads is not missed.
		waitFor(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? ++quiet[0] : (quiet[0] = 0)) >= 5);
	}
}
