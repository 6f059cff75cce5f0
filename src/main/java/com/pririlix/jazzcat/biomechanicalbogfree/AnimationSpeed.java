/*
 * Six animation speed levels, in order from SLOW up to INTENSE.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

enum AnimationSpeed {
  SLOW, MEDIUM, FAST, FASTER, FASTEST, INTENSE
}
