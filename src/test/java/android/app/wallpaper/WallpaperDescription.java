/*
 * Stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its method
 * signatures, which Android 15's android-all lacks; the empty class lets the shadow load on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {}
