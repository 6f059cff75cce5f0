/*
 * Holds just a name, set once at construction and readable within the package.
 */
package com.pririlix.wallpaper;

/**
 * A timer that carries the name of what it times.
 */
public class NamedTimer {
  public NamedTimer(String name) {
    this.name = name;
  }

  final String name;
}
