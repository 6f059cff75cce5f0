/*
 * Keeps the crop frames and animations of one GL texture, uploads its bitmap, and on each draw
 * call pushes the chosen frame's crop to GL and works out its size and offset on the surface. draw
 * and drawScaled only fill the public offset and size fields; the caller, or TiledDrawer, then
 * passes them to drawTexture. Frame sizes are cached for one surface size and dropped by
 * invalidate when frames, the bitmap or the surface change. The GL calls need the GL thread, and
 * select and drawTexture act on whichever texture is bound, so the caller binds first.
 */
package com.pririlix.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A sprite sheet in one GL texture: its frames, its animations, and where a frame goes on a
 * surface. Coordinates are window coordinates with the origin at the bottom left.
 */
public class SpriteTexture {
  /** Set by a draw call: where the chosen frame goes and how big it is. */
  public float offsetX;
  public float offsetY;
  public float drawWidth;
  public float drawHeight;
  public boolean loaded;

  /**
   * Chosen by the caller; nothing here generates or deletes a GL texture name.
   */
  private final int textureName;
  private final ArrayList<SpriteConfig> frames = new ArrayList<SpriteConfig>();
  private final ArrayList<FrameAnimation> animations = new ArrayList<FrameAnimation>();
  /**
   * Kept by load so that reload can upload the same drawable again without being given the id.
   */
  private int resourceId;
  // Each frame's size at scale 1 for the surface last drawn on, worked out on first use.
  private float[][] sizes;
  /**
   * The surface size the cached sizes belong to; size() rebuilds the cache when either value
   * differs.
   */
  private int sizedWidth;
  private int sizedHeight;

  /**
   * @param textureName the GL texture name this sheet is bound to
   */
  public SpriteTexture(int textureName) {
    this.textureName = textureName;
  }

  public void addFrame(SpriteConfig frame) {
    frames.add(frame);
    // The cache array has one slot per frame, so a new frame makes it one short and it must be
    // dropped.
    invalidate();
  }

  public void addAnimation(FrameAnimation animation) {
    animations.add(animation);
  }

  public FrameAnimation getAnimation(int index) {
    return animations.get(index);
  }

  /**
   * Decodes the drawable at its own size and uploads it as this texture.
   */
  public void load(GL10 gl, Context context, int resourceId) throws TextureLoadException {
    this.resourceId = resourceId;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Keeps the bitmap at its own pixel size, whatever the screen density, so crop rectangles in
    // texels match the uploaded image.
    options.inScaled = false;
    Bitmap bitmap;
    try {
      bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    } catch (Resources.NotFoundException e) {
      throw new TextureLoadException("No drawable " + resourceId, e);
    }
    // decodeResource returns null rather than throwing when the data cannot be decoded.
    if (bitmap == null) {
      throw new TextureLoadException("Cannot decode drawable " + resourceId, null);
    }
    // Binding first makes the filters and the upload below apply to this texture name; it stays
    // bound afterwards.
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    // Uploads mip level 0 with no border; the bitmap's own format decides the GL format.
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    // GL holds its own copy of the pixels after the upload, so the bitmap can be recycled at once.
    bitmap.recycle();
    loaded = true;
    invalidate();
  }

  public void reload(GL10 gl, Context context) throws TextureLoadException {
    // Repeats load with the resource id remembered from the last load.
    load(gl, context, resourceId);
  }

  /**
   * Forgets the sizes worked out for the old surface; the next draw works them out again.
   */
  public void invalidate() {
    sizes = null;
  }

  /**
   * Lets the texture go. It runs on the UI thread, where there is no GL context, so the GL
   * texture goes with its context.
   */
  public void release() {
    // Only the flag and the size cache change; no GL call is made here.
    loaded = false;
    invalidate();
  }

  public void bind(GL10 gl) {
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
  }

  public void unbind(GL10 gl) {
    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
  }

  /**
   * Selects the frame and sets offsetX, offsetY, drawWidth and drawHeight for a surface of this
   * size. It draws nothing: drawTexture does, with those fields.
   */
  public void draw(GL10 gl, int frame, int width, int height) {
    drawScaled(gl, frame, width, height, 1.0f);
  }

