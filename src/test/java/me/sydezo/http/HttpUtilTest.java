package me.sydezo.http;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class HttpUtilTest {

	@Test
	public void postJsonIsSentAsJson() throws Exception {
		List<String> types = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the header's first value is recorded; startsWith below allows a suffix such as
			// ;charset=UTF-8.
			types.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpUtil.postJson("http://127.0.0.1:" + server.getAddress().getPort() + "/bookService/load", "{\"id\":1}");
		} finally {
			server.stop(0);
		}
		assertTrue(types.toString(), types.get(0).startsWith("application/json"));
	}

	// the server has no such file: 404
	@Test
	public void missingDownloadIsNotSavedAndTheListenerHearsTheError() throws Exception {
		File file = new File(Files.createTempDirectory("download").toFile(), "bradeno-9.9.apk");
		List<String> heard = new ArrayList<>();
		HttpUtil.download(System.getProperty("server.url", "http://127.0.0.1:8089") + "/download/bradeno-9.9.apk",
				file.getPath(), new HttpUtil.DownloadListener() {
					public void onStart(int totalSize) { heard.add("start"); }
					public void onProgress(int pos) { heard.add("progress"); }
					public void onComplete() { heard.add("complete"); }
					public void onError(Exception e) { heard.add("error"); }
				});

		assertEquals(Arrays.asList("error"), heard);
		assertFalse(file.exists());
	}
}
