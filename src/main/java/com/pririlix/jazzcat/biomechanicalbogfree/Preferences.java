/*
 * Shows the settings screen, storing every row's value in one named preferences file rather than
 * the app's default one.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the frame rate and the link rows. Its values go to the file the wallpaper
 * engine listens to, so a change reaches a running wallpaper.
 */
public class Preferences extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The file name must be set before the XML is inflated, because rows bind to whatever file the
    // manager names when they are added.
    getPreferenceManager().setSharedPreferencesName("biomechanicalbogfreepreferences");
    addPreferencesFromResource(R.xml.preferences);
  }
}
