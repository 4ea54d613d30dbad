/*
 * Stand-in for the app's outside HTTP hosts: the ad server (apps.promo-host.example: endad,
 * appinstall and the ad icons), the sticker index and files (stickers.example) and the web
 * backgrounds (media.example). It serves, per host and path, the files under
 * stubs/server/data/<host>/<path> on 127.0.0.1 port 80; runs and tests point those host names at
 * it with -Djdk.net.hosts.file=stubs/server/hosts (see README.md). Tests start it in-process with
 * StubServer.start() and stop it with StubServer.stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StubServer {

	private static HttpServer server;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Serves stubs/server/data (or -Dstub.data) of the working directory on 127.0.0.1:80. */
	public static synchronized void start() throws IOException {
		start(new File(System.getProperty("stub.data", "stubs/server/data")), 80);
	}

	public static synchronized void start(File dataDir, int port) throws IOException {
		if (server != null) {
			return;
		}
		final File root = dataDir.getCanonicalFile();
		requests.clear();
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		httpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(root, exchange);
			}
		});
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
		server = httpServer;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Every request answered since start, as host + path + query. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "localhost";
		}
		host = host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		File file = new File(new File(root, host), path).getCanonicalFile();
		byte[] body;
		int status;
		String type;
		if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = 200;
			type = file.getName().endsWith(".png") ? "image/png" : "application/json";
		} else {
			body = "{\"error\":\"not found\"}".getBytes("UTF-8");
			status = 404;
			type = "application/json";
		}
		// recorded before the answer, so a client that has the answer finds its request here
		requests.add(host + exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Manual runs: java stubs/server/stubserver/StubServer.java [dataDir] (as root, for port 80). */
	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			start(new File(args[0]), 80);
		} else {
			start();
		}
		System.out.println("Stand-in server on 127.0.0.1:80; stop with Ctrl-C");
	}
}
