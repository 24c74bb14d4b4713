/*
 * Tests the library tab of MainActivity under Robolectric, using a database and files that each
 * test seeds itself. Each test calls TestSupport.resetDevice, adds videos through store, opens the
 * activity with openLibrary, and reads the grid through item or its laid-out children. Broadcasts
 * and clicks are followed by idling the main looper so that their effects land before the
 * assertions.
 */
package com.taldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renberia.R;
import com.taldatia.database.DataHelper;
import com.taldatia.entity.Video;
import com.taldatia.entity.VideoDetails;
import com.taldatia.service.DownloadService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Set by openLibrary and read by item and the tests; JUnit builds a new instance for each
	 * test, so nothing carries over between tests.
	 */
	MainActivity main;
	FragmentLibrary library;
	GridView grid;

	/**
	 * Adds a video for the given network id with a 2 MB file size. When finished is true it also
	 * marks the row done in the database, flags the object completed and writes a small file at
	 * its path, so only finished videos have a file on disk.
	 */
	private Video store(DataHelper data, int network, boolean finished) throws Exception {
		Video video = new Video();
		video.setUrl("http://127.0.0.1:9/clip" + network + ".mp4");
		video.setNetwork(network);
		VideoDetails details = new VideoDetails();
		details.setFileSize(2 * 1024 * 1024);
		video.setDetails(details);
		data.addVideo(video);
		if (finished) {
			data.setVideoField(video.getId(), "progress", "100");
			data.setVideoField(video.getId(), "downloading", "0");
			video.setCompleted(true);
			FileUtils.writeStringToFile(new File(video.getFilePath()), "video", "UTF-8");
		}
		return video;
	}

	/**
	 * Picks the library fragment by its tab index, then idles the main looper every 10 ms until
	 * the grid has an adapter. After 500 rounds (about five seconds) it stops waiting without
	 * failing, and a later assertion fails instead.
	 */
	private void openLibrary() throws Exception {
		main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		library = (FragmentLibrary) main.getSupportFragmentManager().getFragments().get(App.TAB_LIBRARY);
		grid = library.videoList;
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Builds a fresh view with nothing to recycle, so it shows the adapter's current data rather
	 * than a laid-out child.
	 */
	private View item(int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void listShowsFinishedNewestFirstThenProgressAndFinish() throws Exception {
		TestSupport.resetDevice();
		DataHelper data = new DataHelper(RuntimeEnvironment.getApplication());
		store(data, 1, true);
		Video newest = store(data, 3, true);
		Video running = store(data, 5, false);
		openLibrary();
		// Only the two finished videos are listed at first; the unfinished network 5 video is not
		// shown yet.
		assertEquals(2, grid.getAdapter().getCount());
		// Newest first: network 3, stored after network 1, heads the list and shows the ic_3 icon.
		assertEquals(newest.getId(), library.adapter.getItem(0).getId());
		ImageView icon = (ImageView) item(0).findViewById(R.id.networkIcon);
		assertEquals(R.drawable.ic_3, shadowOf(icon.getDrawable()).getCreatedFromResId());

		running.setProgress(50);
		// A progress update sent through the context, then one sent through LocalBroadcastManager
		// while the fragment's adapter field is null, must both leave the list at two rows.
		main.sendBroadcast(new Intent(DownloadService.PROGRESS_ACTION).putExtra("video", running));
		shadowOf(Looper.getMainLooper()).idle();
		library.adapter = null;
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(DownloadService.PROGRESS_ACTION).putExtra("video", running));
		shadowOf(Looper.getMainLooper()).idle();
		library.adapter = (FragmentLibrary.VideoListAdapter) grid.getAdapter();
		assertEquals(2, grid.getAdapter().getCount());
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(DownloadService.PROGRESS_ACTION).putExtra("video", running));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the adapter field is restored, the next local update adds the running video as the
		// top row.
		assertEquals(3, grid.getAdapter().getCount());
		View progressItem = item(0);
		ProgressBar bar = (ProgressBar) progressItem.findViewById(R.id.progressDownload);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Fifty percent of the 2 MB set in store is 1 MB, hence "50% - 1 MB/2 MB".
		assertEquals(50, bar.getProgress());
		assertEquals("50% - 1 MB/2 MB", ((TextView) progressItem.findViewById(R.id.statusDownload)).getText().toString());

		// The database is marked done, as store does for finished videos, before the finish
		// broadcast reaches the list.
		data.setVideoField(running.getId(), "progress", "100");
		data.setVideoField(running.getId(), "downloading", "0");
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(DownloadService.FINISH_ACTION).putExtra("video", running));
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing keeps the row as a third entry but hides its progress bar.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(View.GONE, item(0).findViewById(R.id.progressDownload).getVisibility());
	}

	@Test
	public void thumbnailPlaysShareSendsAndLongPressDeletes() throws Exception {
		TestSupport.resetDevice();
		DataHelper data = new DataHelper(RuntimeEnvironment.getApplication());
		Video older = store(data, 2, true);
		Video video = store(data, 4, true);
		openLibrary();
		// The first laid-out child is network 4, the newest video; this one row serves all three
		// gestures.
		View row = grid.getChildAt(0);

		row.findViewById(R.id.galeryThumbnail).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		// The captured intent starts a real PlayerActivity, whose VideoView must get the video's
		// file path.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		assertEquals(video.getFilePath(), shadowOf((VideoView) player.findViewById(R.id.playerView)).getVideoPath());

		row.findViewById(R.id.btShare).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/*", share.getType());
		assertEquals(Uri.fromFile(new File(video.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));

		((ImageView) row.findViewById(R.id.galeryThumbnail)).performLongClick();
		// The long press opens a three-item list whose third item is Delete; choosing it must
		// remove the file, the database row and the grid entry, leaving only the older video.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		assertEquals("Delete", menu.getListView().getAdapter().getItem(2).toString());
		shadowOf(menu.getListView()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(video.getFilePath()).exists());
		assertNull(data.getVideoById(video.getId()));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(older.getId(), library.adapter.getItem(0).getId());
	}

	@Test
	public void tappingDownloadNotificationOpensLibraryTab() {
		TestSupport.resetDevice();
		Video video = new Video();
		// The id is set by hand because the notification is read back under that same id.
		video.setId(43);
		video.setUrl("http://127.0.0.1:9/clip.mp4");
		video.setNetwork(1);
		video.setDetails(new VideoDetails());
		// handleIntent runs the service's work on the test thread, so the notification exists when
		// the next line asks for it.
		Robolectric.buildIntentService(DownloadService.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("video", video))
				.create().handleIntent();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(43);
		// The saved intent is what a tap would send; starting MainActivity with it must select the
		// library page in both the pager and the action bar.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		main = TestSupport.startMain(tap);
		assertEquals(App.TAB_LIBRARY, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		assertTrue(main.getActionBar().getSelectedNavigationIndex() == App.TAB_LIBRARY);
	}
}
