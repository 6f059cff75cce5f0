/*
 * Checks SpriteTexture and its helpers by reading back the GL calls they make on a RecordingGL.
 * The calls read are each draw's crop rectangle (the int array given to glTexParameteriv) and each
 * glDrawTexfOES position and size. Frames go in through SpriteConfig, then each test draws and
 * compares the texture's drawWidth, drawHeight and offsetX, the frame an animation picks at a
 * given time, and the tiles and tint a TiledDrawer lays across the surface width.
 */
package com.pririlix.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;

public class SpriteTextureTest {
  private final RecordingGL recording = new RecordingGL();
  private final SpriteTexture texture = new SpriteTexture(3);

  /**
   * Each call adds the next frame, so the order of these calls fixes the index that draw takes
   * later.
   */
  private void frame(int x, int y, int width, int height, SizeMode widthMode, SizeMode heightMode,
      Alignment horizontal) {
    SpriteConfig cfg = new SpriteConfig();
    cfg.cropX = x;
    cfg.cropY = y;
    cfg.cropWidth = width;
    cfg.cropHeight = height;
    cfg.widthMode = widthMode;
    cfg.heightMode = heightMode;
    cfg.horizontalAlign = horizontal;
    texture.addFrame(cfg);
  }

  private List<RecordingGL.Call> calls(String method) {
    List<RecordingGL.Call> found = new ArrayList<RecordingGL.Call>();
    for (RecordingGL.Call call : recording.calls()) {
      if (call.method.equals(method)) {
        found.add(call);
      }
    }
    return found;
  }

  private int[] lastCrop() {
    List<RecordingGL.Call> crops = calls("glTexParameteriv");
    // The third argument of glTexParameteriv is the crop array; RecordingGL stores a copy, so it
    // keeps the crop of that draw even if the array changes later.
    return (int[]) crops.get(crops.size() - 1).args[2];
  }

  @Test
  public void framesAreSizedAndAlignedForTheSurface() {
    frame(511, 648, 511, -648, SizeMode.FILL, SizeMode.FILL, null);
    frame(0, 1023, 1023, -1023, SizeMode.FILL, SizeMode.MATCH_HEIGHT, Alignment.CENTER);
    frame(1021, 672, 3, -22, null, null, null);
    frame(1023, 1023, -1024, -210, SizeMode.MATCH_WIDTH, null, Alignment.LEFT);

    // FILL covers the surface with the frame's shape kept: the height decides in portrait.
    texture.draw(recording.gl, 0, 1080, 1920);
    assertArrayEquals(new int[] {511, 648, 511, -648}, lastCrop());
    assertEquals(1920, texture.drawHeight, 0.01f);
    // The scale is the larger of 1080/511 ≈ 2.11 and 1920/648 ≈ 2.96, so the height fills 1920 and
    // the width becomes 511 × 1920 / 648 ≈ 1514, wider than the screen; with no alignment, offsetX
    // stays 0.
    assertEquals(511 * 1920 / 648f, texture.drawWidth, 0.01f);
    assertEquals(0, texture.offsetX, 0);

    // The square tree in portrait is wider than the screen and centred on it.
    texture.draw(recording.gl, 1, 1080, 1920);
    assertEquals(1920, texture.drawWidth, 0.01f);
    // (1080 − 1920) / 2 = −420; the width is 1920 because the square fills the 1920 height.
    assertEquals(-420, texture.offsetX, 0.01f);
    // In landscape FILL keeps it square at the larger side.
    texture.draw(recording.gl, 1, 1920, 1080);
    assertEquals(1920, texture.drawWidth, 0.01f);
    assertEquals(1080, texture.drawHeight, 0.01f);

    // No mode keeps the frame's own size, scaled; a negative crop size flips, the size stays positive.
    texture.drawScaled(recording.gl, 2, 1080, 1920, 2.0f);
    assertArrayEquals(new int[] {1021, 672, 3, -22}, lastCrop());
    // 3 × 2.0 = 6 and |−22| × 2.0 = 44.
    assertEquals(6, texture.drawWidth, 0);
    assertEquals(44, texture.drawHeight, 0);
    texture.draw(recording.gl, 3, 1080, 1920);
    assertArrayEquals(new int[] {1023, 1023, -1024, -210}, lastCrop());
    // MATCH_WIDTH takes the surface's 1080 and the height follows the shape, 210 × 1080 / 1024 ≈
    // 221.5; LEFT keeps offsetX at 0.
    assertEquals(1080, texture.drawWidth, 0.01f);
    assertEquals(210 * 1080 / 1024f, texture.drawHeight, 0.01f);
    assertEquals(0, texture.offsetX, 0);
  }

