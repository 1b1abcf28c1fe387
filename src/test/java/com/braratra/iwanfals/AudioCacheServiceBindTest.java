/*
 * Both tests drive one AudioCacheService instance directly through a Robolectric ServiceController
 * and through the AudioCacheControl that its onBind hands back. The first test works on the
 * control alone and checks the order of the status-listener reports. The second test points two
 * cache entries at a real file and a non-empty folder, then sends a DELETE for each. It delivers
 * the results by idling the main looper and compares the broadcasts received with what is left in
 * the cache.
 */
package com.braratra.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A bound client's use of AudioCacheService, and DELETE of a cached item. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceBindTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The same Intent is used for onBind and for both DELETE commands, so each putExtra below
	 * overwrites FROM_URI on that one object before it is sent.
	 */
	private final Intent delete = new Intent("com.braratra.iwanfals.AudioCache.action.DELETE", null,
			RuntimeEnvironment.getApplication(), AudioCacheService.class);
	private final ServiceController<AudioCacheService> controller =
			Robolectric.buildService(AudioCacheService.class, delete).create();

	@SuppressWarnings("unchecked")
	private AudioCacheControl bind()
	{
		// onBind returns an IBinder, so the cast is unchecked; the test relies on the service
		// returning a ServiceBinder that wraps its AudioCacheControl.
		return ((ServiceBinder<AudioCacheControl>)controller.get().onBind(delete)).getService();
	}

	@Test
	public void boundControlSetsAndReadsItemsAndReportsStatusChanges()
	{
		AudioCacheControl control = bind();
		List<String> heard = new ArrayList<>();
		// Each report is recorded as "url status". setItemSaved adds nothing to the expected list,
		// so only updateItem and setItemStatus are expected to notify.
		control.setStatusListener((url, status) -> heard.add(url + " " + status));
		control.setItemSaved("u", true);
		control.updateItem("u", 5, CacheItem.Status.DOWNLOADED);
		control.setItemStatus("u", CacheItem.Status.READY);
		assertTrue(control.isCached("u"));
		assertEquals(5, control.getItem("u").size);
		assertEquals("[u DOWNLOADED, u READY]", heard.toString());
	}

	@Test
	public void deleteRemovesTheFileOrReportsItUndeletable() throws Exception
	{
		// AsyncTask background work now runs at once on the calling thread; anything posted to the
		// main looper still waits for the idle call further down.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.braratra.iwanfals.AudioCache.broadcast.DELETED");
		filter.addAction("com.braratra.iwanfals.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The action is cut after its last dot, so "...broadcast.DELETED" becomes
				// "DELETED". The error extra is appended after it and reads null on a success.
				received.add(intent.getAction().replaceFirst(".*\\.", "") + " "
						+ intent.getStringExtra(AudioCacheService.Extra.ERROR_MESSAGE));
			}
		}, filter);
		AudioCacheControl control = bind();
		File file = folder.newFile(), dir = folder.newFolder();
		// The file inside keeps the folder non-empty, and the test expects that to make deleting
		// "stuck" fail.
		new File(dir, "inside").createNewFile();
		// currentCache is reached directly to pin each URL to a chosen path before it is marked
		// saved.
		controller.get().currentCache.setPath("song", file.getPath());
		controller.get().currentCache.setPath("stuck", dir.getPath());
		control.setItemSaved("song", true);
		control.setItemSaved("stuck", true);

		controller.withIntent(delete.putExtra(AudioCacheService.Extra.FROM_URI, "song")).startCommand(0, 1);
		controller.withIntent(delete.putExtra(AudioCacheService.Extra.FROM_URI, "stuck")).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(control.isCached("song"));
		assertEquals(CacheItem.Status.READY, control.getItem("song").status);
		assertTrue(control.isCached("stuck"));
		// The DELETE commands are recorded in the order they were sent; only the failed one
		// carries a message, which names the folder path.
		assertEquals("[DELETED null, ERROR Unable to delete the file " + dir.getPath() + "]", received.toString());
	}
}
