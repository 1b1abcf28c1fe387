/*
 * Runs AudioCacheService against a JDK HttpServer on a free local port, which serves the bytes
 * "audio bytes" for every path. Each test starts the service with a Robolectric ServiceController
 * and sends further commands to the same controller. After each step, drain() runs every
 * IntentService the app has started, one after another, so downloads, saves and loads finish
 * before the assertions. Cache broadcasts are collected in received, with their common prefix cut
 * off, so a test can check their kind and order. tearDown unregisters the receiver, destroys every
 * controller and stops the server.
 */
package com.braratra.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.braratra.iwanfals.AudioCacheService.Extra;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads, saves and loads of the audio cache, through AudioCacheService's intents and helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The receiver strips this prefix, so "...broadcast.SAVED" is recorded as "SAVED".
	 */
	private static final String BROADCAST = "com.braratra.iwanfals.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	/**
	 * Every controller made by start() is kept here so that tearDown can destroy it.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent.getAction().substring(BROADCAST.length()));
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the OS pick a free port, which url() reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "audio bytes".getBytes("UTF-8");
			// The content type depends on the path suffix: "page.html" is served as text/html,
			// which the download test expects the service to refuse, and any other path is served
			// as audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type",
					exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			// The body length is known in advance (11 bytes), so it is sent as a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + action);
		// An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager is a singleton that outlives the test
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for(ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		server.stop(0);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static Intent action(String action, String extra, String value)
	{
		// Builds an explicit intent to AudioCacheService whose action is the common action prefix
		// plus the given name, and adds one string extra.
		return new Intent("com.braratra.iwanfals.AudioCache.action." + action, null,
				RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra(extra, value);
	}

	/** Runs every service the app has started, and those they start, as the system would. */
	@SuppressWarnings("unchecked")
	private void drain() throws Exception
	{
		// The loop takes started services off the shadow application's queue until it is empty, so
		// services started while one of them runs are also run. Each one is loaded by class name
		// and treated as an IntentService, and handleIntent runs its work at once.
		for(Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			Robolectric.buildIntentService((Class<IntentService>)Class.forName(next.getComponent().getClassName()), next)
					.create().handleIntent();
	}

	private ServiceController<AudioCacheService> start(Intent intent) throws Exception
	{
		ServiceController<AudioCacheService> controller =
				Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		services.add(controller);
		drain();
		return controller;
	}

	private void command(ServiceController<AudioCacheService> controller, Intent intent) throws Exception
	{
		controller.withIntent(intent).startCommand(0, 2);
		drain();
	}

	@Test
	public void downloadFetchesIntoCacheThenFindsItCachedOrRefusesHtml() throws Exception
	{
		ServiceController<AudioCacheService> controller = start(action("DOWNLOAD", Extra.FROM_URI, url("song.mp3")));
		AudioCacheService service = controller.get();
		File file = new File(service.getItemFilePath(url("song.mp3")));
		assertEquals(new File(service.getCurrentCacheDir()), file.getParentFile());
		assertEquals("audio bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertTrue(service.getItem(url("song.mp3")).saved);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("song.mp3")).status);
		// After a finished download the service is expected to have left the foreground state.
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second DOWNLOAD of the same URL is expected to report ALREADY_IN_CACHE rather than
		// fetch it again.
		command(controller, action("DOWNLOAD", Extra.FROM_URI, url("song.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
		command(controller, action("DOWNLOAD", Extra.FROM_URI, url("page.html")));
		// The HTML reply is refused: the item is marked ERROR and no file is kept for it.
		assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
		assertFalse(new File(service.getItemFilePath(url("page.html"))).exists());
		assertEquals("[DOWNLOADED, ALREADY_IN_CACHE, ERROR]", received.toString());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception
	{
		// An old "not found" mark is lifted by saving
		app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
				.putBoolean("notfound_saved", true).commit();
		ServiceController<AudioCacheService> controller = start(action("DOWNLOAD", Extra.FROM_URI, url("kept.mp3")));
		command(controller, action("SAVE_CACHE", Extra.FILENAME, "saved"));
		controller.destroy();
		// registerCache("saved", null) is called here so that the fresh service can find the saved
		// cache.
		AudioCacheService.registerCache("saved", null); // as after a restart of the app

		// A START with an empty filename gives a service that does not hold the saved items until
		// switchCache loads them.
		AudioCacheService fresh = start(action("START", Extra.FILENAME, "")).get();
		assertFalse(fresh.isCached(url("kept.mp3")));
		fresh.switchCache("saved", false);
		// The drain runs the load started by switchCache, which sends LOADED.
		drain();
		assertTrue(fresh.isCached(url("kept.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(url("kept.mp3")).status);
		assertEquals("[DOWNLOADED, SAVED, LOADED]", received.toString());
	}

	@Test
	public void loadOfMissingOrMarkedFileGivesError() throws Exception
	{
		try(OutputStream out = app.openFileOutput("marked", Context.MODE_PRIVATE))
		{
			// A freshly constructed map is written, so the file "marked" exists and its ERROR can
			// only come from the notfound_marked preference.
			new AudioCacheMap(1, null).write(out);
		}
		app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
				.putBoolean("notfound_marked", true).commit();
		// Nothing named "missing" was ever written, so this load is expected to fail.
		ServiceController<AudioCacheService> controller = start(action("LOAD_CACHE", Extra.FILENAME, "missing"));
		command(controller, action("LOAD_CACHE", Extra.FILENAME, "marked"));
		assertEquals("[ERROR, ERROR]", received.toString());
	}

	@Test
	public void downloadEndingAfterSwitchGoesIntoTheCacheThatAskedForIt() throws Exception
	{
		ServiceController<AudioCacheService> controller = start(action("START", Extra.FILENAME, ""));
		AudioCacheService service = controller.get();
		service.switchCache("first", false);
		drain();
		// The DOWNLOAD is queued while "first" is current but is not drained until after the
		// switch to "second".
		controller.withIntent(action("DOWNLOAD", Extra.FROM_URI, url("late.mp3"))).startCommand(0, 2);
		service.switchCache("second", false);
		drain();
		assertFalse(service.isCached(url("late.mp3")));
		// The saved "first" cache is read back from the app's private files to show that the late
		// download was recorded there.
		AudioCacheMap first = new AudioCacheMap(1, null);
		try(InputStream in = new FileInputStream(app.getFileStreamPath("first")))
		{
			first.read(in);
		}
		assertTrue(first.isCached(url("late.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("late.mp3")).status);
		assertTrue(new File(first.getFilePath(url("late.mp3"))).exists());
		assertTrue(received.contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
