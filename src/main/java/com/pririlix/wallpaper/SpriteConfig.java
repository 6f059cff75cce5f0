/*
 * Mutable fields SpriteTexture reads: the crop goes to GL as is; the modes, alignments and scales,
 * 1 by default, fix size and place.
 */
package com.pririlix.wallpaper;

/**
 * One frame of a sprite sheet: GL's crop rectangle in texels. A negative crop size flips the
 * image on that axis.
 */
public class SpriteConfig {
  public int cropX;
  public int cropY;
  public int cropWidth;
  public int cropHeight;
  public SizeMode widthMode;
  public SizeMode heightMode;
  public Alignment horizontalAlign;
  public Alignment verticalAlign;
  public float scaleX = 1.0f;
  public float scaleY = 1.0f;
}
