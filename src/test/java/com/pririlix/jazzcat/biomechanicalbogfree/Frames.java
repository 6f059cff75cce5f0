/*
 * Rebuilds per-frame draw lists from a RecordingGL call log by replaying the two pieces of GL
 * state that matter, the bound texture and the crop rectangle. Each glDrawTexfOES becomes a Draw
 * tagged in the same format as the constants here, so a test picks out a layer by comparing tags.
 * after opens a new frame at each glClear from the mark on and drops the last frame as possibly
 * unfinished.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import java.util.ArrayList;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

/**
 * The draws that a RecordingGL kept, split into frames at each glClear.
 */
final class Frames {
  /**
   * Each tag must equal what a draw of that layer produces, so any change to a crop or texture
   * name must be matched here.
   */
  static final String BACKDROP = "3:511,648,511,-648";
  static final String STREAK_BACK = "3:1018,672,3,-22";
  static final String STREAK_MIDDLE = "3:1008,699,5,-47";
  static final String STREAK_FRONT = "3:1013,699,5,-47";
  static final String STREAK_LAST = "3:999,726,9,-75";
  static final String MIST = "3:0,1023,1024,-210";
  static final String TREE_PORTRAIT = "2:0,1023,1023,-1023";
  static final String TREE_LANDSCAPE = "2:0,973,1023,-840";

  /** One glDrawTexfOES: the bound texture and crop rectangle as "texture:x,y,w,h", and where. */
  static final class Draw {
    final String sprite;
    final float x;
    final float y;
    final float width;
    final float height;

    Draw(String sprite, Object[] args) {
      this.sprite = sprite;
      // args[2] is glDrawTexfOES's z, always 0 from drawTexture, so it is skipped.
      x = (Float) args[0];
      y = (Float) args[1];
      width = (Float) args[3];
      height = (Float) args[4];
    }

    boolean isDrop() {
      // Any texture-3 crop 60 wide and -59 high counts as a drop, wherever it sits on the sheet.
      return sprite.matches("3:\\d+,\\d+,60,-59");
    }
  }

  /** The frames whose glClear is at or after call number {@code from}. */
  static List<List<Draw>> after(List<RecordingGL.Call> calls, int from) {
    List<List<Draw>> frames = new ArrayList<List<Draw>>();
    // Texture and crop are tracked over the whole log, before from too, so the first counted frame
    // sees the state set earlier.
    int texture = 0;
    String crop = "";
    for (int i = 0; i < calls.size(); i++) {
      RecordingGL.Call call = calls.get(i);
      if (call.method.equals("glClear") && i >= from) {
        frames.add(new ArrayList<Draw>());
      } else if (call.method.equals("glBindTexture")) {
        texture = (Integer) call.args[1];
      } else if (call.method.equals("glTexParameteriv")) {
        int[] rect = (int[]) call.args[2];
        crop = rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3];
      } else if (call.method.equals("glDrawTexfOES") && !frames.isEmpty()) {
        frames.get(frames.size() - 1).add(new Draw(texture + ":" + crop, call.args));
      }
    }
    // The last frame may still be drawing.
    if (!frames.isEmpty()) {
      frames.remove(frames.size() - 1);
    }
    return frames;
  }

  static List<Draw> of(List<Draw> frame, String sprite) {
    List<Draw> found = new ArrayList<Draw>();
    for (Draw draw : frame) {
      if (draw.sprite.equals(sprite)) {
        found.add(draw);
      }
    }
    return found;
  }
}
