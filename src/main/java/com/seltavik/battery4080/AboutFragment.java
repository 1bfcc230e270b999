/*
 * Displays the about text: onCreateView inflates the layout, fills its text view with the about
 * string parsed as HTML, and keeps this fragment instance across configuration changes.
 */
package com.seltavik.battery4080;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

/**
 * Display general about information for the app.
 */
public class AboutFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.about_fragment, container, false);
    TextView scrollView = (TextView) rootView.findViewById(R.id.about_textview);
    // Links in the parsed HTML only react to taps once this movement method is set.
    scrollView.setMovementMethod(LinkMovementMethod.getInstance());
    scrollView.setText(Html.fromHtml(getString(R.string.about_content)));
    setRetainInstance(true);

    return rootView;
  }
}
