/*
 * Launcher screen that shows only a dialog. Its Settings button opens the preferences screen, and
 * the dialog comes back when that screen returns. Its Continue button opens the live wallpaper
 * picker, and the activity closes once the picker returns. Cancelling the dialog also closes the
 * activity.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BiomechanicalBogFree extends Activity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content is set, so this runs before anything
    // else.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    showDialog(0);
  }

  protected Dialog onCreateDialog(int id) {
    Dialog d;

    switch (id) {
      case 0:
        LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = factory.inflate(R.layout.dialog_main, (ViewGroup)findViewById(R.id.dialog_main));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.button_settings, new OpenPreferencesListener(this));
        builder.setPositiveButton(R.string.button_continue, new WallpaperChooserListener(this));
        builder.setOnCancelListener(new CancelListener(this));
        d = builder.create();
        break;
      default:
        // Only id 0 is built; any other id yields no dialog.
        d = null;
        break;
    }
    return d;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The result code is not checked, so the activity finishes whether or not a wallpaper was
    // actually set.
    if (requestCode == WallpaperChooserListener.REQUEST_LIVE_WALLPAPER_CHOOSER) {
      finish();
    } else if (requestCode == OpenPreferencesListener.REQUEST_PREFERENCES) {
      // The dialog dismissed itself when its button was pressed, so it is shown again here.
      showDialog(0);
    }
  }
}
