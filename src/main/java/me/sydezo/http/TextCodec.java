package me.sydezo.http;

import me.sydezo.core.util.Codec;

/**
 * Text form of the AES-CBC bytes in CryptoUtils: the same Base64 as Codec.
 */
public class TextCodec extends Codec {
}
