/*
 * Shows a one-button welcome dialog whose message is a string resource rendered as HTML, then sets
 * the message text size.
 */
package com.seltavik.battery4080;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

public class WelcomeDialog {

    //Show an introductory/explanatory dialog
    public static void showWelcomeDialog(Context context) {
        AlertDialog welcomeDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.welcome))
                .setMessage(Html.fromHtml(context.getString(R.string.new_start_message)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        //Set the text size of the welcome dialog message
        TextView welcomeDialogText = (TextView) welcomeDialog.findViewById(android.R.id.message);
        // The message view exists only after show(), so its size is set afterwards.
        welcomeDialogText.setTextSize(14.f);
    }
}
