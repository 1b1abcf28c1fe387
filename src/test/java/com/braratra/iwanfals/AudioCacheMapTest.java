/*
 * Robolectric tests for AudioCacheMap with a limit of two items and a callback that records "key
 * success" strings. Each test fills the map through put, which sets a path and the saved flag. It
 * then idles the main looper so the delete results arrive before they are checked.
 */
package com.braratra.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The cache's size limit, its file deletion, and its stored form. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<String> results = new ArrayList<>();
	/**
	 * Limit 2: the third distinct url pushes one item out.
	 */
	private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> results.add(key + " " + success));

	@Before
	public void setUp()
	{
		// FileDeleteTask's background part runs at once; its result still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private File put(String url, File file) throws IOException
	{
		map.setPath(url, file.getPath());
		map.setSaved(url, true);
		return file;
	}

	@Test
	public void thirdItemPushesOutLeastRecentlyUsedAndDeletesItsFile() throws IOException
	{
		File a = put("a", folder.newFile()), b = put("b", folder.newFile());
		// Touching a makes b the least recently used.
		map.getItem("a");
		put("c", folder.newFile());
		// Runs the pending onPostExecute, which calls the callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[b true]", results.toString());
		assertFalse(b.exists());
		assertTrue(a.exists() && map.isCached("a") && map.contains("c") && !map.contains("b"));
	}

	@Test
	public void undeletableFileOfPushedOutItemReportsFalse() throws IOException
	{
		// File.delete cannot remove a folder that holds a file, so the result is false and the
		// folder stays.
		File dir = put("a", folder.newFolder());
		new File(dir, "inside").createNewFile();
		put("b", folder.newFile());
		// Nothing touched a after b was added, so adding c pushes a out.
		put("c", folder.newFile());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[a false]", results.toString());
		assertTrue(dir.exists());
	}

	@Test
	public void writtenItemsReadBackAndMergeKeepsOwnItems() throws IOException
	{
		map.update("a", 7, CacheItem.Status.DOWNLOADED);
		// update set size and status, and put adds path and saved, so all four fields go through
		// write and read.
		put("a", new File("/x/a.mp3"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(9, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem item = read.getItem("a");
		assertEquals("/x/a.mp3 7 true DOWNLOADED", item.path + " " + item.size + " " + item.saved + " " + item.status);

		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setStatus("a", CacheItem.Status.ERROR);
		other.setStatus("b", CacheItem.Status.QUEUED);
		// read already holds a, so only b is taken from other; a keeps DOWNLOADED rather than
		// ERROR.
		read.merge(other);
		assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("a").status);
		assertEquals(CacheItem.Status.QUEUED, read.getItem("b").status);
		try
		{
			// Text that is not JSON surfaces as IOException.
			read.read(new ByteArrayInputStream("not json".getBytes("UTF-8")));
			fail();
		}
		catch(IOException expected) { }
	}

	@Test
	public void generatedPathAvoidsAnExistingFile() throws IOException
	{
		// The query is dropped from the last path segment, so the name is song.mp3 in the cache
		// folder.
		String first = map.generatePath("http://host/dir/song.mp3?x=1");
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
		new File(first).getParentFile().mkdirs();
		new File(first).createNewFile();
		// With song.mp3 now present, the next free name is song_1.mp3, whatever folder the url
		// names.
		String second = map.generatePath("http://host/other/song.mp3");
		assertEquals(new File(map.getDirectory(), "song_1.mp3").getPath(), second);
	}
}
