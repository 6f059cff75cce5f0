/*
 * Plays one short session end to end and prints a summary rather than asserting. It shows the
 * launcher dialog, then drives a wallpaper engine through a 1080x1920 surface, a touch and release
 * and a home-screen scroll before tearing it down. The recorded GL calls are grouped into frames,
 * each draw is counted under a readable layer name, with all splash draws counted together, and
 * the last frame's tree size and x show where the scroll left it.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.rbgrn.android.glwallpaperservice.GLEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric as a user and the wallpaper system would, and prints what
 * it shows. Named so that the plain test run leaves it out; run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Robolectric.buildActivity(BiomechanicalBogFree.class).setup();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    System.out.println("Dialog: " + shadowOf(dialog).getTitle());
    System.out.println("  buttons: [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
        + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");

    // The engine comes straight from the built service; its lifecycle below is driven by hand,
    // surface created, then sized, then made visible.
    GLEngine engine = (GLEngine) Robolectric.buildService(BiomechanicalBogFreeWallpaperService.class)
        .create().get().onCreateEngine();
    SurfaceHolder holder = engine.getSurfaceHolder();
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
    engine.onVisibilityChanged(true);
    engine.awaitFrames(24);
    long now = SystemClock.uptimeMillis();
    engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 960, 0));
    engine.awaitFrames(6);
    // The up event keeps the down time and comes 250 ms after it, so the press lasts a quarter
    // second.
    engine.onTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, 540, 960, 0));
    // A step of 0.25 gives five home screens; xOffset 0 is the first, which the last line of
    // output names.
    engine.onOffsetsChanged(0.0f, 0.0f, 0.25f, 0.0f, 0, 0);
    engine.awaitFrames(6);
    engine.onSurfaceDestroyed(holder);
    engine.onDestroy();

    // Mark 0 keeps every frame; the one still drawing at the end is dropped by Frames.after.
    List<List<Frames.Draw>> frames = Frames.after(engine.recording.calls(), 0);
    System.out.println("Wallpaper on a 1080x1920 surface: " + frames.size() + " frames drawn");
    Map<String, Integer> total = new TreeMap<String, Integer>();
    for (List<Frames.Draw> frame : frames) {
      for (Frames.Draw draw : frame) {
        // Drops are checked first, so a splash is never named by its tag.
        String name = draw.isDrop() ? "splash frames" : name(draw.sprite);
        // TreeMap sorts the names, so the output order stays the same from run to run.
        total.put(name, total.containsKey(name) ? total.get(name) + 1 : 1);
      }
    }
    for (Map.Entry<String, Integer> entry : total.entrySet()) {
      System.out.println(String.format("  %-16s %6d draws", entry.getKey(), entry.getValue()));
    }
    List<Frames.Draw> last = frames.get(frames.size() - 1);
    // Only the portrait tree suits the portrait surface; get(0) needs one in the last frame.
    Frames.Draw tree = Frames.of(last, Frames.TREE_PORTRAIT).get(0);
    System.out.println(String.format("  last frame: tree %.0fx%.0f at x %.0f (home screen 1 of 5)", tree.width,
        tree.height, tree.x));
  }

  private static String name(String sprite) {
    String[][] names = {{Frames.BACKDROP, "backdrop"}, {Frames.STREAK_BACK, "streaks, back"},
        {Frames.STREAK_MIDDLE, "streaks, middle"}, {Frames.STREAK_FRONT, "streaks, front"},
        {Frames.STREAK_LAST, "streaks, nearest"}, {Frames.MIST, "mist tiles"}, {Frames.TREE_PORTRAIT, "tree"}};
    for (String[] pair : names) {
      if (pair[0].equals(sprite)) {
        return pair[1];
      }
    }
    // Unknown tags print as they are.
    return sprite;
  }
}
