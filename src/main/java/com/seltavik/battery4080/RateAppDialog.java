/*
 * Decides when to ask the user to rate the app and shows that prompt. maybeShowRatePrompt counts
 * launches and records the first launch time in the shared preferences, then opens the dialog once
 * both thresholds pass. The dialog's buttons write the user's choice through the same editor,
 * either stopping future prompts or restarting the wait.
 */
package com.seltavik.battery4080;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.seltavik.battery4080.pro.R;

public class RateAppDialog {
	public static void maybeShowRatePrompt(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		// Either the rate or the no-thanks button sets this flag; once it is true, launches are no
		// longer counted.
		if (prefs.getBoolean("dontshowagain", false))
		{
			// Return without showing dialog.
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Increment launch counter.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		// Get date of first launch.
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch has been stored yet, so the current time becomes the start of
		// the wait.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		final long numDaysToWait = 3; // 3 days
		final long numLaunchesToWait = 3; // 3 launches
		if (launch_count >= numLaunchesToWait) {
			// Three days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms after the recorded first
			// launch.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(numDaysToWait * 24 * 60 * 60 * 1000))
			{
				showRateDialog(context, editor);
			}
		}

		// This runs as soon as show() returns, without waiting for a button press, so the counter
		// and first-launch date are saved whether or not the prompt appeared.
		editor.commit();
	}

	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rate_dialog_title);
		builder.setMessage(R.string.rate_message);
		// Rate app.
		builder.setPositiveButton(R.string.rate_it,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});
		// If later, save current date to prefs as the new first-launch date.
		builder.setNeutralButton(R.string.remind_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							// Moving the first-launch date to now restarts the three-day wait,
							// while the launch count stays at three or more, so the prompt returns
							// once those days pass.
							editor.putLong("date_firstlaunch", 
									System.currentTimeMillis());
							editor.commit();
						}
						dialog.dismiss();
					}
				});
		// If no, never show the prompt again.
		builder.setNegativeButton(R.string.no_thanks,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});
		final AlertDialog dialog = builder.create();
		// Show rate dialog.
		dialog.show();
	}
}
