/*
 * Stand-in for the third-party GL wallpaper library, which no registry here serves: the service
 * whose engines render with GL. Written from this project's callers.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;

/**
 * Empty here; the library's service nests its own GLEngine.
 */
public abstract class GLWallpaperService extends WallpaperService {
}
