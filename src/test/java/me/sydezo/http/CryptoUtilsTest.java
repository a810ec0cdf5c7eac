/*
 * Checks that encryptAesCbc gives a different ciphertext for the same text and key on each call
 * while both still decrypt back, and that digestWithCharset does not return its input.
 */
package me.sydezo.http;

import org.junit.Test;

import static org.junit.Assert.*;

public class CryptoUtilsTest {

	@Test
	public void aesCbcTextDiffersEachTimeAndReadsBack() throws Exception {
		String key = "0123456789abcdef";
		String first = CryptoUtils.encryptAesCbc("第一章", key);
		String second = CryptoUtils.encryptAesCbc("第一章", key);

		assertNotEquals(first, second);
		assertEquals("第一章", CryptoUtils.decryptAesCbc(first, key));
		assertEquals("第一章", CryptoUtils.decryptAesCbc(second, key));
	}

	@Test
	public void failedDigestIsNotTheSourceText() {
		assertNotEquals("abc", CryptoUtils.digestWithCharset("abc", "UTF-8"));
	}
}
