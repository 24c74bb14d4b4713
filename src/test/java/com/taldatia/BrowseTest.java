/*
 * Drives the browse tab under Robolectric: the site grid, loading a site with its progress bar and
 * injected scripts, the go-to-URL dialog, refresh and back handling, links arriving by VIEW or
 * SEND intents, pausing page videos on a broadcast, and the page's JavaScript bridge opening the
 * download screen. Each test begins with start, which resets the device and builds a fresh
 * MainActivity.
 */
package com.taldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renberia.R;
import com.taldatia.client.JavaScriptInterface;
import com.taldatia.entity.Video;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	MainActivity activity;
	FragmentBrowse browse;
	WebView browser;

	/**
	 * Keeps the fragment and its WebView so assertions can read the shadow's last loaded URL and
	 * clients; calling it again replaces all three with those of a new activity.
	 */
	private void start(Intent intent) {
		TestSupport.resetDevice();
		activity = TestSupport.startMain(intent);
		browse = activity.getFragmentBrowse();
		browser = browse.browser;
	}

	/**
	 * Builds a cell straight from the grid's adapter without laying the grid out; tests click that
	 * returned view.
	 */
	private View grid(int position) {
		GridView grid = (GridView) browse.getView().findViewById(R.id.networkList);
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Opens the go-to-URL dialog, types the address and presses the given button; idling the main
	 * looper lets work posted by the click run before the caller asserts.
	 */
	private void goTo(String url, int button) {
		browse.getView().findViewById(R.id.btGoToURL).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.inputUrl)).setText(url);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridShowsEachEnabledSiteWithNameAndIcon() {
		start(new Intent(Intent.ACTION_MAIN));
		// The fourth cell must show its site name and an icon drawable made from the matching
		// resource.
		View item = grid(3);
		assertEquals("Vimeo", ((TextView) item.findViewById(R.id.dscNetwork)).getText());
		ImageView icon = (ImageView) item.findViewById(R.id.icNetwork);
		assertEquals(R.drawable.ic_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingSiteLoadsItThenInjectsJQueryAndItsScript() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		grid(0).performClick();
		assertEquals("https://m.facebook.com/", shadowOf(browser).getLastLoadedUrl());
		assertEquals("Facebook", browse.networkTitle.getText());
		assertEquals(View.VISIBLE, browse.webFrame.getVisibility());
		assertEquals(View.GONE, browse.buttonSet.getVisibility());

		ProgressBar progress = browse.webProgress;
		// The chrome client drives the progress bar: visible with value 40 at 40, hidden at 100.
		shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// Clearing the log first means only lines written by onPageFinished are counted: exactly
		// two under tag D, the first naming jQuery.
		ShadowLog.clear();
		shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://m.facebook.com/");
		assertEquals(View.VISIBLE, browser.getVisibility());
		List<ShadowLog.LogItem> injected = ShadowLog.getLogsForTag("D");
		assertEquals(2, injected.size());
		assertTrue(injected.get(0).msg.contains("jQuery"));
		InputStream script = RuntimeEnvironment.getApplication().getAssets().open("facebook.js");
		// readLines drops the line breaks, so the expected script is the asset joined with nothing
		// between lines, and it must contain the bridge call the page uses to start downloads.
		String expected = String.join("", IOUtils.readLines(script, "UTF-8"));
		assertTrue(expected.contains("Android.startDownload("));
		assertEquals("javascript:" + expected, shadowOf(browser).getLastLoadedUrl());
	}

	@Test
	public void goToUrlBrowsesSupportedTostsUnsupportedAndCancels() {
		start(new Intent(Intent.ACTION_MAIN));
		// Cancel comes first: the dialog closes and nothing loads; then an unsupported address
		// only toasts; then a supported one loads and sets the site title.
		goTo("https://www.dailymotion.com/video/x1", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(browser).getLastLoadedUrl());

		goTo("https://example.org/clip", DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.notice_unsupported_url), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getLastLoadedUrl());

		goTo("https://www.dailymotion.com/video/x1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://www.dailymotion.com/video/x1", shadowOf(browser).getLastLoadedUrl());
		assertEquals("Dailymotion", browse.networkTitle.getText());
	}

	@Test
	public void refreshReloadsAndBackWalksHistoryThenFrameThenLeaves() {
		start(new Intent(Intent.ACTION_MAIN));
		grid(2).performClick();
		browse.btRefresh.performClick();
		assertEquals(1, shadowOf(browser).getReloadInvocations());

		// Back first walks WebView history, then with no history closes the web frame back to the
		// grid, and only a third press finishes the activity.
		shadowOf(browser).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		shadowOf(browser).setCanGoBack(false);
		activity.onBackPressed();
		assertEquals(View.GONE, browse.webFrame.getVisibility());
		assertEquals(View.VISIBLE, browse.buttonSet.getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		start(new Intent(Intent.ACTION_MAIN));
		grid(2).performClick();
		// On a fresh activity, btBefore closes the frame in one click.
		browse.btBefore.performClick();
		assertEquals(View.GONE, browse.webFrame.getVisibility());
	}

	@Test
	public void sharedAndOpenedLinksStartOnTheirSite() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vimeo.com/123"));
		// Checks that exactly one activity answers the VIEW link, and later the text SEND, before
		// starting with it.
		List<?> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
		assertEquals(1, handlers.size());
		start(view);
		assertEquals("https://vimeo.com/123", shadowOf(browser).getLastLoadedUrl());
		assertEquals("Vimeo", browse.networkTitle.getText());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "https://www.tumblr.com/post/1");
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).size());
		start(send);
		assertEquals("https://www.tumblr.com/post/1", shadowOf(browser).getLastLoadedUrl());

		// An unsupported VIEW link toasts and leaves the frame hidden.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/v")));
		assertEquals(activity.getString(R.string.notice_unsupported_url), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, browse.webFrame.getVisibility());
	}

	@Test
	public void anotherPlayerStartingPausesPageVideos() {
		start(new Intent(Intent.ACTION_MAIN));
		grid(1).performClick();
		// The broadcast arrives only after idling; the fragment then loads a script that calls
		// pause on the page's videos.
		activity.sendBroadcast(new Intent("android.media.IMediaPlayer.videoexist"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(browser).getLastLoadedUrl().contains("d[i].pause()"));
	}

	@Test
	public void pageVideoOpensDownloadScreenOnce() {
		start(new Intent(Intent.ACTION_MAIN));
		grid(3).performClick();
		// Gets the object registered under the name Android so the test can call the bridge as the
		// page would.
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(browser).getJavascriptInterface("Android");
		page.startDownload("http://127.0.0.1:9/v.mp4", "http://127.0.0.1:9/c.jpg", 4);
		// The first call opens DownloadActivity with a Video carrying the URL and network passed
		// in.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), opened.getComponent().getClassName());
		Video video = (Video) opened.getSerializableExtra("video");
		assertEquals("http://127.0.0.1:9/v.mp4", video.getUrl());
		assertEquals(4, video.getNetwork());

		// While App reports the download screen resumed, a second call opens nothing; the pause is
		// reported before the check so later calls are not held back by it.
		App.downloadActivityResumed();
		page.startDownload("http://127.0.0.1:9/v.mp4", "http://127.0.0.1:9/c.jpg", 4);
		App.downloadActivityPaused();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// After the WebView moves to a page outside the supported sites, the call is ignored as
		// well.
		browser.loadUrl("https://example.org/");
		page.startDownload("http://127.0.0.1:9/v.mp4", "http://127.0.0.1:9/c.jpg", 4);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
