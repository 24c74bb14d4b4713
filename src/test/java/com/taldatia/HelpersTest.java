/*
 * Covers small helpers under Robolectric: the rate prompt and its precedence over the promo
 * dialog, the promo dialog that ExternalAdJSON fetches from a local server, the keyboard callbacks
 * of the main view pager, and static App checks. Promo tests serve the ads map and read dialogs
 * through ShadowAlertDialog.
 */
package com.taldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.renberia.R;
import com.sun.net.httpserver.HttpServer;
import com.taldatia.utils.AppRater;
import com.taldatia.utils.ExternalAdJSON;
import com.taldatia.utils.KeyboardDetectorViewPager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * The server reads this map when requests arrive, so putting or removing the entry between
	 * calls changes what the next fetch gets.
	 */
	Map<String, byte[]> ads = new HashMap<String, byte[]>();

	/**
	 * ExternalAdJSON.URL is static, so pointing it at the local server affects every later fetch;
	 * each test stops the server it gets.
	 */
	private HttpServer adServer() throws Exception {
		TestSupport.resetDevice();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = TestSupport.serve(ads);
		ExternalAdJSON.URL = TestSupport.url(server, "/appad.php");
		return server;
	}

	/**
	 * Builds one ad as JSON with the given id, force and block; title, message, target URL and
	 * button labels stay fixed.
	 */
	private void ad(String id, boolean force, boolean block) {
		ads.put("/appad.php", ("{\"id\":\"" + id + "\",\"package\":\"com.other\",\"force\":" + force + ",\"block\":" + block
				+ ",\"title\":\"New app\",\"message\":\"Try it\",\"url\":\"http://127.0.0.1:9/app\",\"icon\":\"\","
				+ "\"language\":\"en\",\"str_yes\":\"Yes\",\"str_no\":\"No\"}").getBytes());
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creating ExternalAdJSON starts the fetch; after idling, the latest dialog is returned, which
	 * is the previous one when nothing new showed, hence the assertSame checks.
	 */
	private AlertDialog show(Context context) {
		new ExternalAdJSON(context);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rateDialogShowsWhenDueInsteadOfPromo() throws Exception {
		HttpServer server = adServer();
		ad("a1", false, false);
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// The first call only counts launch 1; the prefs are then set to 6 launches with the first
		// 4 days back, so starting MainActivity makes the 7th launch past the 3-day mark.
		assertFalse(AppRater.app_launched(RuntimeEnvironment.getApplication()));
		assertEquals(1, rater.getLong("launch_count", 0));
		rater.edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();

		TestSupport.lastQuery = null;
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.rate_txt), shadowOf(dialog).getMessage().toString());
		// lastQuery stays null, so no ad request was made while the rate dialog showed.
		assertNull(TestSupport.lastQuery);

		// Later resets the count to 0; setting 6 gives 7 on the next call and the dialog returns;
		// rating opens the store page and stops further prompts.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, rater.getLong("launch_count", -1));
		rater.edit().putLong("launch_count", 6).commit();
		assertTrue(AppRater.app_launched(main));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.renberia", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(AppRater.app_launched(main));
		server.stop(0);
	}

	@Test
	public void promoShowsOnceUnlessForcedBlocksAndSkipsBadJson() throws Exception {
		HttpServer server = adServer();
		ad("a2", false, false);
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		// The ad request carries the app package and language as query parameters.
		assertEquals("package=com.renberia&language=en", TestSupport.lastQuery);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New app", shadowOf(dialog).getTitle().toString());
		assertEquals("Try it", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// After No, the same id gives no new dialog.
		assertSame(dialog, show(main));

		// Forced and blocking, the same id shows again, with the negative button gone and no
		// cancelling; Yes opens the ad URL.
		ad("a2", true, true);
		AlertDialog forced = show(main);
		assertTrue(forced != dialog && forced.isShowing());
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());
		click(forced, DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://127.0.0.1:9/app", shadowOf(main).getNextStartedActivity().getDataString());

		// JSON without the other fields, a missing body, and a new forced ad while the activity is
		// finishing each leave the forced dialog as the latest.
		ads.put("/appad.php", "{\"id\":\"a3\"}".getBytes());
		assertSame(forced, show(main));
		ads.remove("/appad.php");
		assertSame(forced, show(main));
		ad("a4", true, false);
		main.finish();
		assertSame(forced, show(main));
		server.stop(0);
	}

	@Test
	public void pagerTellsKeyboardShownAndHiddenPastAThirdOfRoot() {
		TestSupport.resetDevice();
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		KeyboardDetectorViewPager pager = (KeyboardDetectorViewPager) main.findViewById(R.id.viewPager);
		final StringBuilder told = new StringBuilder();
		pager.addKeyboardStateChangedListener(new KeyboardDetectorViewPager.IKeyboardChanged() {
			public void onKeyboardShown() {
				told.append("shown ");
			}

			public void onKeyboardHidden() {
				told.append("hidden ");
			}
		});
		// height - third + 10 shrinks by less than a third and must stay silent; - 10 shrinks past
		// it and reports shown; height + third + 10 then grows past a third and reports hidden.
		int height = pager.getHeight();
		int third = pager.getRootView().getHeight() / 3;
		int width = View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY);
		pager.measure(width, View.MeasureSpec.makeMeasureSpec(height - third + 10, View.MeasureSpec.EXACTLY));
		pager.measure(width, View.MeasureSpec.makeMeasureSpec(height - third - 10, View.MeasureSpec.EXACTLY));
		pager.measure(width, View.MeasureSpec.makeMeasureSpec(height + third + 10, View.MeasureSpec.EXACTLY));
		assertEquals("shown hidden ", told.toString());
	}

	@Test
	public void appHelpers() {
		Context context = RuntimeEnvironment.getApplication();
		// Online at first, offline once the active network is cleared.
		assertTrue(App.checkOnlineState(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(App.checkOnlineState(context));
		assertTrue(App.isValidDomain("https://vimeo.com/1"));
		// A host with a space and a bare word both fail the domain check.
		assertFalse(App.isValidDomain("https://bad host/"));
		assertFalse(App.isValidDomain("vimeo"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenbeRia", App.getDownloadDirectoryPath());
	}
}
