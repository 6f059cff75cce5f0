/*
 * Runs the real wallpaper service's engine under Robolectric with every GL call recorded, and
 * checks the scene through what is drawn: layer counts, the touch pull on drops, home-screen
 * panning, surface loss and reload, preference changes and the frame rate. show brings a surface
 * up and lets two frames draw; mark notes the log length, and framesAfter returns the whole frames
 * begun after it. Each test gets a fresh service and engine, destroyed afterwards.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pririlix.wallpaper.SceneHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLEngine;
import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
  private BiomechanicalBogFreeWallpaperService service;
  private GLEngine engine;
  private SurfaceHolder holder;

  @Before
  public void createEngine() {
    service = Robolectric.buildService(BiomechanicalBogFreeWallpaperService.class).create().get();
    engine = (GLEngine) service.onCreateEngine();
    holder = engine.getSurfaceHolder();
  }

  @After
  public void destroyEngine() {
    engine.onDestroy();
  }

  private void show(int width, int height) throws InterruptedException {
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    engine.onVisibilityChanged(true);
    // Two frames let the scene load and draw before a test marks the log.
    engine.awaitFrames(2);
  }

  private int mark() {
    return engine.recording.calls().size();
  }

  /** Waits for {@code count} whole frames begun after the mark and returns them. */
  private List<List<Frames.Draw>> framesAfter(int mark, int count) throws InterruptedException {
    // Two extra frames: the one in progress at the mark is not counted, and the one still drawing
    // at the end is dropped.
    engine.awaitFrames(count + 2);
    return Frames.after(engine.recording.calls(), mark);
  }

  @Test
  public void framesDrawEveryLayerFromBothTexturesAndLandscapeTakesItsTreeFrame() throws Exception {
    show(1080, 1920);
    List<Frames.Draw> frame = framesAfter(mark(), 1).get(0);
    assertEquals(1, Frames.of(frame, Frames.BACKDROP).size());
    Frames.Draw backdrop = Frames.of(frame, Frames.BACKDROP).get(0);
    // Bounds just under the surface size allow for float rounding; the backdrop must cover the
    // whole surface.
    assertTrue(backdrop.width > 1079.99f && backdrop.height > 1919.99f);
    // Drizzle: 120 streaks, a quarter at the back, a quarter in the middle, the rest in front.
    assertEquals(30, Frames.of(frame, Frames.STREAK_BACK).size());
    assertEquals(30, Frames.of(frame, Frames.STREAK_MIDDLE).size());
    // The front 60 split into 53 of one crop and 7 of the nearest: 30 + 30 + 53 + 7 = 120.
    assertEquals(53, Frames.of(frame, Frames.STREAK_FRONT).size());
    assertEquals(7, Frames.of(frame, Frames.STREAK_LAST).size());
    // At least two mist tiles, since tiles repeat across the width.
    assertTrue(Frames.of(frame, Frames.MIST).size() >= 2);
    assertEquals(1, Frames.of(frame, Frames.TREE_PORTRAIT).size());

    boolean splashed = false;
    // Splashes come and go, so up to 100 single frames are tried before failing.
    for (int i = 0; i < 100 && !splashed; i++) {
      for (Frames.Draw draw : framesAfter(mark(), 1).get(0)) {
        splashed |= draw.isDrop();
      }
    }
    assertTrue("a drop's splash is drawn", splashed);

    // Swapping the sides must switch the tree to its landscape crop in the next frame, without a
    // new surface.
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1920, 1080);
    frame = framesAfter(mark(), 1).get(0);
    assertEquals(1, Frames.of(frame, Frames.TREE_LANDSCAPE).size());
    assertEquals(0, Frames.of(frame, Frames.TREE_PORTRAIT).size());
  }

  /** How far each drop drawn in two frames in a row came closer to (x, y); drops are told by size. */
  private static List<Float> pulls(List<List<Frames.Draw>> frames, float x, float y) {
    List<Float> pulls = new ArrayList<Float>();
    Map<Float, Frames.Draw> before = new HashMap<Float, Frames.Draw>();
    for (List<Frames.Draw> frame : frames) {
      Map<Float, Frames.Draw> now = new HashMap<Float, Frames.Draw>();
      for (Frames.Draw draw : frame) {
        if (draw.isDrop()) {
          now.put(draw.width, draw);
          Frames.Draw last = before.get(draw.width);
          if (last != null) {
            pulls.add((float) (Math.hypot(last.x - x, last.y - y) - Math.hypot(draw.x - x, draw.y - y)));
          }
        }
      }
      // Only the frame just before is compared, so a drop missing from one frame starts its
      // pairing over.
      before = now;
    }
    return pulls;
  }

  private static void assertAll(List<Float> pulls, boolean pulled) {
    for (float pull : pulls) {
      // Pulled drops must all come closer; unpulled drops must keep their exact distance.
      assertTrue("pull " + pull, pulled ? pull > 0 : pull == 0);
    }
  }

  @Test
  public void touchPullsDropsTowardTheFingerAndThePullFadesAfterRelease() throws Exception {
    show(1000, 1000);
    // Drops start over 15 s; after 1.6 s as many splash at once as later on.
    List<Float> still = pulls(framesAfter(mark(), 40), 300, 600);
    // Without a touch every drop keeps its distance; an empty list also passes here.
    assertAll(still, false);

    long down = SystemClock.uptimeMillis();
    engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 500, 0));
    // Pulls are measured toward (300, 600): the finger's 400 from the top of the 1000-high surface
    // is 600 from the bottom, where window coordinates start.
    engine.onTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
    List<Float> held = pulls(framesAfter(mark(), 24), 300, 600);
    // Must not be empty, so the check cannot pass by seeing no drops.
    assertFalse(held.isEmpty());
    assertAll(held, true);

    engine.onTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 300, 400, 0));
    // Wall time from release, for the 1.6 s wait below.
    long released = System.nanoTime();
    int mark = mark();
    // The first 12 frames after release must still pull: the pull fades rather than stopping at
    // once.
    engine.awaitFrames(12);
    List<Float> fading = pulls(Frames.after(engine.recording.calls(), mark), 300, 600);
    assertFalse(fading.isEmpty());
    assertAll(fading, true);
    // Frames keep drawing, one at a time, until 1.6 s have passed since release; after that no
    // drop may move.
    while (System.nanoTime() - released < 1600000000L) {
      engine.awaitFrames(1);
    }
    assertAll(pulls(framesAfter(mark(), 12), 300, 600), false);
  }

  private float treeX(float xOffset) throws InterruptedException {
    // xOffset runs from 0 to 1 across the five screens that a 0.25 step gives; 0.5 is the middle
    // one.
    engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
    return Frames.of(framesAfter(mark(), 1).get(0), Frames.TREE_PORTRAIT).get(0).x;
  }

  @Test
  public void homeScreenScrollPansThePortraitTree() throws Exception {
    show(1080, 1920);
    float centred = treeX(0.5f);
    float width = Frames.of(framesAfter(mark(), 1).get(0), Frames.TREE_PORTRAIT).get(0).width;
    assertTrue(width > 1080);
    // On the middle screen the tree, wider than the surface, is centred, so x = (1080 - width) /
    // 2, a negative value.
    assertEquals((1080 - width) / 2, centred, 0.01f);
    float first = treeX(0.0f);
    float last = treeX(1.0f);
    assertTrue(first > centred && centred > last);
    // Equal steps either side of the middle: panning is linear in xOffset.
    assertEquals(first - centred, centred - last, 0.01f);
  }

  @Test
  public void losingTheSurfaceReleasesAndSavesAndANewSurfaceLoadsAgain() throws Exception {
    show(1080, 1920);
    // Losing the surface must write the rain settings in use, here Medium and Drizzle, to the
    // preferences file.
    engine.onSurfaceDestroyed(holder);
    SharedPreferences saved =
        service.getSharedPreferences("biomechanicalbogfreepreferences", Context.MODE_PRIVATE);
    assertEquals("Medium", saved.getString("rain_speed", null));
    assertEquals("Drizzle", saved.getString("rain_amount", null));

    int mark = mark();
    show(1080, 1920);
    List<RecordingGL.Call> calls = engine.recording.calls().subList(mark, mark());
    int uploads = 0;
    for (RecordingGL.Call call : calls) {
      // load sets the min filter once per upload, so counting those calls counts uploads: both
      // sheets must load again.
      uploads += call.method.equals("glTexParameterf")
          && call.args[1].equals(GL10.GL_TEXTURE_MIN_FILTER) ? 1 : 0;
    }
    assertEquals(2, uploads);
    assertEquals(1, Frames.of(framesAfter(mark, 1).get(0), Frames.TREE_PORTRAIT).size());

    // A stored choice is taken up at once and saved back as it is.
    saved.edit().putString("rain_speed", "Fast").putString("rain_amount", "Torrential").commit();
    // Torrential draws 75 back streaks against Drizzle's 30, so the change shows up in the next
    // frame without a new surface.
    assertEquals(75, Frames.of(framesAfter(mark(), 1).get(0), Frames.STREAK_BACK).size());
    engine.onSurfaceDestroyed(holder);
    assertEquals("Fast", saved.getString("rain_speed", null));
    assertEquals("Torrential", saved.getString("rain_amount", null));
  }

  @Test
  public void nothingReachesTheSceneBeforeTheSurfaceHasASize() {
    final List<String> seen = new ArrayList<String>();
    WallpaperRenderer renderer = new WallpaperRenderer(service, engine);
    renderer.setScene(new SceneHandler() {
      public void onSurfaceChanged(int width, int height, GL10 gl) {
        seen.add("size " + width + "x" + height);
      }

      public void drawFrame(GL10 gl, int width, int height) {
        seen.add("draw " + width + "x" + height);
      }

      public void onTouch(MotionEvent event) {
      }

      public void onPreferenceChanged(SharedPreferences preferences, String key) {
      }

      public void release() {
      }
    });
    GL10 gl = new RecordingGL().gl;
    renderer.onDrawFrame(gl);
    // No size yet, so the draw must not reach the scene.
    assertEquals(Arrays.asList(), seen);
    renderer.onSurfaceChanged(gl, 480, 800);
    renderer.onDrawFrame(gl);
    // Once sized, the size is passed on and the next frame draws at 480x800.
    assertEquals(Arrays.asList("size 480x800", "draw 480x800"), seen);
  }

  /** The median fall of the back streaks from one frame to the next. */
  private float streakFall() throws InterruptedException {
    // Back streaks are paired by their order in each frame, which must hold from one frame to the
    // next.
    List<List<Frames.Draw>> frames = framesAfter(mark(), 2);
    List<Frames.Draw> before = Frames.of(frames.get(0), Frames.STREAK_BACK);
    List<Frames.Draw> after = Frames.of(frames.get(1), Frames.STREAK_BACK);
    float[] falls = new float[before.size()];
    for (int i = 0; i < falls.length; i++) {
      falls[i] = before.get(i).y - after.get(i).y;
    }
    Arrays.sort(falls);
    // The middle of the sorted falls; with 30 streaks that is index 15.
    return falls[falls.length / 2];
  }

  @Test
  public void aFrameRatePickedInPreferencesReachesTheRunningEngine() throws Exception {
    show(1080, 1920);
    float smooth = streakFall();
    // The Preferences activity writes to the same named file, so a value set there must reach the
    // running engine.
    ListPreference fps = (ListPreference) Robolectric.buildActivity(Preferences.class).setup().get()
        .findPreference("fps_setting");
    fps.setValue("Most Efficient (10 FPS)");
    float efficient = streakFall();
    // The same speed per second: 2.4 times the fall per frame at 10 FPS as at 24.
    assertEquals(2.4f * smooth, efficient, 0.01f);
    // An unknown value must leave the frame rate as it was, so the fall per frame stays at its 10
    // FPS size.
    fps.setValue("Unknown");
    assertEquals(efficient, streakFall(), 0.01f);
  }
}
