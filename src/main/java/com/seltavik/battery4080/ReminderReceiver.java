/*
 * Runs on each reminder alarm. Outside quiet hours it lists, comma-separated, each reminder type
 * whose matching alert switch is off; if none qualify, nothing happens. Otherwise it plays the
 * chosen sound for about 5 seconds, through Ringtone or MediaPlayer as set by soundPlayer, unless
 * the sound is "silent". It then posts a notification whose buttons send the on, off and refresh
 * action strings that NotificationActionReceiver checks.
 */
package com.seltavik.battery4080;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.seltavik.battery4080.pro.R;

import java.util.Timer;
import java.util.TimerTask;

//Receiver for reminder on when the phone needs to be plugged or unplugged
public class ReminderReceiver extends BroadcastReceiver{

	//Remind the user with a sound and a notification
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		boolean isChargerConnectionReminderOn = sharedPrefs.getBoolean("chargeReminder", false);
		boolean isDisconnectionReminderOn = sharedPrefs.getBoolean("unplugReminder", false);
		boolean isTemperatureReminderOn = sharedPrefs.getBoolean("temperatureReminder", false);
		boolean isChargeAlertOn = sharedPrefs.getBoolean("chargeAlertSwitch", false);
		boolean isDischargeAlertOn = sharedPrefs.getBoolean("dischargeAlertSwitch", false);
		boolean isTemperatureAlertOn = sharedPrefs.getBoolean("temperatureAlertSwitch", false);
		// Falls back to the system default notification sound URI when no reminder sound is saved.
		String uriString = sharedPrefs.getString("reminderUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		String playerEngine = sharedPrefs.getString("soundPlayer", "sp_ringtone");
		
		//We should not disturb ourselves
		boolean isInQuietHours = AdvancedOptionsFragment.isInQuietHours(context, true);
		if(isInQuietHours == false){
			StringBuilder message = new StringBuilder();
			// validMessage also marks that an entry already exists, so ", " goes only between
			// entries: charge and temperature reminders give "<charge>, <temperature>".
			boolean validMessage = false;
			
			//build up the message and determine whether it is worth showing this reminder
			if(isChargerConnectionReminderOn && !isChargeAlertOn){
				message.append(context.getString(R.string.charge));
				validMessage = true;
			}
			
			if(isDisconnectionReminderOn && !isDischargeAlertOn){
				if(validMessage){
					message.append(", ");
				}
				message.append(context.getString(R.string.unplug));
				validMessage = true;
			}
			
			if(isTemperatureReminderOn && !isTemperatureAlertOn){
				if(validMessage){
					message.append(", ");
				}
				message.append(context.getString(R.string.temperature));
				validMessage = true;
			}
			
			//only show the reminder if valid
			if(validMessage){
				//if the sound is not silent, play it
				if(uriString != null && !"silent".equals(uriString)){
					Uri notification = Uri.parse(uriString);
					// Any soundPlayer value other than "sp_media" uses the Ringtone path.
					if("sp_media".equals(playerEngine)){
						playSound(context, notification);
					}
					else{
						playRingtone(context, notification);
					}
				}
				
				//show the notification
				showNotification(context.getString(R.string.reminder_off), message.toString(), context);
			}
		}
	}
	
	/**
	 * A one-shot Timer stops the ringtone after 5000 ms if it is still playing, then cancels
	 * itself so its thread ends.
	 */
	private void playRingtone(Context context, Uri notification){
		//play the sound for 5 seconds
		final Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
		ringtone.play();
		final Timer mTimer = new Timer();
		mTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				if(ringtone.isPlaying()){
					ringtone.stop();
				}
				mTimer.cancel();
			}}, 5*1000l);
			
	}
	private void playSound(Context context, Uri notification){
		// MediaPlayer.create returns null when the URI cannot be played, in which case no sound
		// plays and no timer is started.
		final MediaPlayer player = MediaPlayer.create(context, notification);
		if(player != null){
			player.start();
			final Timer mTimer = new Timer();
			mTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					if(player.isPlaying()){
						player.stop();
					}
					// Releasing after stopping frees the player; it must not be used after this.
					player.release();
					mTimer.cancel();
				}}, 5*1000l);
			
		}
	}
	
	//Helper method to display a notification to the user
	private void showNotification(String title, String message, Context context){
		
		//intent to turn on and off the alerts from the notification bar
		Intent turnAlertsOnIntent = new Intent("com.seltavik.battery4080.ALERTS_ON");
		Intent turnAlertsOffIntent = new Intent("com.seltavik.battery4080.ALERTS_OFF");
		Intent refreshStatusIntent = new Intent("com.seltavik.battery4080.REFRESH_STATUS");
		
		// The three intents differ by action, so they are distinct PendingIntents despite sharing
		// request code 0.
		PendingIntent turnAlertsOnPending = PendingIntent.getBroadcast(context, 0, turnAlertsOnIntent, 0);
		PendingIntent turnAlertsOffPending = PendingIntent.getBroadcast(context, 0, turnAlertsOffIntent, 0);
		PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, refreshStatusIntent, 0);
		//add actions
		NotificationCompat.Action onAction = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_on_black_24dp, context.getString(R.string.alerts_on), turnAlertsOnPending).build();
		NotificationCompat.Action offAction = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_off_black_24dp, context.getString(R.string.alerts_off), turnAlertsOffPending).build();
		NotificationCompat.Action refreshAction = new NotificationCompat.Action.Builder(R.drawable.ic_refresh_black_24dp, context.getString(R.string.refresh_button), refreshIntent).build();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message).addAction(onAction)
														.addAction(offAction).addAction(refreshAction)
														.setWhen(0L)
														.setLights(Color.YELLOW, 2000, 2000)
														.setPriority(NotificationCompat.PRIORITY_MAX);
		// The back stack comes from MainActivity's declared parents, so tapping the notification
		// opens MainActivity with normal back navigation.
		Intent targetIntent = new Intent(context, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(targetIntent);
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//issue the notification with a fixed id so each reminder replaces the previous one
		notificationManager.notify(1, builder.build());
	}
}
