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
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

/**
 * Dialog for the discharge alert number, poll interval and sound. The caller sets the fields
 * before showing it; Apply reads the inputs back into the fields.
 */
public class DischargeAlertFragment extends DialogFragment
{

	private EditText alertNumberEdit;
	private SeekBar pollIntervalSeekBar;
	private TextView pollIntervalText;
	
	private int alertNumber;
	private int seekProgress;
	private Uri alertSound;

	private void bindViews(final View v)
	{
		alertNumberEdit = (EditText)v.findViewById(R.id.dischargeAlertNumber);
		pollIntervalSeekBar = (SeekBar)v.findViewById(R.id.dischargePollIntervalSeekBar);
		pollIntervalText = (TextView)v.findViewById(R.id.dischargePollIntervalText);
		
		
		pollIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keeps the label in step with the bar, including setProgress calls from
				// refreshViews.
				pollIntervalText.setText(String.valueOf(progress));				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}
		});
		
		v.findViewById(R.id.dischargeAlertSoundButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				pickRingtone(arg0);
			}
		});
		
		// Runs after the listener is attached, so the inputs start from the stored fields.
		refreshViews();
	}
	
	private void refreshViews()
	{
		alertNumberEdit.setText(String.valueOf(alertNumber));
		pollIntervalSeekBar.setProgress(seekProgress);
		pollIntervalText.setText(String.valueOf(seekProgress));
	}
	
	private void readInputs()
	{
		try {
			// Empty text, non-numbers and values beyond int range throw NumberFormatException and
			// keep the previous value.
			alertNumber = Integer.valueOf(alertNumberEdit.getText().toString());
		} catch (NumberFormatException ex) {
			// keep the previous value when the field is empty or not a number
		}
		seekProgress = pollIntervalSeekBar.getProgress();
	}

	/**
	 * @return the alertSound
	 */
	public Uri getAlertSound() {
		return alertSound;
	}

	/**
	 * @param seekProgress the seekProgress to set
	 */
	public void setSeekProgress(int seekProgress) {
		this.seekProgress = seekProgress;
	}

	/**
	 * @param alertSound the alertSound to set
	 */
	public void setAlertSound(Uri alertSound) {
		this.alertSound = alertSound;
	}
	
	public void pickRingtone(View v)
	{
	    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
	    //if this is true then a silent option is available in the picker.
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	    // specifies whether to show an option for default.
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	    //specifies which type of sounds the picker should display; here all sound types.
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
	    //to tell which sound is currently selected.
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertSound);

	    // Request code 1 is the one matched in onActivityResult.
	    startActivityForResult(intent, 1);
	}

	/**
	 * @return the seekProgress
	 */
	public int getSeekProgress() {
		return seekProgress;
	}

	/**
	 * @param alertNumber the alertNumber to set
	 */
	public void setAlertNumber(int alertNumber) {
		this.alertNumber = alertNumber;
	}

	/**
	 * @return the alertNumber
	 */
	public int getAlertNumber() {
		return alertNumber;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch(requestCode) 
        { 
            case(1):
                if (resultCode==Activity.RESULT_OK)
                {  
                	// A null URI means the silent entry was chosen and is stored as "silent". A
                	// non-null data intent is assumed on RESULT_OK.
                	Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                	setAlertSound(pickedUri);
                	// Committed at once, so the chosen sound is kept even if this dialog is then
                	// cancelled. content_frame must hold a MainFragment.
                	SharedPreferences.Editor editor = ((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).getPreferences().edit();
                	editor.putString("dischargeAlertUri", pickedUri == null ? "silent" : pickedUri.toString());
                	editor.commit();
                }
                break;
        } 
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.discharge_alert_dialog, null);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(dialogView)
		// Add action buttons
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Inputs are read before applySettings so that it sees the new values. Cancel
				// reads nothing, so the fields keep their old values.
				readInputs();
				((MainFragment)getFragmentManager().findFragmentById(R.id.content_frame)).applySettings();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DischargeAlertFragment.this.getDialog().cancel();
			}
		});

		bindViews(dialogView);
		
		return builder.create();
	}
}
