/*
 * Handles the Continue button by launching the system screen for choosing this live wallpaper. It
 * uses request code 1, so the launcher activity finishes when that screen returns.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

final class WallpaperChooserListener implements DialogInterface.OnClickListener {
  final BiomechanicalBogFree activity;

  WallpaperChooserListener(BiomechanicalBogFree activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // Built up front so the older-API path can show it and the failure path can reuse it for its
    // own message.
    final Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.select_toast,
        Toast.LENGTH_LONG);
    final Intent pickWallpaper = new Intent();
    // API 16+ can open this wallpaper directly; older versions only offer the generic chooser
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      pickWallpaper.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
      pickWallpaper.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(activity
          .getApplicationContext(), BiomechanicalBogFreeWallpaperService.class));
    } else {
      toast.show();
      pickWallpaper.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
    }
    try {
      activity.startActivityForResult(pickWallpaper, REQUEST_LIVE_WALLPAPER_CHOOSER);
    } catch (ActivityNotFoundException ex) {
      // Cancelled first so the selection hint, if it is showing, gives way to the error text.
      toast.cancel();
      toast.setText(R.string.no_chooser);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.show();
      // With no picker to open there is nothing left to do, so the dialog and activity close.
      dialog.dismiss();
      activity.finish();
    }
  }

  final static int REQUEST_LIVE_WALLPAPER_CHOOSER = 1;
}
