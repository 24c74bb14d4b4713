/*
 * Counts launches in private shared preferences and, once both a launch count and an age since the
 * first launch are reached, shows a dialog whose three buttons open the store page, restart the
 * count or stop the prompts for good.
 */
package com.taldatia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renberia.R;

/**
 * Counts the app's launches and, once it has been used for a while, asks the user to rate it in
 * the store.
 */
public class AppRater {

	/**
	 * Both limits must be met: a 7th launch on day 2 shows nothing, while a 7th launch 3 days
	 * after the first shows the dialog.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Call at each launch. Returns true when the rate dialog was shown.
	 */
	public static boolean app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// The count is stored before the check, so the launch that shows the dialog is counted
		// too.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);

		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is recorded yet; the timestamp is written once and none of
		// the dialog's buttons moves it.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		// 24L makes the product long before it is added to the timestamp.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(mContext, editor);
			return true;
		}
		return false;
	}

	/**
	 * The editor passed in is reused by each button, and each button commits its own change.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.rate_title)
			.setMessage(R.string.rate_txt)
			.setPositiveButton(R.string.rate_action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + mContext.getPackageName())));
					dialog.dismiss();
				}
			})
			.setNeutralButton(R.string.rate_late, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Counting starts again, so the dialog comes back after as many launches.
					editor.putLong("launch_count", 0);
					editor.commit();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
					dialog.dismiss();
				}
			});
		builder.create().show();
	}
}
