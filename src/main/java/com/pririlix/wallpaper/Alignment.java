/*
 * Places a frame on one axis; only CENTER moves it off 0.
 */
package com.pririlix.wallpaper;

/**
 * Where a frame sits on one axis of the surface. CENTER centres it; LEFT and BOTTOM put it at 0.
 */
public enum Alignment {
  LEFT, CENTER, BOTTOM
}
