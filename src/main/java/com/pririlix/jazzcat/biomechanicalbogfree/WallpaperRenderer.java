/*
 * Renderer whose only scene is a RainRenderer built with this renderer as its owner. setOffset,
 * which the engine calls when wallpaper offsets change, passes the horizontal offset to the rain
 * as parallax.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.content.Context;

import net.rbgrn.android.glwallpaperservice.GLEngine;

public final class WallpaperRenderer extends com.pririlix.wallpaper.WallpaperRenderer {
  public WallpaperRenderer(Context context, GLEngine engine) {
    super(engine);

    this.rainEffect = new RainRenderer(context, this);

    setScene(rainEffect);
  }

  final public void setOffset(float offsetX) {
    rainEffect.setParallax(offsetX);
  }

  RainRenderer rainEffect;
}
