/*
 * Stores the id of the wallpaper to play in a SharedPreferences file in device-protected storage,
 * which the platform makes readable before the user first unlocks.
 */
package com.seldetec.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;

/** The only shared, device-protected state:
 *
 *  current — id of the wallpaper to play.
 *  Mode (light/dark) is never stored — it is read from Configuration.
 */
final class Prefs {
    private static final String FILE = "ss_wallpapers";
    private static final String KEY  = "current";

    /**
     * Each call goes through the application context's device-protected storage, so every caller
     * reads and writes the same file.
     */
    static SharedPreferences get(Context c) {
        return c.getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static String current(Context c) {
        // When nothing has been stored yet, "golden_eclipse" is returned.
        return get(c).getString(KEY, "golden_eclipse");
    }

    static void setCurrent(Context c, String id) {
        get(c).edit().putString(KEY, id).apply();
    }

    /** Does this changed key concern the wallpaper? */
    static boolean isKey(String key) {
        // KEY comes first, so a null key gives false.
        return KEY.equals(key);
    }

    private Prefs() {}
}
