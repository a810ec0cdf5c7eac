/*
 * Writes chapter text through JsonStore to a path under StorageUtils' directory. It checks that
 * the raw file does not hold the text as written, while JsonStore.readString gives it back
 * unchanged.
 */
package me.sydezo.android.xbase.util;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonStoreTest {

	// as ReadView caches a chapter: StorageUtils.getDirectory(chapterDirName) + chapterId
	@Test
	public void chapterTextIsWrittenEncodedAndReadBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = StorageUtils.getDirectory("xmxs/chapter") + "1001";
		String content = "第一章 开始\n　　天色已晚。";

		// Null here shows the path starts out unwritten.
		assertNull(JsonStore.readString(path));
		JsonStore.writeString(path, content);

		assertTrue(JsonStore.isStored(path));
		assertNotEquals(content, StorageUtils.readText(path));
		assertEquals(content, JsonStore.readString(path));
	}
}
