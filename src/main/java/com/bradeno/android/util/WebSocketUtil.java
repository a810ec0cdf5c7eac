/*
 * Holds at most one socket in static state: connect opens it for HttpUtil.token, listener
 * callbacks clear the field when their own socket ends, and close drops it. Identity checks
 * against the field let late callbacks from a replaced socket do nothing.
 */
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
 * Push channel: one websocket to the server, tied to the current session (HttpUtil.token); every text
 * frame of that socket goes to MainService.
 */
public class WebSocketUtil {

    private static WebSocket webSocket;
    // The session the socket was opened with
    private static String session;

    // Opens the socket for the current session unless one is open or opening; one of an earlier session is let go.
    public static synchronized void connect(final Context context) {
        // && binds before ||, so this returns when there is no token, or when a socket exists for
        // the very same token; a new token always reconnects.
        if (HttpUtil.token == null || webSocket != null && HttpUtil.token.equals(session)) {
            return;
        }
        close();
        session = HttpUtil.token;
        String url = AppConfig.baseUrl.replaceFirst("^http", "ws") + "/ws?t=" + session;
        Request request = new Request.Builder().url(url).build();
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                if (webSocket == socket) {
                    MainService.instance.postMessage(context, text);
                }
            }

            // The server closes it: answer, and let the next connect() open another
            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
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

    public static synchronized void close() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            // Clearing the field before connect opens the next socket makes the old socket's later
            // callbacks fail the identity check.
            webSocket = null;
        }
    }
}
