/*
 * Checked, so load's callers must handle a missing or undecodable drawable; the cause is null when
 * decoding gives nothing.
 */
package com.pririlix.wallpaper;

/**
 * Thrown when a texture's image cannot be decoded or uploaded.
 */
public class TextureLoadException extends Exception {
  public TextureLoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
