/*
 * Callbacks a renderer forwards to one scene. Only the size and frame callbacks receive a GL10, so
 * GL work belongs in them; touches and preference changes get no GL object.
 */
package com.pririlix.wallpaper;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a WallpaperRenderer draws: it hands each of its calls on to its scene.
 */
public interface SceneHandler {
  /**
   * Width and height come before gl here, the reverse of GLSurfaceView.Renderer's order.
   */
  void onSurfaceChanged(int width, int height, GL10 gl);

  void drawFrame(GL10 gl, int width, int height);

  void onTouch(MotionEvent event);

  void onPreferenceChanged(SharedPreferences preferences, String key);

  /**
   * Lets go of the scene's resources. It runs on the UI thread, with no GL context.
   */
  void release();
}
