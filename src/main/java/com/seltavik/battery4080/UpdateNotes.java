/*
 * Shows a dialog whose message is the update-notes string read as HTML, with an OK button that
 * only dismisses it.
 */
package com.seltavik.battery4080;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import com.seltavik.battery4080.pro.R;

public class UpdateNotes {

    //Show what this version brings
    public static void showUpdateNotes(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_notes_title))
                .setMessage(Html.fromHtml(context.getString(R.string.update_notes_message)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
