/*
 * Launches MainActivity from the package's launcher intent and checks its start-up state: two
 * action bar tabs kept in step with a KeyboardDetectorViewPager, a five-entry site grid on the
 * browse page, and the ad and tracker calls.
 */
package com.taldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.renberia.R;
import com.taldatia.utils.KeyboardDetectorViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsWithTabsOverPagerAndSiteGrid() {
		TestSupport.resetDevice();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.renberia");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Browse", bar.getTabAt(0).getText());
		assertEquals("Library", bar.getTabAt(1).getText());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertTrue(pager instanceof KeyboardDetectorViewPager);
		// Selection runs both ways: choosing a tab moves the pager, and moving the pager selects
		// the tab.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(App.TAB_LIBRARY, pager.getCurrentItem());
		pager.setCurrentItem(App.TAB_BROWSE);
		assertEquals(App.TAB_BROWSE, bar.getSelectedNavigationIndex());

		GridView grid = (GridView) activity.getFragmentBrowse().getView().findViewById(R.id.networkList);
		assertEquals(5, grid.getAdapter().getCount());
		// AdView and EasyTracker only write log lines under their own tags, so scanning ShadowLog
		// through TestSupport.logged is how the test sees that they ran.
		assertTrue(TestSupport.logged("AdView", "loadAd"));
		assertTrue(TestSupport.logged("EasyTracker", "activityStart MainActivity"));
		// The stop line appears only after the controller takes the activity through pause and
		// stop.
		controller.pause().stop();
		assertTrue(TestSupport.logged("EasyTracker", "activityStop MainActivity"));
	}
}
