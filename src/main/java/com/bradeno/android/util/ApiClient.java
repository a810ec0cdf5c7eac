/*
 * Two entry points to the server over HttpUtil: request never throws, so callers always get JSON
 * text back, while upload lets its exceptions through.
 */
package com.bradeno.android.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.io.File;

import me.sydezo.android.xbase.util.NetErrorHandler;
import me.sydezo.http.HttpUtil;

/**
 * Server calls over HttpUtil (session token in HttpUtil.token; download is HttpUtil.download).
 */
public class ApiClient extends HttpUtil {

    // Posts the json and returns the answer; a failure comes back as the error json.
    public static String request(Context context, String url, String json) {
        try {
            return postJson(url, json);
        } catch (Exception e) {
            return NetErrorHandler.buildErrorJson(context, e);
        }
    }

    // Multipart upload: the json fields as text parts, then the file.
    public static String upload(String url, File file, String json) throws Exception {
        // The json text becomes the map of form fields, and the file goes under the part name
        // "file"; unlike request, errors here are thrown to the caller.
        return upload(url, "file", file, JSON.parseObject(json), null);
    }
}
