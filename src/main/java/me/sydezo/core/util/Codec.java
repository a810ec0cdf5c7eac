/*
 * Two static calls into commons-codec Base64 that turn bytes into text and back.
 */
package me.sydezo.core.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 text form of bytes (stored files, server parameters).
 */
public class Codec {

	public static String encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	public static byte[] decode(String text) {
		return Base64.decodeBase64(text);
	}

}
