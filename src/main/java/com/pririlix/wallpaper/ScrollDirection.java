/*
 * RIGHT moves tiles toward larger x as time passes; LEFT toward smaller x.
 */
package com.pririlix.wallpaper;

/**
 * The way a TiledDrawer's tiles drift over time.
 */
public enum ScrollDirection {
  LEFT, RIGHT
}
