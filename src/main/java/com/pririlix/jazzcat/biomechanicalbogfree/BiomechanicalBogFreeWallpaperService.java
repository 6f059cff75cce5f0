/*
 * Live wallpaper service that hands the system a new WallpaperEngine, built from the service and
 * its application context, on each engine request.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.service.wallpaper.WallpaperService;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class BiomechanicalBogFreeWallpaperService extends GLWallpaperService {
  public WallpaperService.Engine onCreateEngine() {
    return new WallpaperEngine(this, getApplicationContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
