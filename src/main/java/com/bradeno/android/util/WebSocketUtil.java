package com.bradeno.android.util;

import android.content.Context;

import com.bradeno.android.service.MainService;

import me.sydezo.http.HttpUtil;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Push channel: one websocket to the server, every text frame goes to MainService.
 */
public class WebSocketUtil {

    private static WebSocket webSocket;

    // Opens the socket unless one is open or opening.
    public static void connect(final Context context) {
        if (webSocket != null) {
            return;
        }
        String url = AppConfig.baseUrl.replaceFirst("^http", "ws") + "/ws?t=" + HttpUtil.token;
        Request request = new Request.Builder().url(url).build();
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                MainService.instance.postMessage(context, text);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                if (webSocket == socket) {
                    webSocket = null;
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                if (webSocket == socket) {
                    webSocket = null;
                }
            }
        });
    }

    public static void close() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }
}
