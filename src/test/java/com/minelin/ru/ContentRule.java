package com.minelin.ru;

import com.minelin.ru.host.ContentServer;
import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/** The content server stand-in on a temporary folder, reached as the JVM's HTTP proxy. */
public class ContentRule extends TemporaryFolder {

	private HttpServer server;

	@Override
	protected void before() throws Throwable {
		super.before();
		server = ContentServer.start(getRoot(), 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		super.after();
	}

	/** A blank PNG image of the given size. */
	static byte[] png(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Serves the content at the address, last modified at the given second. */
	void put(String address, Object content, long modifiedSecond) throws IOException {
		URI uri = URI.create(address);
		String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.xml" : uri.getPath();
		File file = new File(new File(getRoot(), uri.getHost()), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
		file.setLastModified(modifiedSecond * 1000);
	}
}
