package com.pririlix.jazzcat.biomechanicalbogfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLEngine;

/**
 * Engine for one wallpaper instance. It forwards touches, scrolling and preference changes to its
 * own renderer.
 */
final class WallpaperEngine extends GLEngine
                                   implements
                                   SharedPreferences.OnSharedPreferenceChangeListener {
  public WallpaperEngine(BiomechanicalBogFreeWallpaperService wallpaperService, Context context) {
    super(wallpaperService);
    this.wallpaperService = wallpaperService;

    // The renderer is created before the listener is registered, so preference callbacks always
    // find it set.
    this.renderer = new WallpaperRenderer(context, this);
    this.setRenderer(this.renderer);
    this.renderContinuously();

    // Changes reach this engine only when they are written to this same file name.
    final SharedPreferences preferences = wallpaperService.getSharedPreferences(
        "biomechanicalbogfreepreferences", Context.MODE_PRIVATE);
    preferences.registerOnSharedPreferenceChangeListener(this);
    // apply the stored settings once at start
    this.onSharedPreferenceChanged(preferences, null);
  }

  @Override
  public void onDestroy() {
    wallpaperService.getSharedPreferences("biomechanicalbogfreepreferences", Context.MODE_PRIVATE)
        .unregisterOnSharedPreferenceChangeListener(this);

    // The renderer's onDestroy also runs in onSurfaceDestroyed, so it can run twice for one engine
    // and has to tolerate being called again.
    super.onDestroy();
    this.renderer.onDestroy();
  }

  @Override
  public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
      int xPixelOffset, int yPixelOffset) {
    // Only xOffset is used. It runs from 0 to 1 across the home screens, e.g. 0.5 on the middle
    // screen of an odd count.
    renderer.setOffset(xOffset);
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    renderer.onSharedPreferenceChanged(sharedPreferences, key);
  }

  @Override
  public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
    // The renderer lets go of its resources before super tears down the surface it draws on.
    renderer.onDestroy();
    super.onSurfaceDestroyed(surfaceHolder);
  }

  @Override
  public void onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    renderer.onTouchEvent(event);
  }

  private WallpaperRenderer renderer;
  final BiomechanicalBogFreeWallpaperService wallpaperService;
}
