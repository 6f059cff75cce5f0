/*
 * Seven rain levels, in order from NONE up to HURRICANE.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

enum RainIntensity {
  NONE, DROPS, DRIZZLE, LOTS, DOWNPOUR, TORRENTIAL, HURRICANE
}