  @Test
  public void anAnimationShowsEachFrameForItsTimeAndHoldsTheLastPastTheEnd() {
    for (int i = 0; i < 3; i++) {
      frame(i * 60, 710, 60, -59, null, null, null);
    }
    FrameAnimation animation = new FrameAnimation();
    // The slots show frames 2, 1 and 0 (x 120, 60 and 0) for 70, 210 and 70 ms, which adds up to
    // 350.
    animation.setFrame(0, 2, 70);
    animation.setFrame(1, 1, 210);
    animation.setFrame(2, 0, 70);
    animation.computeTimes();
    texture.addAnimation(animation);
    assertEquals(350, texture.getAnimation(0).getDuration());

    // The pairs 69/70 and 279/280 show that a slot's end is exclusive; 350 and 5000 show that the
    // last frame is held.
    long[] elapsed = {0, 69, 70, 279, 280, 349, 350, 5000};
    int[] frameX = {120, 120, 60, 60, 0, 0, 0, 0};
    for (int i = 0; i < elapsed.length; i++) {
      texture.drawAnimation(0, recording.gl, 1000, 1000 + elapsed[i], 5, 7, 1080, 1920, 1.5f);
      assertEquals("after " + elapsed[i] + " ms", frameX[i], lastCrop()[0]);
    }
    List<RecordingGL.Call> draws = calls("glDrawTexfOES");
    // The position is the 5, 7 passed in; the size is the 60 × 59 frame at scale 1.5, which gives
    // 90 × 88.5.
    assertArrayEquals(new Object[] {5f, 7f, 0f, 90f, 88.5f}, draws.get(draws.size() - 1).args);
  }

  @Test
  public void mistTilesCoverTheWholeWidthAtAnyTimeWrapIncluded() {
    frame(0, 1023, 1024, -210, null, null, null);
    TiledDrawer mist = new TiledDrawer();
    mist.setBounds(1080, 1920);
    long[] times = {0, 1, 15000, 34133, 34134, 1000000};
    for (ScrollDirection direction : ScrollDirection.values()) {
      for (long time : times) {
        // Drawing at 0.75 gives the 1024 × 0.75 = 768 tile width asserted below; before marks
        // where this round's glDrawTexfOES calls start.
        texture.drawScaled(recording.gl, 0, 1080, 1920, 0.75f);
        int before = calls("glDrawTexfOES").size();
        mist.reset();
        // 25684 is 12 << 11 | 34 << 5 | 20, the 5-6-5 colour whose channels 12/31, 34/63 and 20/31
        // are checked at the end.
        mist.setOffsetY(-20).draw(recording.gl, texture, direction, 25684, 500, 500 + time);
        List<RecordingGL.Call> tiles = calls("glDrawTexfOES").subList(before, calls("glDrawTexfOES").size());
        float x = (Float) tiles.get(0).args[0];
        // The first tile starts less than one tile width left of the edge, and each next tile sits
        // 768 further right at y 20, until one reaches 1080.
        assertTrue(direction + " at " + time + ": first tile at " + x, x <= 0 && x > -768);
        for (RecordingGL.Call tile : tiles) {
          assertEquals(x, (Float) tile.args[0], 0.01f);
          assertEquals(20, (Float) tile.args[1], 0);
          assertEquals(768, (Float) tile.args[3], 0);
          x += 768;
        }
        assertTrue(x >= 1080 && x - 768 < 1080);
      }
    }
    // The tint is the 5-6-5 colour while the tiles are drawn, then white again.
    List<RecordingGL.Call> colours = calls("glColor4f");
    assertArrayEquals(new Object[] {12 / 31f, 34 / 63f, 20 / 31f, 1f}, colours.get(colours.size() - 2).args);
    assertArrayEquals(new Object[] {1f, 1f, 1f, 1f}, colours.get(colours.size() - 1).args);
  }
}
