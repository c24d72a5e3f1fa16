/*
 * Robolectric tests that start the AllPassMC activity, drive the page load and Cordova bridge
 * handshake by hand, and then check the URL loaded into the WebView, the splash dialog's timing,
 * the options menu, the styling of an inserted WebTextView and the copyDatabase JavaScript
 * interface. Each test calls launch first, after makeAppData when the database copy needs the
 * app's data folder. lastJavascript reads back what the app sent to the page. tearDown destroys
 * the activity and deletes the database, its folder and every folder makeAppData created.
 * ShadowFailingAssetInputStream holds a static flag that one test sets around a single copy.
 */
package com.telmeto.allpassmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.WebTextView;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AllPassMCTest {

	/**
	 * Expected page URL without its query; the activity appends uid and HaveNet.
	 */
	private static final String PAGE = "file:///android_asset/www/index1.html";
	private static final File APP_DATA = new File("/data/data/com.telmeto.allpassmc");
	/**
	 * Where copyDatabase is expected to write the database copy.
	 */
	private static final File DB = new File(APP_DATA, "app_database/AllPassMC.db");

	private ActivityController<AllPassMC> controller;
	private AllPassMC activity;
	private WebView webView;
	/** The outermost folder of APP_DATA that the test made, removed afterwards. */
	private File made;

	/**
	 * Starts the app as Android's launcher does. The page then loads and its cordova.js enables
	 * Cordova's bridge in mode 1, which hands the page each statement as a javascript: URL.
	 */
	private void launch() {
		controller = Robolectric.buildActivity(AllPassMC.class).setup();
		activity = controller.get();
		// The WebView is found by id 100, and later shadow calls assume that view is the WebView.
		webView = activity.findViewById(100);
		// Runs posted work so the activity's loadUrl has happened before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(webView).getLastLoadedUrl();
		// The shadow WebView does not load pages itself, so both client callbacks are called here
		// with the URL the activity loaded.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, page, "", "gap_init:1",
				new JsPromptResult(result -> { }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the app's data folder, as Android gives it to the app. */
	private void makeAppData() {
		// Walks up to the highest missing ancestor: if /data exists but /data/data does not, made
		// ends as /data/data.
		for (File f = APP_DATA; !f.exists(); f = f.getParentFile()) {
			made = f;
		}
		APP_DATA.mkdirs();
	}

	/**
	 * Returns the last javascript: URL the app sent, or the page URL if nothing was sent since it
	 * loaded.
	 */
	private String lastJavascript() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		// The database goes first because Files.delete fails on a non-empty folder; deleteIfExists
		// covers tests that never copied.
		Files.deleteIfExists(DB.toPath());
		Files.deleteIfExists(DB.getParentFile().toPath());
		if (made != null) {
			// Deletes from APP_DATA upward through made, e.g. com.telmeto.allpassmc and then
			// /data/data when made is /data/data.
			for (File f = APP_DATA; !f.equals(made.getParentFile()); f = f.getParentFile()) {
				Files.delete(f.toPath());
			}
		}
	}

	private String screenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Formatted as width_height to match the uid query value.
		return dm.widthPixels + "_" + dm.heightPixels;
	}

	@Test
	public void launchWithNetworkLoadsIndex1() throws Exception {
		launch();
		assertEquals(PAGE + "?uid=" + screenSize() + "&HaveNet=1", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface("copyDatabase") instanceof CopyDatabase);
		assertFalse(webView.isVerticalScrollBarEnabled());
		assertFalse(webView.isHorizontalScrollBarEnabled());
		// Opening the asset throws if the loaded page is not packaged.
		activity.getAssets().open("www/index1.html").close();
	}

	@Test
	public void launchWithoutNetworkLoadsIndex() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity loads index.html and sends HaveNet=0.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertEquals("file:///android_asset/www/index.html?uid=" + screenSize() + "&HaveNet=0",
				shadowOf(webView).getLastLoadedUrl());
		activity.getAssets().open("www/index.html").close();
	}

	@Test
	public void splashShowsBgDreamsFor5000Ms() {
		launch();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals(R.drawable.bg_dreams, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
		// At 4990 ms the splash still shows and by 5010 ms it is gone, so it closes within that
		// window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4990));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertFalse(splash.isShowing());
	}

	@Test
	public void menuHoldsSetExitHomeAndSetRunsSetip() {
		launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		int[] ids = {2, 3, 4};
		String[] titles = {"Set", "Exit", "Home"};
		int[] icons = {R.drawable.menu_set, R.drawable.menu_exit, R.drawable.menu_home};
		for (int i = 0; i < 3; i++) {
			assertEquals(ids[i], menu.getItem(i).getItemId());
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			assertEquals(icons[i], shadowOf(menu.getItem(i).getIcon()).getCreatedFromResId());
		}
		// Item 0 is Set, id 2.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("javascript:app.setip()", lastJavascript());
	}

	@Test
	public void menuHomeRunsStart() {
		launch();
		// Id 4 is Home.
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals("javascript:app.start()", lastJavascript());
	}

	@Test
	public void menuExitFinishes() {
		launch();
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webTextViewIsStyledFocusedAndGetsKeyboard() {
		launch();
		WebTextView field = new WebTextView(activity);
		webView.addView(field);
		// Lets the activity react to the new child before its style, focus and keyboard are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) field.getBackground()).getColor());
		assertEquals(Color.BLACK, field.getCurrentTextColor());
		assertTrue(field.isCursorVisible());
		assertTrue(field.isFocused());
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void copyDatabaseCopiesAssetOnceThenCallsBack() throws Exception {
		makeAppData();
		launch();
		CopyDatabase copy = (CopyDatabase) shadowOf(webView).getJavascriptInterface("copyDatabase");
		// The first call copies the asset because no database exists yet.
		copy.copyDatabase("app.start");
		byte[] asset;
		try (InputStream in = activity.getAssets().open("www/db/AllPassMC.db")) {
			asset = in.readAllBytes();
		}
		assertArrayEquals(asset, Files.readAllBytes(DB.toPath()));
		assertEquals("javascript:app.start()", lastJavascript());

		// Overwriting with three bytes shows that a second call leaves an existing file untouched.
		byte[] changed = {1, 2, 3};
		Files.write(DB.toPath(), changed);
		// Resets the last loaded URL so the next assertion proves a fresh callback, not the first
		// one.
		webView.loadUrl(PAGE);
		copy.copyDatabase("app.start");
		assertArrayEquals(changed, Files.readAllBytes(DB.toPath()));
		assertEquals("javascript:app.start()", lastJavascript());
	}

	/** Once failing is set, reading an asset fails, as when the copy breaks off partway. */
	@Implements(AssetManager.AssetInputStream.class)
	public static class ShadowFailingAssetInputStream extends ShadowArscAssetInputStream {
		/**
		 * Static because Robolectric makes one shadow per stream, and this flag outlives the test
		 * unless it is reset.
		 */
		static boolean failing;
		@RealObject
		private AssetManager.AssetInputStream real;

		@Implementation
		protected int read(byte[] b) throws IOException {
			if (failing) {
				throw new IOException("read failed");
			}
			// Uses the three-argument read, which this shadow does not replace, so reads proceed
			// normally while not failing.
			return real.read(b, 0, b.length);
		}
	}

	@Test
	@Config(shadows = ShadowFailingAssetInputStream.class)
	public void copyDatabaseLeavesNoFileWhenTheCopyFails() {
		makeAppData();
		launch();
		CopyDatabase copy = (CopyDatabase) shadowOf(webView).getJavascriptInterface("copyDatabase");
		ShadowFailingAssetInputStream.failing = true;
		copy.copyDatabase("app.start");
		// Reset at once so later asset reads, in this test or others, are not failed.
		ShadowFailingAssetInputStream.failing = false;
		// A failed copy leaves no partial file, and the callback still runs.
		assertFalse(DB.exists());
		assertEquals("javascript:app.start()", lastJavascript());
	}

	@Test
	public void copyDatabaseSendsOnlyADottedIdentifier() {
		makeAppData();
		launch();
		CopyDatabase copy = (CopyDatabase) shadowOf(webView).getJavascriptInterface("copyDatabase");
		copy.copyDatabase(null);
		copy.copyDatabase("alert(1)");
		// Null and a call expression send nothing, so the last URL is still the page from launch.
		assertEquals(PAGE + "?uid=" + screenSize() + "&HaveNet=1", lastJavascript());
		copy.copyDatabase("app.about");
		assertEquals("javascript:app.about()", lastJavascript());
	}
}
