package com.seltavik.battery4080;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.seltavik.battery4080.pro.R;

import java.util.Calendar;

/**
 * Dialog holding the advanced alert and quiet-hours options.
 */
public class AdvancedOptionsFragment extends DialogFragment
{

	String notifyType;
	
	boolean wakeupAlert;
	
	String soundPlayer;
	
	boolean launchOnPlug;
	
	boolean doNotDisturb;
	
	private Calendar startTime;
	private Calendar endTime;
	
	
	private CheckBox wakeupCheckBox;
	private CheckBox launchOnPlugCheckBox;
	
	boolean ledOnAlert;
	private CheckBox ledCheckBox;
	
	private RadioGroup notifyTypeGroup;
	
	private RadioGroup soundPlayerGroup;
	
	/**
	 * Created once per dialog fragment, so the chosen hour and minute stay here and are read by
	 * populateViews and recomputeTimes.
	 */
	private TimePickerFragment fromTimePicker = new TimePickerFragment();
	private TimePickerFragment toTimePicker = new TimePickerFragment();

	private Switch doNotDisturbSwitch;
	
	private Button fromTimeButton;
	private Button toTimeButton;
	
	/* Create a calendar instance with the specified time-of-day.
	 * Time zone and day are set appropriately. */
	public static Calendar buildTime(int hour, int minute) {
		final Calendar rising = Calendar.getInstance();
		rising.setTimeInMillis(System.currentTimeMillis());
		rising.set(Calendar.HOUR_OF_DAY, hour);
		rising.set(Calendar.MINUTE, minute);
		rising.set(Calendar.MILLISECOND, 0);
		return rising;
	}

	/* Return the calendar with the specified time-of-day that comes
	 * after the supplied reference.*/
	public static Calendar nextOccurrence(int hour, int minute,
			Calendar reference) {
		final Calendar course = Calendar.getInstance();
		course.setTimeInMillis(System.currentTimeMillis());
		course.set(Calendar.HOUR_OF_DAY, hour);
		course.set(Calendar.MINUTE, minute);
		course.set(Calendar.MILLISECOND, 0);

		// An equal time counts as already passed, so 22:00 to 22:00 gives an end 24 hours after
		// the start. With a reference of today 22:00 and 7:00 asked, today 07:00 is before it, so
		// the result is tomorrow 07:00. The candidate starts from today's date, not the
		// reference's, and at most one day is added.
		if (course.before(reference) || course.equals(reference)) {
			course.add(Calendar.DAY_OF_MONTH, 1);
		}

		return course;
	}
	
