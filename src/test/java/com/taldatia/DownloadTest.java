/*
 * Exercises the download path under Robolectric against a local HTTP server holding a 3000-byte
 * clip and a 4×4 PNG cover: the details screen, handing the chosen video back to MainActivity,
 * running DownloadService to a saved file, failure notifications, and a service stopped
 * mid-transfer. Local broadcasts of the service's three actions are collected in sent, and
 * AsyncTasks run inline so background loads finish on the calling thread.
 */
package com.taldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.VideoView;

import com.renberia.R;
import com.sun.net.httpserver.HttpServer;
import com.taldatia.database.DataHelper;
import com.taldatia.entity.Video;
import com.taldatia.entity.VideoDetails;
import com.taldatia.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	HttpServer server;
	/**
	 * Each byte holds its index cast to byte, so a dropped or reordered chunk fails the file
	 * compare; 3000 bytes over 1024 is 2.93, shown as 2.9 KB.
	 */
	byte[] clip = new byte[3000];
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so sent starts empty each time and fills in delivery
	 * order.
	 */
	List<Intent> sent = new ArrayList<Intent>();

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < clip.length; i++) {
			clip[i] = (byte) i;
		}
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		// The cover is a real PNG so the thumbnail task can decode it into a non-null bitmap.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
		Map<String, byte[]> bodies = new HashMap<String, byte[]>();
		bodies.put("/clip.mp4", clip);
		bodies.put("/cover.png", cover.toByteArray());
		server = TestSupport.serve(bodies);
		// Runnable::run makes each AsyncTask's background work run on the thread that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter(DownloadService.PROGRESS_ACTION);
		filter.addAction(DownloadService.FINISH_ACTION);
		filter.addAction(DownloadService.NOT_FOUND_ACTION);
		// LocalBroadcastManager posts deliveries to the main looper, which is why broadcasts idles
		// it before reading sent.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * The details size equals the clip length; id 0 is for videos passed through MainActivity,
	 * which then carry their stored id, while tests driving DownloadService directly pass ids that
	 * double as the notification ids they look up.
	 */
	private Video video(String path, int id) {
		Video video = new Video();
		video.setId(id);
		video.setUrl(TestSupport.url(server, path));
		video.setCoverPath(TestSupport.url(server, "/cover.png"));
		video.setNetwork(4);
		VideoDetails details = new VideoDetails();
		details.setFileSize(clip.length);
		video.setDetails(details);
		return video;
	}

	private List<String> broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent i : sent) {
			actions.add(i.getAction());
		}
		return actions;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void detailsScreenShowsCoverAndDetailsPreviewsAndHandsVideoBack() {
		TestSupport.resetDevice();
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		String url = TestSupport.url(server, "/clip.mp4");
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		// Metadata is keyed by the exact URL data source with no headers, so only a retriever
		// opened on that URL gets 125000 ms, MP4 and 640 by 360.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		Video found = video("/clip.mp4", 0);
		// Details are cleared so the screen has to read them; 125000 ms is 125 s, shown as 02:05,
		// and the size shown matches the served 3000 bytes.
		found.setDetails(null);
		main.setCurrentVideoDownload(found);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();

		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, opened.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((BitmapDrawable) screen.videoThumbnail.getDrawable()).getBitmap());
		assertEquals("video/mp4", screen.videoType.getText().toString());
		assertEquals("2.9 KB", screen.videoSize.getText().toString());
		assertEquals("02:05", screen.videoDuration.getText().toString());
		assertEquals("640x360", screen.videoResolution.getText().toString());
		assertEquals(View.GONE, screen.loadingContainer.getVisibility());
		assertEquals(View.VISIBLE, screen.downloadContainer.getVisibility());

		// The video is not completed, so the player is handed the remote URL.
		screen.btPlay.performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.playerView)).getVideoPath());

		// Download ends the screen with result code 1 and a Video whose details carry the clip
		// size, and logs the download event with the site label.
		screen.btDownload.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, shadowOf(screen).getResultCode());
		Video back = (Video) shadowOf(screen).getResultIntent().getSerializableExtra("video");
		assertEquals(clip.length, back.getDetails().getFileSize());
		assertTrue(TestSupport.logged("EasyTracker", "action=download, label=Vimeo"));
	}

	@Test
	public void downloadStoresVideoRunsServiceAndSavesFile() throws Exception {
		TestSupport.resetDevice();
		MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
		Video video = video("/clip.mp4", 0);
		main.setCurrentVideoDownload(video);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		// Feeding result 1 back makes MainActivity switch to the library tab and start
		// DownloadService with the video it stored.
		shadowOf(main).receiveResult(opened.intent, 1, new Intent().putExtra("video", video));

		assertEquals(App.TAB_LIBRARY, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		Video stored = (Video) started.getSerializableExtra("video");
		DataHelper data = new DataHelper(main);
		// The stored path is the download directory plus social_, the id and .mp4, and the video
		// is not yet listed as downloaded before the service runs.
		assertEquals(App.getDownloadDirectoryPath() + "/social_" + stored.getId() + ".mp4",
				data.getVideoById(stored.getId()).getPath());
		assertTrue(data.getDownloadedVideos().isEmpty());

		IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, started);
		// handleIntent runs the download on the test thread, so the file, broadcasts and database
		// are final when it returns.
		service.create().handleIntent();
		assertArrayEquals(clip, FileUtils.readFileToByteArray(new File(stored.getFilePath())));
		assertEquals(DownloadService.PROGRESS_ACTION, broadcasts().get(0));
		// Progress comes first and finish last; the record ends at 100 and no longer downloading.
		assertEquals(DownloadService.FINISH_ACTION, broadcasts().get(broadcasts().size() - 1));
		Video done = data.getVideoById(stored.getId());
		assertEquals(100, done.getProgress());
		assertFalse(done.isDownloading());
		Notification n = notification(stored.getId());
		assertEquals("Download completed: Vimeo", shadowOf(n).getContentTitle());
		assertFalse(shadowOf(n).isOngoing());
		// The completed notification is not ongoing and outlives the service's destroy.
		service.destroy();
		assertNotNull(notification(stored.getId()));
	}

	@Test
	public void missingFileOrServerErrorSendsFailureNotification() {
		TestSupport.resetDevice();
		// The server has no body for this path, so the service ends with NOT_FOUND, never FINISH,
		// and a failure notification that stops being ongoing after destroy.
		Video video = video("/gone.mp4", 41);
		IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class,
				new Intent(app, DownloadService.class).putExtra("video", video));
		service.create().handleIntent();
		assertEquals(DownloadService.NOT_FOUND_ACTION, broadcasts().get(broadcasts().size() - 1));
		assertFalse(broadcasts().contains(DownloadService.FINISH_ACTION));
		assertEquals("Download failed: Vimeo", shadowOf(notification(41)).getContentTitle());
		assertEquals("The video could not be downloaded", shadowOf(notification(41)).getContentText());
		service.destroy();
		assertFalse(shadowOf(notification(41)).isOngoing());

		// Length -1 sends a 500 with no body; that also fails without FINISH.
		server.createContext("/broken.mp4", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		Robolectric.buildIntentService(DownloadService.class,
				new Intent(app, DownloadService.class).putExtra("video", video("/broken.mp4", 44))).create().handleIntent();
		assertFalse(broadcasts().contains(DownloadService.FINISH_ACTION));
		assertEquals("Download failed: Vimeo", shadowOf(notification(44)).getContentTitle());
	}

	@Test
	public void serviceStoppedMidwayOnUnsizedBodyDeletesPartialFile() throws Exception {
		TestSupport.resetDevice();
		Video video = video("/slow.mp4", 42);
		// Final so the server's handler, on another thread, can watch the partial file and stop
		// the service.
		final File file = new File(video.getFilePath());
		final IntentServiceController<DownloadService> service = Robolectric.buildIntentService(
				DownloadService.class, new Intent(app, DownloadService.class).putExtra("video", video)).create();
		server.createContext("/slow.mp4", exchange -> {
			// Length 0 makes the JDK server send a chunked body with no size; after the first 1024
			// bytes the handler waits up to 500 × 10 ms for them to reach the file, then calls
			// onDestroy while handleIntent is still reading.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(clip, 0, 1024);
			out.flush();
			for (int i = 0; i < 500 && file.length() < 1024; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			service.get().onDestroy();
			out.write(clip, 1024, clip.length - 1024);
			exchange.close();
		});
		service.handleIntent();
		// After the stop the partial file is gone, progress is 0 and no FINISH was sent.
		assertFalse(file.exists());
		assertEquals(0, service.get().getVideo().getProgress());
		assertFalse(broadcasts().contains(DownloadService.FINISH_ACTION));
	}

}
