/*
 * Stores steps as frame and duration pairs and turns them into running end times, so finding the
 * frame for an elapsed time is a scan over those ends. computeTimes must run after the last
 * setFrame; until then getDuration and frameAt see the old times, and frameAt needs at least one
 * step.
 */
package com.pririlix.wallpaper;

import java.util.ArrayList;

/**
 * A sequence of a texture's frames, each shown for its own number of milliseconds.
 */
public class FrameAnimation {
  private final ArrayList<int[]> steps = new ArrayList<int[]>();
  private long[] endTimes = new long[0];

  /**
   * Shows texture frame {@code frame} for {@code durationMs} as step {@code index}.
   */
  public void setFrame(int index, int frame, int durationMs) {
    // Pads with {0, 0} steps so an index past the end can be set; a padded step lasts 0 ms, so its
    // end equals the one before and frameAt passes over it for elapsed times of 0 or more.
    while (steps.size() <= index) {
      steps.add(new int[2]);
    }
    steps.set(index, new int[] {frame, durationMs});
  }

  /**
   * Works out when each step ends, as running totals of the durations.
   */
  public void computeTimes() {
    endTimes = new long[steps.size()];
    long total = 0;
    for (int i = 0; i < endTimes.length; i++) {
      total += steps.get(i)[1];
      endTimes[i] = total;
    }
  }

  public long getDuration() {
    return endTimes.length == 0 ? 0 : endTimes[endTimes.length - 1];
  }

  /**
   * The texture frame shown {@code elapsedMs} after the start: a step covers its start up to, not
   * including, its end. Past the end the last step stays.
   */
  int frameAt(long elapsedMs) {
    // Durations 100 and 50 give ends 100 and 150: 99 ms shows step 0, 100 to 149 show step 1, and
    // 150 or more falls through to the last step.
    for (int i = 0; i < endTimes.length; i++) {
      if (elapsedMs < endTimes[i]) {
        return steps.get(i)[0];
      }
    }
    return steps.get(steps.size() - 1)[0];
  }
}
