/*
 * Stores a bookmark list and a single bookmark map through PreferenceStore, reads both back as a
 * List and a Map, and checks their fields by value.
 */
package me.sydezo.android.xbase.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.http.CollectionUtils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceStoreTest {

	// as Reader keeps "bookmarks"+bookId (a list) and ReadView "bookmark"+bookId (a map)
	@Test
	public void bookmarksAreKeptAsListAndMap() {
		// init must run before any get or put; it receives the Robolectric application as its
		// Context.
		PreferenceStore.init(RuntimeEnvironment.getApplication());
		Map bookmark = new HashMap();
		bookmark.put("keyIdx", 120);
		bookmark.put("chapterIdx", 3);
		bookmark.put("content", "天色已晚。");
		bookmark.put("createDate", 1700000000000L);
		List bookmarks = new ArrayList();
		bookmarks.add(bookmark);

		assertNull(PreferenceStore.getObject("bookmarks7", null));
		PreferenceStore.putObject("bookmarks7", bookmarks);
		PreferenceStore.putObject("bookmark7", bookmark);

		List savedBookmarks = (List) PreferenceStore.getObject("bookmarks7", null);
		// Index 0 means the one stored map is found again by its content field.
		assertEquals(0, CollectionUtils.indexOf(savedBookmarks, "content", "天色已晚。"));
		Map saved = (Map) PreferenceStore.getObject("bookmark7", null);
		// Numbers are compared through SpanUtils.toInt and parseLong, so the test holds whatever
		// numeric class the store hands back.
		assertEquals(3, SpanUtils.toInt(saved.get("chapterIdx")));
		assertEquals(1700000000000L, SpanUtils.parseLong(saved.get("createDate")));
	}
}
