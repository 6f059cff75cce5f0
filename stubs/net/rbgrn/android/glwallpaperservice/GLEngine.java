/*
 * Stand-in for the third-party GL wallpaper library's engine, written from this project's
 * callers. Like the library, it renders on a thread of its own: once the surface has a size it calls
 * the renderer's onSurfaceCreated and onSurfaceChanged, then onDrawFrame again and again while the
 * wallpaper is visible, and stops when the surface goes or the engine ends. The GL it hands the
 * renderer is a RecordingGL, since there is no device here.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLEngine extends WallpaperService.Engine {
  /** What the renderer has drawn, for the start and the tests. */
  public final RecordingGL recording = new RecordingGL();
  private GLSurfaceView.Renderer renderer;
  private boolean continuous;
  private boolean visible;
  private boolean sizeChanged;
  private boolean dirty;
  private int width;
  private int height;
  private int frames;
  private Thread thread;

  public GLEngine(GLWallpaperService service) {
    service.super();
  }

  /** Sets the renderer. */
  public void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
  }

  /** Renders continuously, not only when the surface or the visibility changes. */
  public synchronized void renderContinuously() {
    continuous = true;
    notifyAll();
  }

  @Override
  public void onSurfaceCreated(SurfaceHolder holder) {
    super.onSurfaceCreated(holder);
    stopRendering();
    // The thread makes no EGL context or surface, unlike the library's GL thread; it only drives
    // the renderer.
    final Thread created = new Thread("GLThread") {
      public void run() {
        render(this);
      }
    };
    created.setDaemon(true);
    synchronized (this) {
      thread = created;
    }
    created.start();
  }

  @Override
  public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    super.onSurfaceChanged(holder, format, width, height);
    this.width = width;
    this.height = height;
    sizeChanged = true;
    dirty = true;
    notifyAll();
  }

  @Override
  public synchronized void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    this.visible = visible;
    dirty = true;
    notifyAll();
  }

  @Override
  public void onSurfaceDestroyed(SurfaceHolder holder) {
    stopRendering();
    super.onSurfaceDestroyed(holder);
  }

  @Override
  public void onDestroy() {
    stopRendering();
    super.onDestroy();
  }

  /**
   * Waits until {@code count} more frames are drawn; fails after ten seconds without them.
   */
  public synchronized void awaitFrames(int count) throws InterruptedException {
    int target = frames + count;
    long deadline = System.currentTimeMillis() + 10000;
    while (frames < target) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        throw new IllegalStateException("no frame drawn for ten seconds");
      }
      wait(left);
    }
  }

  private void stopRendering() {
    Thread stopped;
    synchronized (this) {
      stopped = thread;
      thread = null;
      width = 0;
      height = 0;
      notifyAll();
    }
    if (stopped != null && stopped != Thread.currentThread()) {
      try {
        stopped.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void render(Thread self) {
    boolean created = false;
    while (true) {
      int w;
      int h;
      boolean changed;
      boolean draw;
      synchronized (this) {
        while (thread == self && !(width > 0 && (sizeChanged || visible && (continuous || dirty)))) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (thread != self) {
          return;
        }
        w = width;
        h = height;
        changed = sizeChanged;
        draw = visible;
        sizeChanged = false;
        dirty = false;
      }
      if (!created) {
        // The EGLConfig here is always null, where the library passes the config it chose, and the
        // GL is the recording proxy rather than a device's.
        renderer.onSurfaceCreated(recording.gl, null);
        created = true;
      }
      if (changed) {
        renderer.onSurfaceChanged(recording.gl, w, h);
      }
      if (draw) {
        renderer.onDrawFrame(recording.gl);
        synchronized (this) {
          frames++;
          notifyAll();
        }
      }
    }
  }
}
