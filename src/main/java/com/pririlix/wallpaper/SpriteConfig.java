package com.pririlix.wallpaper;

/**
 * One frame of a sprite sheet. tileWidth and tileHeight are the x and y of GL's crop rectangle,
 * stepX and stepY its width and height in texels; a negative size flips the image on that axis.
 */
public class SpriteConfig {
  public int tileWidth;
  public int tileHeight;
  public int stepX;
  public int stepY;
  public SizeMode widthMode;
  public SizeMode heightMode;
  public Alignment horizontalAlign;
  public Alignment verticalAlign;
  public float scaleX = 1.0f;
  public float scaleY = 1.0f;
}
