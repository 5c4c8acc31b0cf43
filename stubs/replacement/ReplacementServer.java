// A small working replacement of the app's news servers (and of Twitter, through TwitterReplacement):
// an in-process JDK HTTP server, reached through the JVM's proxy setting, that serves a data folder.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class ReplacementServer implements HttpHandler {
	private final File dataDir;
	private final HttpHandler twitter;
	private final HttpServer server;

	private ReplacementServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		twitter = new TwitterReplacement(dataDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts the server on a free port and points the JVM's http proxy at it. */
	public static ReplacementServer start(File dataDir) {
		try {
			ReplacementServer s = new ReplacementServer(dataDir);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
			TwitterReplacement.configure();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		if (host.equals("api.twitter.example")) {
			twitter.handle(ex);
			return;
		}
		File f = new File(dataDir, host + uri.getPath());
		if (f.isDirectory())
			f = new File(f, "index.json");
		byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