	private void bindViews(View view)
	{
		wakeupCheckBox = (CheckBox)view.findViewById(R.id.alertWakeup);
		launchOnPlugCheckBox = (CheckBox)view.findViewById(R.id.launchOnPlug);
		ledCheckBox = (CheckBox)view.findViewById(R.id.ledOnAlert);
		notifyTypeGroup = (RadioGroup)view.findViewById(R.id.notifyTypeRadioGroup);
		soundPlayerGroup = (RadioGroup)view.findViewById(R.id.soundPlayerRadioGroup);
		doNotDisturbSwitch = (Switch)view.findViewById(R.id.doNotDisturbSwitch);
		fromTimeButton = (Button)view.findViewById(R.id.fromTimeButton);
		toTimeButton = (Button)view.findViewById(R.id.toTimeButton);
		
		fromTimePicker.setTimeButton(fromTimeButton);
		toTimePicker.setTimeButton(toTimeButton);
		
		// Watch for button clicks
        view.findViewById(R.id.fromTimeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromTimePicker();
            }
        });
        view.findViewById(R.id.toTimeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToTimePicker();
            }
        });
	}
	
	/** To prevent a start time of 10 PM and an end time of 7 AM
	 *  from appearing inconsistent because the end time appears
	 *  to be before the start time, we adjust the day offsets
	 *  for the purpose of display and sanity checking. */
	public static void alignDayOffsets(Calendar startTime, Calendar endTime){
		// Align day-offsets for sanity checking.
		final long sanityCheck = System.currentTimeMillis();

		// both in past -> put both in future
		if (startTime.getTimeInMillis() < sanityCheck && endTime.getTimeInMillis() < sanityCheck) {
			// For example, at 10:00 a window of 08:00 to 09:00 lies fully in the past, so both
			// ends move to tomorrow.
			startTime.add(Calendar.DAY_OF_MONTH, 1);
			endTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		// end in far future -> push to past
		if (endTime.getTimeInMillis() > sanityCheck+1000*60*60*24) {
			startTime.add(Calendar.DAY_OF_MONTH, -1);
			endTime.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	/**
	 * Reads the stored window, not this dialog's fields, and compares minutes of the day in the
	 * device's default time zone.
	 */
	public static boolean isInQuietHours(final Context c, final boolean respectSwitch) {
		SharedPreferences p = c.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		
		// When respectSwitch is false, the switch is ignored and only the window is tested.
		if (!p.getBoolean("doNotDisturbSwitch", false) && respectSwitch) {
			return false;
		}
		// Quiet-hours range in minutes of the day, from preferences.
		final int fromTimeStampInMinutes = 
				p.getInt("fromHour", 22)*60 + p.getInt("fromMinute", 0);
		final int toTimeStampInMinutes = 
				p.getInt("toHour", 7)*60 + p.getInt("toMinute", 0);
		final Calendar clock = Calendar.getInstance();
		final int currentTimeInMinutes = 
				clock.get(Calendar.HOUR_OF_DAY)*60+clock.get(Calendar.MINUTE);
		// Both ends are inclusive, so equal ends match only that single minute. The defaults give
		// 1320 to 420. Because that range wraps past midnight, 23:00 (1380) and 06:59 (419) are
		// quiet, and 07:01 is not.
		if (fromTimeStampInMinutes <= toTimeStampInMinutes) {
			// e.g. 8 AM - 9 AM
			if (currentTimeInMinutes >= fromTimeStampInMinutes &&
					currentTimeInMinutes <= toTimeStampInMinutes) {
				return true;
			}
		} else {
			if ((currentTimeInMinutes >= fromTimeStampInMinutes &&
					currentTimeInMinutes <= 24*60) ||
					(currentTimeInMinutes >= 0 && 
					currentTimeInMinutes <= toTimeStampInMinutes)) {
				return true;
			}
		}
		// Not quiet-time.
		return false;
	}

	private void populateViews(View view)
	{
		wakeupCheckBox.setChecked(wakeupAlert);
		launchOnPlugCheckBox.setChecked(launchOnPlug);
		ledCheckBox.setChecked(ledOnAlert);
		
		((RadioButton)view.findViewById(MainFragment.idForPreference(notifyType))).setChecked(true);
		((RadioButton)view.findViewById(MainFragment.idForPreference(soundPlayer))).setChecked(true);
		
		doNotDisturbSwitch.setChecked(doNotDisturb);
		
		fromTimeButton.setText(MainFragment.formatTime(fromTimePicker.getHour(), fromTimePicker.getMinute()));
		toTimeButton.setText(MainFragment.formatTime(toTimePicker.getHour(),  toTimePicker.getMinute()));
	}
	
	private void showFromTimePicker()
	{
		getFragmentManager().beginTransaction().addToBackStack("from_time_dialog_fragment");
		fromTimePicker.show(getFragmentManager(), getString(R.string.from_time_label));
	}

	private void showToTimePicker()
	{
		getFragmentManager().beginTransaction().addToBackStack("to_time_dialog_fragment");
		toTimePicker.show(getFragmentManager(), getString(R.string.to_time_label));
	}
	
	/**
	 * recomputeTimes reads the pickers, so their values must already hold the user's choice.
	 */
	private void readViews()
	{
		wakeupAlert = wakeupCheckBox.isChecked();
		launchOnPlug = launchOnPlugCheckBox.isChecked();
		ledOnAlert = ledCheckBox.isChecked();
		notifyType= MainFragment.preferenceForId(notifyTypeGroup.getCheckedRadioButtonId());
		soundPlayer= MainFragment.preferenceForId(soundPlayerGroup.getCheckedRadioButtonId());
		doNotDisturb = doNotDisturbSwitch.isChecked();
		// recompute from/to time stamps
		recomputeTimes();
	}
	
	public void setNotifyType(String notifyType)
	{
		this.notifyType = notifyType;
	}
	/**
	 * @param wakeupAlert the wakeupAlert to set
	 */
	public void setWakeupAlert(boolean wakeupAlert) {
		this.wakeupAlert = wakeupAlert;
	}
	
	/**
	 * @return the wakeupAlert
	 */
	public boolean isWakeupAlert() {
		return wakeupAlert;
	}
	public void setSoundPlayer(String soundPlayer)
	{
		this.soundPlayer = soundPlayer;
	}
	
	/**
	 * @param launchOnPlug the launchOnPlug to set
	 */
	public void setLaunchOnPlug(boolean launchOnPlug) {
		this.launchOnPlug = launchOnPlug;
	}
	
	/**
	 * @return the launchOnPlug
	 */
	public boolean isLaunchOnPlug() {
		return launchOnPlug;
	}

	/**
	 * @return the endTime
	 */
	public Calendar getEndTime() {
		return endTime;
	}
	
	/**
	 * @param doNotDisturb the doNotDisturb to set
	 */
	public void setDoNotDisturb(boolean doNotDisturb) {
		this.doNotDisturb = doNotDisturb;
	}

	/**
	 * @return the startTime
	 */
	public Calendar getStartTime() {
		return startTime;
	}

	/**
	 * @param ledOnAlert the ledOnAlert to set
	 */
	public void setLedOnAlert(boolean ledOnAlert) {
		this.ledOnAlert = ledOnAlert;
	}

	public String getNotifyType() 
	{
		return notifyType;
	}
	public String getSoundPlayer() 
	{
		return soundPlayer;
	}

	public boolean isDoNotDisturb() 
	{
		return doNotDisturb;
	}

	/**
	 * @return the ledOnAlert
	 */
	public boolean isLedOnAlert() {
		return ledOnAlert;
	}
	/**
	 * @return the toTimePicker
	 */
	public TimePickerFragment getToTimePicker() {
		return toTimePicker;
	}

	/**
	 * @return the fromTimePicker
	 */
	public TimePickerFragment getFromTimePicker() {
		return fromTimePicker;
	}

	public void recomputeTimes()
	{
		startTime = buildTime(fromTimePicker.getHour(), fromTimePicker.getMinute());
		// The end is taken after the start, so before alignment the end is always later than the
		// start, by 24 hours at most.
		endTime = nextOccurrence(
				toTimePicker.getHour(), toTimePicker.getMinute(), startTime);
		
		// Align day-offsets for sanity checking.
		final long sanityCheck = System.currentTimeMillis();

		// both in past -> put both in future
		if (startTime.getTimeInMillis() < sanityCheck && endTime.getTimeInMillis() < sanityCheck) {
			startTime.add(Calendar.DAY_OF_MONTH, 1);
			endTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		// end in far future -> push to past
		if (endTime.getTimeInMillis() > sanityCheck+1000*60*60*24) {
			startTime.add(Calendar.DAY_OF_MONTH, -1);
			endTime.add(Calendar.DAY_OF_MONTH, -1);
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.advanced_options_dialog, null);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(dialogView)
		// Add action buttons
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The fields must be read before MainFragment applies and saves them. Both casts
				// require content_frame to hold a MainFragment.
				readViews();
				((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).applySettings();
				((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).saveAndRescheduleQuietHours();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AdvancedOptionsFragment.this.getDialog().cancel();
			}
		});

		// Binding comes first because populateViews uses the bound fields.
		bindViews(dialogView);
		
		populateViews(dialogView);
		
		return builder.create();
	}
}
