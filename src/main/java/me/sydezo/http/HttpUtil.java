/*
 * Fetches URLs and sends GET, form, JSON and multipart POST requests with OkHttp, returning each
 * response body as a string, and streams a download to a file while reporting progress to a
 * listener. doGet, postBody and upload each build a fresh client whose interceptor adds
 * "Connection: close", the shared token and the caller's headers to the outgoing request. After
 * each of those three calls, a "t" header in the response replaces the static token, so later
 * requests carry whichever value arrived last. postForm and postJson only build a body and hand it
 * to postBody.
 */
package me.sydezo.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    /**
     * JSON_TYPE is the media type postJson gives its body; these fields are public and non-final,
     * so a caller can change them for all later calls.
     */
    public static String JSON_TYPE = "application/json;charset=UTF-8";
    public static String FORM_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
    public static String MULTIPART_TYPE = "multipart/form-data;charset=UTF-8";

    // Token sent and received in the "t" header, and the host that gave it
    public static String token;
    /**
     * Written by doGet, postBody and upload after any response with a "t" header; the interceptors
     * read token at send time, so a value set here reaches the next request.
     */
    public static String tokenHost;

    /**
     * Only a 200 status counts; any other code, for example 204 or 404, returns false, as does a
     * null or empty url or any exception while connecting.
     */
    public static boolean isUrlReachable(String url) {
        if (url == null || url.length() <= 0) {
            return false;
        } else {
            try{
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                int status=conn.getResponseCode();
                conn.disconnect();
                return status == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Decodes the whole stream with the given charset name into one string; an unknown encoding or
     * a failed connection is thrown to the caller.
     */
    public static String readUrl(String urlString, String encoding) throws Exception {
        StringBuffer content = new StringBuffer();
        URL url = new URL(urlString);
        InputStream input = new BufferedInputStream(url.openStream());
        try {
            InputStreamReader inputReader = new InputStreamReader(input, encoding);
            // Reads one char at a time until read returns -1; the BufferedInputStream underneath
            // keeps this from becoming one network read per char.
            for (int ch = 0; (ch = inputReader.read()) > -1; ) {
                content.append((char) ch);
            }
        } finally {
            // Closing the buffered stream in finally also closes the connection's stream, even
            // when decoding throws.
            input.close();
        }
        return content.toString();
    }

    /**
     * Same as doGet with no extra headers.
     */
    public static String get(String url) throws Exception {
        return doGet(url, null);
    }

    /**
     * Each call builds a new client, so the timeouts and the interceptor apply only to this
     * request.
     */
    public static String doGet(String url, Map headers) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                // Asks the server to close the connection after the response instead of keeping it
                // for reuse.
                requestBuilder.addHeader("Connection", "close");
                if (token != null) {
                    requestBuilder.addHeader("t", token);
                }

                // Caller headers are added after "t" with addHeader, which appends rather than
                // replaces, so a "t" key in the map is sent as a second value beside the shared
                // token.
                if (!CollectionUtils.isEmpty(headers)) {
                    for (Object key : headers.keySet()) {
                        String k = key.toString();
                        String v = headers.get(k).toString();
                        requestBuilder.addHeader(k, v);
                    }
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Reads and connects may take up to 60 seconds and writes up to 120; upload uses twice
        // these.
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();

        // response.request() is the last request OkHttp sent, so after a redirect tokenHost is the
        // host of the final hop.
        String t = response.header("t");
        if (t != null) {
            token = t;
            tokenHost = response.request().url().host();
        }
        // string() reads the whole body into memory and closes it; the status code is not checked,
        // so an error page is returned like any other body.
        return response.body().string();
    }

    public static String postForm(String url, Map formData) throws Exception {
        return postForm(url, formData, null);
    }

    public static String postJson(String url, String data) throws Exception {
        return postJson(url, data, null);
    }

    /**
     * Each form value is turned into text with toString, and FormBody URL-encodes names and
     * values; a null value in the map throws before any request is sent.
     */
    public static String postForm(String url, Map formData, Map headers) throws Exception {
        FormBody.Builder builder = new FormBody.Builder();
        if (!CollectionUtils.isEmpty(formData)) {
            Set<String> keys = formData.keySet();
            for (Object key : keys) {
                String k = key.toString();
                String v = formData.get(k).toString();
                builder.add(k, v);
            }
        }

        FormBody body = builder.build();
        return postBody(url, body, headers);
    }

    public static String postJson(String url, String data, Map headers) throws Exception {
        // The data string becomes the body as-is, with the JSON media type.
        RequestBody body = RequestBody.create(MediaType.parse(JSON_TYPE), data);
        return postBody(url, body, headers);
    }

    /**
     * Works like doGet, with the same header and token handling, but sends the given body by POST.
     */
    public static String postBody(String url, RequestBody body, Map headers) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.addHeader("Connection", "close");
                if (token != null) {
                    requestBuilder.addHeader("t", token);
                }

                if (!CollectionUtils.isEmpty(headers)) {
                    for (Object key : headers.keySet()) {
                        String k = key.toString();
                        String v = headers.get(k).toString();
                        requestBuilder.addHeader(k, v);
                    }
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = client.newCall(request).execute();

        String t = response.header("t");
        if (t != null) {
            token = t;
            tokenHost = response.request().url().host();
        }

        return response.body().string();
    }

    /**
     * A null file returns null without sending anything; otherwise text fields and the file go in
     * one multipart/form-data request.
     */
    public static String upload(String url, String filePartName, File file, Map formData, Map headers) throws Exception {
        if (file == null) {
            return null;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.addHeader("Connection", "close");
                if (token != null) {
                    requestBuilder.addHeader("t", token);
                }

                if (!CollectionUtils.isEmpty(headers)) {
                    for (Object key : headers.keySet()) {
                        String k = key.toString();
                        String v = headers.get(k).toString();
                        requestBuilder.addHeader(k, v);
                    }
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        builder.readTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(300, TimeUnit.SECONDS);
        builder.connectTimeout(120, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        // Text fields are added before the file, so they come first in the body.
        if (!CollectionUtils.isEmpty(formData)) {
            Set<String> keys = formData.keySet();
            for (Object key : keys) {
                String k = key.toString();
                String v = formData.get(k).toString();
                multipartBuilder.addFormDataPart(k, v);
            }
        }

        // The file part is named by filePartName, carries the file's own name as its filename and
        // is typed application/octet-stream.
        multipartBuilder.addFormDataPart(filePartName, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        MultipartBody body = multipartBuilder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = client.newCall(request).execute();

        String t = response.header("t");
        if (t != null) {
            token = t;
            tokenHost = response.request().url().host();
        }

        return response.body().string();
    }

    /**
     * Uses a plain client with default timeouts and no interceptor, so neither the token nor extra
     * headers are sent and a "t" in the response is ignored; failures go to the listener, never to
     * the caller.
     */
    public static void download(String path, String savePath, DownloadListener listener) {
        InputStream in = null;
        FileOutputStream out = null;

        long count = 0;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient client = builder.build();
            Request request = new Request.Builder().url(path).build();
            Call call = client.newCall(request);

            Response resp = call.execute();
            // A non-2xx status is turned into an exception so it reaches the catch block and
            // onError.
            if (!resp.isSuccessful()) {
                throw new IOException("HTTP " + resp.code());
            }
            // contentLength is -1 when the server gives no length, and the cast to int passes that
            // -1 to onStart as it is.
            count = resp.body().contentLength();
            if (listener != null) {
                listener.onStart((int) count);
            }
            in = resp.body().byteStream();

            if (in != null) {
                File targetFile = new File(savePath);
                // Any existing file at savePath is removed first, so no old bytes remain past the
                // new content.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                out = new FileOutputStream(targetFile);
                byte[] buff = new byte[1024];
                int l = 0;
                int pos = 0;
                while ((l = in.read(buff)) != -1) {
                    out.write(buff, 0, l);
                    pos += l;

                    // Progress is reported only when the length is known; for example, reads of
                    // 1024, 1024 and 452 bytes give onProgress calls of 1024, 2048 and 2500.
                    if (count > 0) {
                        if (listener != null) {
                            listener.onProgress(pos);
                        }
                    }
                }
            }

            out.flush();
            if (listener != null) {
                listener.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Once the output file has been opened, a failure deletes the partial file before
            // onError runs.
            if (out != null) {
                new File(savePath).delete();
            }
            if (listener != null) {
                listener.onError(e);
            }
        } finally {
            // Both streams are closed whether the download succeeded or not; a failure while
            // closing is only printed.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Callbacks run on the thread calling download; onError is optional because its default does
     * nothing.
     */
    public interface DownloadListener {
        void onStart(int totalSize);
        void onProgress(int pos);
        void onComplete();
        default void onError(Exception e) {
        }
    }

}
