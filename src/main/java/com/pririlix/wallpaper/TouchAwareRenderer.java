/*
 * WallpaperRenderer implements this by passing the switch straight to its GLEngine.
 */
package com.pririlix.wallpaper;

/**
 * A renderer that can turn the wallpaper's touch events on and off.
 */
public interface TouchAwareRenderer {
  void setTouchEventsEnabled(boolean enabled);
}
