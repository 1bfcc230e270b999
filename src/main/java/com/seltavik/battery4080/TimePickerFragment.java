/*
 * The caller sets the hour, minute and target button before showing the dialog. onCreateDialog
 * opens a TimePickerDialog at that time, in 24-hour form when the device uses it. onTimeSet stores
 * the choice and writes it onto the button through MainFragment.formatTime.
 */
package com.seltavik.battery4080;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

/**
 * Picks a quiet-hours time. The chosen hour and minute stay here and show on the button; the
 * Advanced options dialog's Apply saves them.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

	private int hour;
	private int minute;
	private Button timeButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields seed the picker, so a caller that sets nothing starts it at 0:00.
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		this.hour = hourOfDay;
		this.minute = minute;
		// timeButton must be set before the user confirms a time, or this line fails on a null
		// button.
		timeButton.setText(MainFragment.formatTime(hourOfDay, minute));
	}

	public void setTimeButton(Button timeButton) {
		this.timeButton = timeButton;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getHour() {
		return hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getMinute() {
		return minute;
	}
}
