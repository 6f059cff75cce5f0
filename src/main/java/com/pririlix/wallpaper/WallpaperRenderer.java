/*
 * Stores the latest surface size from onSurfaceChanged and forwards each renderer callback to the
 * current scene, holding back frames until a width is known. setScene must come before any
 * callback, since every forwarding call uses the scene without a check. The touch switch goes the
 * other way, from the scene out to the GLEngine.
 */
package com.pririlix.wallpaper;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLEngine;

/**
 * The GL renderer a wallpaper engine drives. It hands frames, touches, preference changes and the
 * release of resources on to its scene.
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer, TouchAwareRenderer {
  private final GLEngine engine;
  private SceneHandler scene;
  private int width;
  private int height;

  public WallpaperRenderer(GLEngine engine) {
    this.engine = engine;
  }

  /**
   * Back to the state before the first surface: no frame reaches the scene until
   * onSurfaceChanged has given a size.
   */
  public void init() {
    width = 0;
    height = 0;
  }

  public void setScene(SceneHandler scene) {
    this.scene = scene;
  }

  /**
   * Empty: the scene first hears of a surface through onSurfaceChanged.
   */
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    this.width = width;
    this.height = height;
    // The size is stored before the scene hears of it, so a frame right after uses the new size.
    scene.onSurfaceChanged(width, height, gl);
  }

  public void onDrawFrame(GL10 gl) {
    // A zero width, the state after construction or init, drops the frame; height is not checked.
    if (width > 0) {
      scene.drawFrame(gl, width, height);
    }
  }

  public void onTouchEvent(MotionEvent event) {
    scene.onTouch(event);
  }

  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    scene.onPreferenceChanged(preferences, key);
  }

  /**
   * May run twice for one engine: on the surface's loss and on the engine's end.
   */
  public void onDestroy() {
    scene.release();
  }

  public void setTouchEventsEnabled(boolean enabled) {
    engine.setTouchEventsEnabled(enabled);
  }
}
