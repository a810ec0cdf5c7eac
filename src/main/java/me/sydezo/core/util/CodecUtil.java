package me.sydezo.core.util;

/**
 * Decodes server parameters: the same Base64 as Codec.
 */
public class CodecUtil extends Codec {
}
