package me.sydezo.android.xbase.util;

import android.app.Application;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.sydezo.http.HttpUtil;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapLoaderTest {

	// a signed-in app shows an image that lives on another host
	@Test
	public void sessionTokenStaysWithItsServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpUtil.postJson(System.getProperty("server.url", "http://127.0.0.1:8089") + "/userService/register", "{}");
		String session = HttpUtil.token;
		List<String> heard = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			heard.add(exchange.getRequestHeaders().getFirst("t"));
			exchange.getResponseHeaders().add("t", "other");
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		other.start();
		try {
			// The second server always answers 404 with no body; the test checks only the request
			// headers it saw and the token afterwards.
			BitmapLoader.downloadBitmap("http://localhost:" + other.getAddress().getPort() + "/cover.png", -1, -1, 2);
		} finally {
			other.stop(0);
		}
		assertNotNull(session);
		assertEquals(Arrays.asList((String) null), heard);
		assertEquals(session, HttpUtil.token);
	}
}
