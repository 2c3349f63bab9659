package com.minelin.ru.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the content servers the app reads and that cannot be had here: each brand's
 * catalog, the two RSS feeds, the exam tickets (pdd_url) and the images. It serves the files of a
 * folder, each at the address it stands under, DIR/host/path; a path that ends in / is served
 * from that folder's index.xml. Last-Modified is the file's time; a missing file is a 404.
 *
 * The app reaches it as its HTTP proxy (http.proxyHost=localhost, http.proxyPort=PORT), which
 * sends each request with its absolute address. Runs with no build:
 *
 *     java stubs/server/com/minelin/ru/host/ContentServer.java DIR PORT
 */
public class ContentServer {

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.xml" : uri.getPath();
		File file = new File(new File(root, host), path);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		byte[] body = Files.readAllBytes(file.toPath());
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on port " + args[1]);
	}
}
