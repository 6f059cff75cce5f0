/*
 * Takes the size and offsets that SpriteTexture's last draw call set, then draws that frame again
 * and again along x with glDrawTexfOES. The drift is the time between lastUpdateTime and
 * currentTime at a fixed speed, wrapped to one tile width. setBounds must run before draw, and an
 * offset from setOffsetY stays until reset.
 */
package com.pririlix.wallpaper;

import javax.microedition.khronos.opengles.GL10;

/**
 * Repeats a texture's current frame side by side across the surface and lets the row drift over
 * time, wrapping round, e.g. for mist.
 */
public class TiledDrawer {
  /** How far the tiles drift, in pixels per millisecond. */
  private static final float DRIFT_SPEED = 0.03f;

  private int width;
  private float offsetY;

  /**
   * A row spans the width; the height does not limit it.
   */
  public void setBounds(int width, int height) {
    this.width = width;
  }

  /**
   * Clears the offset set for the pass before.
   */
  public void reset() {
    offsetY = 0.0f;
  }

  /**
   * Moves the next row by {@code offsetY}; a negative offset raises it.
   */
  public TiledDrawer setOffsetY(float offsetY) {
    this.offsetY = offsetY;
    return this;
  }

  /**
   * Draws the frame that the texture's last draw call selected, tinted with {@code color}, a
   * 16-bit RGB 5-6-5 value. The tint is back to white afterwards.
   */
  public void draw(GL10 gl, SpriteTexture texture, ScrollDirection direction, int color,
      long lastUpdateTime, long currentTime) {
    float tileWidth = texture.drawWidth;
    if (tileWidth <= 0) {
      return;
    }
    // Example: 1000 ms at 0.03 px per ms drifts 30 px; with 25-px tiles the modulo leaves 5.
    float shift = (float) (((currentTime - lastUpdateTime) * (double) DRIFT_SPEED) % tileWidth);
    // Java's % keeps the sign, so a currentTime before lastUpdateTime gives a negative shift,
    // which is moved back into 0 to tileWidth.
    if (shift < 0) {
      shift += tileWidth;
    }
    // The first tile starts at or left of 0, so the row covers the whole width.
    float x = direction == ScrollDirection.RIGHT ? shift : -shift;
    if (x > 0) {
      x -= tileWidth;
    }
    // Unpacks 5-6-5 into 0 to 1 per channel: 0xFFFF gives white, and 0xF800 gives 1, 0, 0.
    gl.glColor4f(((color >> 11) & 0x1f) / 31.0f, ((color >> 5) & 0x3f) / 63.0f, (color & 0x1f) / 31.0f,
        1.0f);
    for (; x < width; x += tileWidth) {
      // The texture's vertical offset less this drawer's offset places the row, so a negative
      // offset lifts it.
      SpriteTexture.drawTexture(gl, x, texture.offsetY - offsetY, tileWidth, texture.drawHeight);
    }
    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
  }
}
