/*
 * Handles the dialog's Settings button by starting the Preferences activity for a result with code
 * 2. The launcher activity matches that code on return and shows its dialog again.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenPreferencesListener implements DialogInterface.OnClickListener {
  final BiomechanicalBogFree activity;

  OpenPreferencesListener(BiomechanicalBogFree activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    activity.startActivityForResult(new Intent(activity.getBaseContext(), Preferences.class), REQUEST_PREFERENCES);
  }

  final static int REQUEST_PREFERENCES = 2;
}
