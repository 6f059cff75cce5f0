/*
 * When the launcher dialog is cancelled, this dismisses it and finishes the activity, so backing
 * out closes the screen.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
  final BiomechanicalBogFree activity;

  CancelListener(BiomechanicalBogFree activity) {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    activity.finish();
  }
}
