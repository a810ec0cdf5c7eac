/*
 * Computes the lowercase hex MD5 of a package's first signing certificate. It either compares the
 * running app's own digest with an expected value or returns the digest for any installed package.
 * Both public methods use md5Hex and catch every exception, falling back to false or an empty
 * string.
 */
package me.sydezo.android.xbase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.List;

public class SignatureUtils {

    /**
     * Returns true only when the digest equals targetHash exactly, so targetHash must be lowercase
     * hex. A missing package or an empty signatures array lands in the catch and gives false.
     */
    public static boolean checkSignature(Context context, String targetHash) {
        try {
            PackageInfo appPackageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first entry of the signatures array is hashed.
            String sign = md5Hex(appPackageInfo.signatures[0].toByteArray()).toLowerCase();
            if (sign.equals(targetHash)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans every installed package for a name match and returns the first match's digest. If
     * nothing matches or an exception occurs, it returns an empty string.
     */
    public static String getSignatureHash(Context context, String packageName) {
        try {
            List packageInfoList = context.getPackageManager()
                    .getInstalledPackages(PackageManager.GET_SIGNATURES);
            for (Object item : packageInfoList) {
                PackageInfo packageInfo = (PackageInfo) item;
                if (packageInfo.packageName.equals(packageName)) {
                    return md5Hex(packageInfo.signatures[0].toByteArray());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String md5Hex(byte[] source) {
        StringBuffer buffer = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(source);
            byte[] tmp = md.digest();
            for (int i = 0; i < tmp.length; i++) {
                // Masking with 0xFF reads each byte as unsigned, so -1 becomes "ff". A single
                // digit is padded, so byte 10 gives "a" and then "0a", keeping the result at 32
                // characters.
                if (Integer.toHexString(0xFF & tmp[i]).length() == 1) {
                    buffer.append("0").append(Integer.toHexString(0xFF & tmp[i]));
                } else {
                    buffer.append(Integer.toHexString(0xFF & tmp[i]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the digest fails, the buffer stays empty and an empty string is returned.
        return buffer.toString();
    }

}
