/*
 * onCreateDialog inflates the layout, and bindViews finds the inputs, wires the sound button and
 * copies the fields into the views. Apply runs readInputs and then applySettings on the fragment
 * in content_frame, so the fields hold the edited values when that call runs. Cancel leaves the
 * fields untouched. The sound button opens the system ringtone picker, and its result is written
 * to the preferences at once, apart from Apply.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.seltavik.battery4080.pro.R;

/**
 * Dialog for the temperature alert switch, threshold, unit and sound. The caller sets the fields
 * before showing it; Apply reads the inputs back into the fields.
 */
public class TemperatureAlertDialog extends DialogFragment
{

	private Switch alertSwitch;
	private EditText alertNumberEdit;
	private RadioGroup temperatureTypeGroup;

	/**
	 * These fields, not the views, hold the dialog's values; the views are only filled from them
	 * and read back into them.
	 */
	private boolean alertOn;
	private int alertNumber;
	private String temperatureType;
	private Uri alertSound;

	/**
	 * Must run on the freshly inflated view before the dialog is created, and after the caller has
	 * set the fields, since refreshViews reads them.
	 */
	private void bindViews(final View v)
	{
		alertSwitch = (Switch)v.findViewById(R.id.temperatureAlertSwitch);
		alertNumberEdit = (EditText)v.findViewById(R.id.temperatureAlertNumber);
		temperatureTypeGroup = (RadioGroup)v.findViewById(R.id.temperatureTypeRadioGroup);

		v.findViewById(R.id.temperatureAlertSoundButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				pickRingtone(arg0);
			}
		});

		refreshViews(v);
	}

	private void refreshViews(View v)
	{
		alertSwitch.setChecked(alertOn);
		alertNumberEdit.setText(String.valueOf(alertNumber));
		((RadioButton)v.findViewById(MainFragment.idForPreference(temperatureType))).setChecked(true);
	}

	private void readInputs()
	{
		alertOn = alertSwitch.isChecked();
		try {
			// For example, "45" gives 45. An empty field, "4a" or a value beyond the int range
			// throws, and the old number stays.
			alertNumber = Integer.valueOf(alertNumberEdit.getText().toString());
		} catch (NumberFormatException ex) {
			// keep the previous value when the field is empty or not a number
		}
		// preferenceForId is the inverse mapping of idForPreference, turning the checked button
		// back into the stored string.
		temperatureType = MainFragment.preferenceForId(temperatureTypeGroup.getCheckedRadioButtonId());
	}

	public void setAlertOn(boolean alertOn) {
		this.alertOn = alertOn;
	}

	public boolean isAlertOn() {
		return alertOn;
	}

	public void setAlertNumber(int alertNumber) {
		this.alertNumber = alertNumber;
	}

	public int getAlertNumber() {
		return alertNumber;
	}

	public void setTemperatureType(String temperatureType) {
		this.temperatureType = temperatureType;
	}

	public String getTemperatureType() {
		return temperatureType;
	}

	public void setAlertSound(Uri alertSound) {
		this.alertSound = alertSound;
	}

	public Uri getAlertSound() {
		return alertSound;
	}

	public void pickRingtone(View v)
	{
	    // The picker lists the silent and default entries, and EXTRA_RINGTONE_EXISTING_URI
	    // preselects the current alertSound.
	    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertSound);
	    // Request code 1 is the only case onActivityResult handles.
	    startActivityForResult(intent, 1);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch(requestCode) 
        { 
            case(1):
                if (resultCode==Activity.RESULT_OK)
                {  
                	// The picked URI is null when the user chooses the silent entry; it is then
                	// saved as the string "silent".
                	Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                	setAlertSound(pickedUri);
                	// The choice is saved here, even if the dialog is later cancelled; commit
                	// writes it synchronously before returning.
                	SharedPreferences.Editor editor = ((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).getPreferences().edit();
                	editor.putString("temperatureAlertUri", pickedUri == null ? "silent" : pickedUri.toString());
                	editor.commit();
                }
                break;
        } 
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.temperature_alert_dialog, null);

		builder.setView(dialogView)
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				readInputs();
				((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).applySettings();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				TemperatureAlertDialog.this.getDialog().cancel();
			}
		});

		// Called before create so the views hold the field values when the dialog first shows.
		bindViews(dialogView);

		return builder.create();
	}
}