  public void drawScaled(GL10 gl, int frame, int width, int height, float scale) {
    // The crop is set on the bound texture before the size is taken, so the following drawTexture
    // shows this frame.
    SpriteConfig cfg = select(gl, frame);
    float[] size = size(frame, width, height);
    drawWidth = size[0] * scale;
    drawHeight = size[1] * scale;
    // On a 1080-wide surface a centred frame 1200 wide gets offsetX (1080 - 1200) / 2 = -60 and
    // overhangs both sides by 60; LEFT keeps 0.
    offsetX = cfg.horizontalAlign == Alignment.CENTER ? (width - drawWidth) / 2 : 0;
    // BOTTOM keeps 0, the bottom edge in window coordinates.
    offsetY = cfg.verticalAlign == Alignment.CENTER ? (height - drawHeight) / 2 : 0;
  }

  /**
   * Draws the animation's frame for currentTime - startTime at x, y, at its own size times scale.
   */
  public void drawAnimation(int index, GL10 gl, long startTime, long currentTime, float x, float y,
      int width, int height, float scale) {
    // The time since startTime picks the step, so the animation's computeTimes must already have
    // run.
    SpriteConfig cfg = select(gl, animations.get(index).frameAt(currentTime - startTime));
    // The size ignores the frame's modes and scaleX and scaleY: it is the crop size with the sign
    // dropped, times scale, so a 60 by -59 crop at scale 2 draws 120 by 118.
    drawTexture(gl, x, y, Math.abs(cfg.cropWidth) * scale, Math.abs(cfg.cropHeight) * scale);
  }

  /**
   * glDrawTexfOES copies the bound texture's crop rectangle straight to window coordinates,
   * bypassing the matrices; the cast throws ClassCastException if the GL object lacks GL11Ext.
   */
  public static void drawTexture(GL10 gl, float x, float y, float width, float height) {
    ((GL11Ext) gl).glDrawTexfOES(x, y, 0.0f, width, height);
  }

  /**
   * The frame index must be one of the added frames; the crop is texture state and stays set until
   * the next select.
   */
  private SpriteConfig select(GL10 gl, int frame) {
    SpriteConfig cfg = frames.get(frame);
    int[] crop = {cfg.cropX, cfg.cropY, cfg.cropWidth, cfg.cropHeight};
    ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
    return cfg;
  }

  private float[] size(int frame, int width, int height) {
    // FILL and MATCH factors depend on the surface, so a new size discards every cached entry, not
    // just this frame's.
    if (sizes == null || sizedWidth != width || sizedHeight != height) {
      sizes = new float[frames.size()][];
      sizedWidth = width;
      sizedHeight = height;
    }
    if (sizes[frame] == null) {
      SpriteConfig cfg = frames.get(frame);
      // abs undoes a flip, so a flipped frame gets the same size as an unflipped one.
      float frameWidth = Math.abs(cfg.cropWidth);
      float frameHeight = Math.abs(cfg.cropHeight);
      // Example: a 500 by 600 frame with FILL on a 1000 by 1800 surface gets max(1000 / 500, 1800
      // / 600) = 3, so it draws 1500 by 1800.
      float factorX = factor(cfg.widthMode, frameWidth, frameHeight, width, height);
      float factorY = factor(cfg.heightMode, frameWidth, frameHeight, width, height);
      // A null width mode borrows the height factor, which keeps the frame's shape; both null
      // leave the crop size.
      if (cfg.widthMode == null) {
        factorX = cfg.heightMode == null ? 1.0f : factorY;
      }
      if (cfg.heightMode == null) {
        factorY = factorX;
      }
      // The per-frame scales multiply after the surface factors.
      sizes[frame] = new float[] {frameWidth * factorX * cfg.scaleX, frameHeight * factorY * cfg.scaleY};
    }
    return sizes[frame];
  }

  private static float factor(SizeMode mode, float frameWidth, float frameHeight, int width, int height) {
    if (mode == SizeMode.FILL) {
      // Max rather than min makes the frame cover both sides, overhanging on the side with the
      // smaller factor.
      return Math.max(width / frameWidth, height / frameHeight);
    } else if (mode == SizeMode.MATCH_WIDTH) {
      return width / frameWidth;
    } else if (mode == SizeMode.MATCH_HEIGHT) {
      return height / frameHeight;
    }
    // Null gives 1 here; size() then swaps in the other axis's factor for a null mode.
    return 1.0f;
  }
}
