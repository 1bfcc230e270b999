/*
 * Handles the storage read permission. handlePermissions returns at once when the permission is
 * granted. Otherwise it shows an explanation dialog, but only when the system reports that a
 * rationale should be shown. It never requests the permission itself. showPermissionDenied shows a
 * long toast.
 */
package com.seltavik.battery4080;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.seltavik.battery4080.pro.R;

/**
 * Storage access lets an alert sound kept on the device play.
 */
public class PermissionHandler {

    //Explain why storage access is asked for, once the user has turned it down
    public static void handlePermissions(Activity activity) {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // True only after the user has declined once without choosing not to be asked again, so a
        // first-time or permanently denied case shows nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The OK button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_rationale)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    //Tell the user what is lost without storage access
    public static void showPermissionDenied(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
    }
}
