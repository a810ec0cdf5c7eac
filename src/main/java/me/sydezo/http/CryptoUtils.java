/*
 * Encrypts and decrypts text with AES in CBC mode using one of two ways to get the key: a
 * KeyGenerator seeded from the password, or the password bytes used directly as the key. In both
 * ways the encrypt method writes the 16-byte IV ahead of the cipher text and the matching decrypt
 * method splits it off again, so each pair must stay in step. The seeded pair carries its bytes as
 * upper-case hex through encodeHexUpper and decodeHex. The rest hashes files and strings, where
 * the ALGORITHM_ constants select the digest, and turns bytes to and from hex or Base64.
 */
package me.sydezo.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import me.sydezo.core.util.Codec;

public class CryptoUtils {

  /**
   * byteToHex indexes this table with values 0 to 15, one entry per half byte.
   */
  public final static String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "", "", "", ""};

  /**
   * These codes pick the digest in fileDigest and hashString; any other value falls to their
   * default branch.
   */
  public static final int ALGORITHM_MD5 = 1;
  public static final int ALGORITHM_SHA1 = 2;
  public static final int ALGORITHM_SHA256 = 3;
  public static final int ALGORITHM_SHA384 = 4;
  public static final int ALGORITHM_SHA512 = 5;

  /**
   * The key comes from a SecureRandom seeded with the password's UTF-8 bytes, from which
   * KeyGenerator draws 128 bits. decryptAes repeats these steps to rebuild the key, so a change
   * here must be made there too.
   */
  public static String encryptAes(String encryptContent, String encryptPassword)
          throws Exception {
    KeyGenerator keygen = KeyGenerator.getInstance("AES");
    SecureRandom random = SecureRandom.getInstance("");
    random.setSeed(encryptPassword.getBytes("utf-8"));
    keygen.init(128, random);
    SecretKey original_key = keygen.generateKey();
    byte[] raw = original_key.getEncoded();
    SecretKey key = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    byte[] byte_encode = encryptContent.getBytes("utf-8");
    // No IV is passed, so the cipher creates one, which is why getIV is read after encryption.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] byte_AES = cipher.doFinal(byte_encode);
    // The random IV the cipher chose goes before the cipher text
    byte[] encryptResult = ByteBuffer.allocate(16 + byte_AES.length).put(cipher.getIV()).put(byte_AES).array();
    // For a 5-byte input, padding gives 16 cipher bytes, so 32 bytes go to hex.
    return encodeHexUpper(encryptResult);
  }

  /**
   * Expects the hex text made by encryptAes with the same password.
   */
  public static String decryptAes(String content, String decryptPassword)
          throws Exception {
    KeyGenerator keygen = KeyGenerator.getInstance("AES");
    SecureRandom random = SecureRandom.getInstance("");
    random.setSeed(decryptPassword.getBytes("utf-8"));
    keygen.init(128, random);
    SecretKey original_key = keygen.generateKey();
    byte[] raw = original_key.getEncoded();
    SecretKey key = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    byte[] data = decodeHex(content);
    // The first 16 decoded bytes are the IV written by encryptAes.
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
    // Only the bytes after the IV are cipher text; a wrong key or damaged data usually fails the
    // padding check and throws.
    byte[] byte_decode = cipher.doFinal(data, 16, data.length - 16);
    return new String(byte_decode, "utf-8");
  }

  /**
   * The password's UTF-8 bytes are the AES key itself, so it must be 16, 24 or 32 bytes long or
   * init throws.
   */
  public static String encryptAesCbc(String input, String password) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes("utf-8"), "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    byte[] encrypted = cipher.doFinal(input.getBytes("utf-8"));
    // The random IV the cipher chose goes before the cipher text
    return Codec.encode(ByteBuffer.allocate(16 + encrypted.length).put(cipher.getIV()).put(encrypted).array());
  }

  /**
   * Takes the value made by encryptAesCbc with the same password and splits the IV from the cipher
   * text as decryptAesCbc's partner.
   */
  public static String decryptAesCbc(String value, String password) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes("utf-8"), "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    byte[] data = Codec.decode(value);
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(data, 0, 16));
    byte[] original = cipher.doFinal(data, 16, data.length - 16);
    return new String(original, "utf-8");
  }

  /**
   * Masking with 0xFF keeps each byte in 0 to 255, so byte -1 becomes "ff" and then "FF" rather
   * than a sign-extended int.
   */
  public static String encodeHexUpper(byte[] bt) {
    StringBuffer _b = new StringBuffer();
    for (int i = 0; i < bt.length; i++) {
      String tmp = Integer.toHexString(bt[i] & 0XFF);
      if (tmp.length() == 1) {
        tmp = "" + tmp;
      }
      _b.append(tmp.toUpperCase());
    }
    return _b.toString();
  }

  /**
   * Reads two characters per byte, the first as the high half times 16 plus the second, so "A1"
   * gives 10*16+1 = 161, stored as byte -95. An empty string returns null, a trailing odd
   * character is dropped by the division, and a non-hex character throws NumberFormatException.
   */
  public static byte[] decodeHex(String str) {
    byte byte_code[] = null;
    if (str.length() < 1) {
      return byte_code;
    }
    byte_code = new byte[str.length() / 2];
    for (int i = 0; i < str.length() / 2; i++) {
      int int_temp = Integer.parseInt(str.substring(2 * i, 2 * i + 1), 16)
              * 16
              + Integer.parseInt(str.substring(2 * i + 1, 2 * i + 2), 16);
      byte_code[i] = (byte) int_temp;
    }
    return byte_code;
  }


  /**
   * Streams the whole file through the chosen digest and returns it as lower-case hex. An unknown
   * algorithm code or any exception, which is printed, gives null.
   */
  public static String fileDigest(final File file, final int algorithm) {
    String signer = null;
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      switch(algorithm){
        case ALGORITHM_MD5: {
          signer = new String(Hex.encodeHex(DigestUtils.md5(is)));
          break;
        }
        case ALGORITHM_SHA1: {
          signer = new String(Hex.encodeHex(DigestUtils.sha1(is)));
          break;
        }
        case ALGORITHM_SHA256: {
          signer = new String(Hex.encodeHex(DigestUtils.sha256(is)));
          break;
        }
        case ALGORITHM_SHA384: {
          signer = new String(Hex.encodeHex(DigestUtils.sha384(is)));
          break;
        }
        case ALGORITHM_SHA512: {
          signer = new String(Hex.encodeHex(DigestUtils.sha512(is)));
          break;
        }
        default: {
          signer = null;
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      // The stream is closed here whether or not hashing succeeded.
      if(is!=null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return signer;
  }

  /**
   * Unlike fileDigest, an unknown algorithm code returns an empty string instead of null.
   */
  public static String hashString(final String content, final int algorithm) {
    String digest = "";
    switch (algorithm){
      case ALGORITHM_MD5: {
         digest = new String(Hex.encodeHex(DigestUtils.md5(content)));
        break;
      }
      case ALGORITHM_SHA1: {
        digest = new String(Hex.encodeHex(DigestUtils.sha1(content)));
        break;
      }
      case ALGORITHM_SHA256: {
        digest = new String(Hex.encodeHex(DigestUtils.sha256(content)));
        break;
      }
      case ALGORITHM_SHA384: {
        digest = new String(Hex.encodeHex(DigestUtils.sha384(content)));
        break;
      }
      case ALGORITHM_SHA512: {
        digest = new String(Hex.encodeHex(DigestUtils.sha512(content)));
        break;
      }
      default: {
        break;
      }
    }
    return digest;
  }

  public static String encodeHex(byte[] bt) {
    StringBuffer _b = new StringBuffer();
    for (int i = 0; i < bt.length; i++) {
      // Each byte adds exactly the two strings byteToHex returns.
      _b.append(byteToHex(bt[i]));
    }
    return _b.toString();
  }

  /**
   * Adding 256 maps a negative byte into 0 to 255, then d1 and d2 are its high and low halves: -1
   * becomes 255, so d1 = 15 and d2 = 15.
   */
  public static String byteToHex(byte b) {
    int n = b;
    if (n < 0) {
      n = 256 + n;
    }
    int d1 = n / 16;
    int d2 = n % 16;
    return HEX_DIGITS[d1] + HEX_DIGITS[d2];
  }

  // 数字成对出现
  public static byte[] parseHexPairs(String string) {
    // Empty or odd-length input returns null. Integer.decode reads each pair as decimal, or as
    // octal when it starts with 0, so "12" gives 12, "07" gives 7 and "08" throws.
    int alen = string.length();
    if (alen == 0 || alen % 2 == 1) {
      return null;
    } else {
      byte bret[] = new byte[alen / 2];
      for (int j = 0; j < string.length(); j += 2) {
        bret[j / 2] = (byte) Integer.decode("" + string.substring(j, j + 2))
                .intValue();
      }
      return bret;
    }
  }

  /**
   * With a null or empty charset the text is encoded with the platform default charset. Any
   * exception, such as an unsupported charset name, makes the method return null.
   */
  public static String digestWithCharset(String source, String charset) {
    byte[] tmpStr = null;
    String s = null;
    try {
      s = new String(source);
      MessageDigest md = MessageDigest
              .getInstance("");
      if (charset == null || "".equals(charset)) {
        tmpStr = md.digest(s.getBytes());
        s = encodeHex(tmpStr);
      } else {
        tmpStr = md.digest(s.getBytes(charset));
        s = encodeHex(tmpStr);
      }
    } catch (Exception ex) {
      s = null;
    }
    return s;
  }

  public static String base64Encode(String content) throws Exception {
    // The text is turned into UTF-8 bytes before Base64 encoding.
    return Base64.encodeBase64String(content.getBytes("utf-8"));
  }
}
