/*
 * Holds the reminder choices in plain fields that MainFragment sets and reads even while the
 * dialog is hidden. The choices are the charge, unplug and temperature reminders, an interval in
 * hours and a ringtone Uri. When the dialog is created, the fields are pushed into the checkboxes
 * and seek bar. Apply reads them back and asks the MainFragment in content_frame to validate, save
 * and reschedule reminders. Cancel leaves the fields unchanged. A picked ringtone is written to
 * preferences as soon as the picker returns.
 */
package com.seltavik.battery4080;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

/*
* For dialog that allows selections for reminder alarms
* */
public class ReminderDialog extends DialogFragment {

    private boolean chargeChecked;
    private boolean unplugChecked;
    private boolean temperatureChecked;
    /**
     * Hours between reminders; MainFragment multiplies this value by 60 * 60 * 1000.
     */
    private int pollInterval;
    private Uri ringtoneUri;
    CheckBox chargeCheckBox;
    CheckBox unplugCheckBox;
    CheckBox temperatureCheckBox;
    private TextView pollIntervalText;
    private SeekBar pollIntervalSeekBar;

    private void bindViews(View dialogView) {
        chargeCheckBox = (CheckBox) dialogView.findViewById(R.id.chargeCheckBox);
        unplugCheckBox = (CheckBox) dialogView.findViewById(R.id.unplugCheckBox);
        temperatureCheckBox = (CheckBox) dialogView.findViewById(R.id.temperatureCheckBox);
        pollIntervalSeekBar = (SeekBar) dialogView.findViewById(R.id.remindersPollIntervalSeekBar);
        pollIntervalText = (TextView) dialogView.findViewById(R.id.remindersPollIntervalText);
        pollIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the seek bar while dragging, but the field changes only in
                // readViews().
                pollIntervalText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogView.findViewById(R.id.reminderSoundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRingtone(v);
            }
        });
        // Fills the fresh views from the fields, so reopening the dialog shows the stored values.
        updateViews();
    }

    private void updateViews() {
        chargeCheckBox.setChecked(chargeChecked);
        unplugCheckBox.setChecked(unplugChecked);
        temperatureCheckBox.setChecked(temperatureChecked);
        pollIntervalSeekBar.setProgress(pollInterval);
        pollIntervalText.setText(String.valueOf(pollInterval));
    }

    /**
     * Copies the view state into the fields; it is called only from the Apply button.
     */
    private void readViews() {
        chargeChecked = chargeCheckBox.isChecked();
        unplugChecked = unplugCheckBox.isChecked();
        temperatureChecked = temperatureCheckBox.isChecked();
        pollInterval = pollIntervalSeekBar.getProgress();
    }

    public void setPollInterval(int interval) { pollInterval = interval; }
    public void setRingtoneUri(Uri uri) { ringtoneUri = uri; }

    //Opens the ringtone picker; the picked Uri is handled in onActivityResult()
    public void pickRingtone(View v) {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getString(R.string.select_ringtone));
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        // Request code 1 matches the case handled in onActivityResult().
        this.startActivityForResult(ringtoneIntent, 1);
    }

    //Setter methods
    public void setChargeChecked(boolean activated) {
        chargeChecked = activated;
    }
    public void setUnplugChecked(boolean activated) {
        unplugChecked = activated;
    }
    public void setTemperatureChecked(boolean activated) {
        temperatureChecked = activated;
    }

    //Getter Methods
    public boolean isChargeChecked() { return chargeChecked; }
    public boolean isUnplugChecked() { return unplugChecked; }
    public boolean isTemperatureChecked() { return temperatureChecked; }
    public int getPollInterval() { return pollInterval; }
    public Uri getRingtoneUri() { return ringtoneUri; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1:
                    // Unlike the other fields, the ringtone is saved at once, without Apply. A
                    // null pick, for silent, is stored as "silent".
                    ringtoneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // Expects the fragment in content_frame to be a MainFragment; otherwise the
                    // cast throws.
                    SharedPreferences.Editor prefEditor =
                            ((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).
                                    getPreferences().edit();
                    prefEditor.putString("reminderUri", (ringtoneUri == null) ?
                            "silent" : ringtoneUri.toString());
                    prefEditor.commit();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.reminder_dialog, null);
        alertDialogBuilder.setView(dialogView)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // readViews() runs before saving, so the getters MainFragment calls return
                        // the edited values.
                        readViews();
                        MainFragment parentFragment =
                                (MainFragment)getFragmentManager().findFragmentById(R.id.content_frame);
                        parentFragment.saveAndRescheduleReminders();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the fields keep their earlier values.
                        ReminderDialog.this.getDialog().cancel();
                    }
                });
        // bindViews() runs before create(), so the views hold the field values when the dialog
        // first appears.
        bindViews(dialogView);
        return alertDialogBuilder.create();
    }

}
