/*
 * Process-wide static settings and the logged-in user's state; the user fields stay null or zero
 * until login fills them, and findProduct reads the products list set there.
 */
package com.bradeno.android.util;

import android.Manifest;

import com.bradeno.android.BuildConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App and user state. The server fields are filled at login by MainService.applyLogin/applyVip.
 */
public class AppConfig {

    // The one server address (the websocket address is derived from it in WebSocketUtil)
    public static String baseUrl = System.getProperty("server.url", "http://127.0.0.1:8089");
    public static boolean debugMode = BuildConfig.DEBUG;
    // Chapter cache folder, inside the app folder on external storage
    public static String chapterDirName = "xmxs/chapter";
    // Asked together by Setting: storage at [0], phone state at [2]
    public static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    public static Map user;
    public static String userId;
    public static Map param;
    public static List privilegeList;
    public static List products;
    public static String channel;
    public static int sex;
    public static int grade;
    public static int coin;
    public static int vipLevel;
    public static boolean isVip;
    // Remaining VIP days
    public static int vipEndDate;
    public static int vipMonths;

    // The product with this id, or an empty map when there is none
    public static Map findProduct(String id) {
        // Linear scan that compares ids as text, so a numeric id 12 in the map matches the
        // argument "12"; products must be set first, as a null list cannot be iterated.
        for (Object product : products) {
            if (String.valueOf(((Map) product).get("id")).equals(id)) {
                return (Map) product;
            }
        }
        // A fresh empty map each time, so a caller can read missing keys as null without a null
        // check on the map itself.
        return new HashMap();
    }
}
