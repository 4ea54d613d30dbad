/*
 * Stand-in for the app's outside HTTP hosts: the ad server (apps.promo-host.example: endad,
 * appinstall and the ad icons), the sticker index and files (stickers.example) and the web
 * backgrounds (media.example). It serves, per host and path, the files under
 * stubs/server/data/<host>/<path> on 127.0.0.1 port 80 (HTTP) and port 443 (HTTPS, with the
 * certificate for apps.promo-host.example that the build makes in target/); runs and tests point
 * those host names at it with -Djdk.net.hosts.file=stubs/server/hosts (see README.md). Tests start
 * it in-process with StubServer.start() and stop it with StubServer.stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static HttpServer server;
	private static HttpsServer httpsServer;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> httpsRequests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Serves stubs/server/data (or -Dstub.data) of the working directory on 127.0.0.1:80 and, with
	 * the keystore target/stub-server.p12 (or -Dstub.keystore), on 127.0.0.1:443.
	 */
	public static synchronized void start() throws IOException {
		start(new File(System.getProperty("stub.data", "stubs/server/data")), 80, 443);
	}

	public static synchronized void start(File dataDir, int port, int httpsPort) throws IOException {
		// A second start does nothing, even with another folder or other ports.
		if (server != null) {
			return;
		}
		final File root = dataDir.getCanonicalFile();
		requests.clear();
		httpsRequests.clear();
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(root, exchange);
			}
		};
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		secure.createContext("/", handler);
		secure.setExecutor(Executors.newCachedThreadPool());
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		httpServer.createContext("/", handler);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		secure.start();
		httpServer.start();
		httpsServer = secure;
		server = httpServer;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			httpsServer.stop(0);
			server = null;
			httpsServer = null;
		}
	}

	// The key and certificate (apps.promo-host.example) the build makes with keytool; see pom.xml.
	private static SSLContext sslContext() throws IOException {
		char[] password = "stubpass".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Every request answered since start, as host + path + query. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Those of requests() that came in over HTTPS. */
	public static List<String> httpsRequests() {
		synchronized (httpsRequests) {
			return new ArrayList<String>(httpsRequests);
		}
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "localhost";
		}
		// A port is dropped, so "host:443" and "host" read the same folder.
		host = host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		File file = new File(new File(root, host), path).getCanonicalFile();
		byte[] body;
		int status;
		String type;
		// The canonical path must lie below the root, so "../" paths and the root itself get the
		// JSON 404.
		if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = HttpURLConnection.HTTP_OK;
			// Any name but *.png is sent as JSON.
			type = file.getName().endsWith(".png") ? "image/png" : "application/json";
		} else {
			body = "{\"error\":\"not found\"}".getBytes("UTF-8");
			status = HttpURLConnection.HTTP_NOT_FOUND;
			type = "application/json";
		}
		// recorded before the answer, so a client that has the answer finds its request here
		String request = host + exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
		if (exchange instanceof HttpsExchange) {
			httpsRequests.add(request);
		}
		requests.add(request);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Manual runs, after a build (for the keystore): java stubs/server/stubserver/StubServer.java
	 * [dataDir] (as root, for ports 80 and 443).
	 */
	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			start(new File(args[0]), 80, 443);
		} else {
			start();
		}
		System.out.println("Stand-in server on 127.0.0.1:80 (HTTP) and 443 (HTTPS); stop with Ctrl-C");
	}
}
