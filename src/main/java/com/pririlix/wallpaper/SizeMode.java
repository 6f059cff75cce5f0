/*
 * A null mode takes the other axis's factor, or 1 when both are null.
 */
package com.pririlix.wallpaper;

/**
 * How one axis of a frame is scaled to the surface. FILL takes the factor that makes the frame
 * cover the surface with its shape kept; MATCH_WIDTH and MATCH_HEIGHT fit the frame to that side.
 */
public enum SizeMode {
  FILL, MATCH_WIDTH, MATCH_HEIGHT
}
