/*
 * Runs a live wallpaper that loops the video of the wall chosen for the current light/dark mode.
 * Each engine registers itself in the shared engine set and listens for changes to the stored id,
 * and configuration changes are forwarded to every registered engine. An engine starts a
 * LoopPlayer only while it is visible and has a valid surface, and stops it when it is hidden or
 * the surface goes away. Wallpaper colours come from the wall's poster and are cached service-wide
 * by wall id.
 */
package com.seldetec.wallpapers;

import android.app.WallpaperColors;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** One Engine per onCreateEngine(). The live engines are tracked
 *  per instance so configuration changes reach each of them.
 */
public class VideoWallpaperService extends WallpaperService {
    /**
     * Engines are added in onCreate and removed in onDestroy.
     */
    private final Set<VideoEngine>             engines = new HashSet<>();
    /**
     * Shared by all engines and never cleared.
     */
    private final Map<String, WallpaperColors> colours = new HashMap<>();

    @Override public Engine onCreateEngine() { return new VideoEngine(); }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A copy is iterated, so an engine that leaves the set during the loop causes no
        // ConcurrentModificationException.
        for (VideoEngine e : new HashSet<>(engines)) e.modeMaybeChanged();
    }

    private boolean dark() {
        // Only an explicit night setting counts as dark; an undefined mode is treated as light.
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private Catalog.Wall now() {
        // The result depends on both the stored id and the mode, so the wall can change without
        // any preference write.
        return Catalog.forMode(this, Prefs.current(this), dark());
    }

    /** Colours taken from the wall's poster, cached per wall id. */
    private WallpaperColors coloursOf(Catalog.Wall w) {
        // Below API 27 there are no colours to report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return null;
        WallpaperColors hit = colours.get(w.id);
        if (hit != null) return hit;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A 1080x2400 poster decodes as 270x600, a sixteenth of the pixels.
        o.inSampleSize = 4;    // downsampled: only the colours are needed
        Bitmap b = null;
        if (w.bundled()) {
            b = BitmapFactory.decodeResource(getResources(), w.poster, o);
        } else {
            File poster = w.posterFile(this);
            // A missing poster file gives null, which is not cached, so it is tried again on the
            // next call.
            if (poster.isFile())
                b = BitmapFactory.decodeFile(poster.getAbsolutePath(), o);
        }
        if (b == null) return null;
        WallpaperColors c = WallpaperColors.fromBitmap(b);
        // The colours are already extracted, so the bitmap is freed at once.
        b.recycle();
        // From API 31 the wall's accent becomes the primary colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            c = new WallpaperColors(Color.valueOf(w.accent),
                    c.getSecondaryColor(), c.getTertiaryColor(), c.getColorHints());
        colours.put(w.id, c);
        return c;
    }

    private final class VideoEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences prefs;
        private SurfaceHolder     holder;
        private LoopPlayer        player;
        private String            playing;     // wall id that is running now, null = none
        private boolean           visible;

        /**
         * Touch is disabled; the listener and set registration pair with the removals in
         * onDestroy.
         */
        @Override public void onCreate(SurfaceHolder h) {
            super.onCreate(h);
            setTouchEventsEnabled(false);
            prefs = Prefs.get(VideoWallpaperService.this);
            prefs.registerOnSharedPreferenceChangeListener(this);
            engines.add(this);
        }

        @Override public void onDestroy() {
            engines.remove(this);
            // prefs can be null if onCreate never set it.
            if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
            stopPlayer();
            super.onDestroy();
        }

        @Override public void onSurfaceCreated(SurfaceHolder h) {
            super.onSurfaceCreated(h);
            // If visibility arrived before the surface, playback starts here.
            holder = h;
            if (visible) startPlayer();
        }

        @Override public void onSurfaceDestroyed(SurfaceHolder h) {
            // The player is stopped before the surface is released.
            stopPlayer();
            holder = null;
            super.onSurfaceDestroyed(h);
        }

        @Override public void onVisibilityChanged(boolean v) {
            visible = v;
            if (v) startPlayer(); else stopPlayer();
        }

        @Override public void onSharedPreferenceChanged(SharedPreferences p, String k) {
            // Other keys, and a null key, are ignored.
            if (!Prefs.isKey(k)) return;
            // Colours are refreshed even while hidden; the player restarts only when visible.
            colorsMaybeChanged();
            if (!visible) return;
            // startPlayer does nothing while a player exists, so it is stopped first.
            stopPlayer();
            startPlayer();
        }

        @Override public WallpaperColors onComputeColors() {
            return coloursOf(now());
        }

        /** After a light/dark switch the wall for the current mode may
         *  differ from the one playing; then the colours and the player
         *  follow it.
         */
        void modeMaybeChanged() {
            // The same wall is still running, so nothing changes.
            if (now().id.equals(playing)) return;
            colorsMaybeChanged();
            if (visible) { stopPlayer(); startPlayer(); }
        }

        private void colorsMaybeChanged() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) notifyColorsChanged();
        }

        private void startPlayer() {
            // Does nothing when a player is already running or there is no usable surface.
            if (player != null || holder == null) return;
            if (!holder.getSurface().isValid()) return;
            Catalog.Wall w = now();
            // The first start does not notify; a switch from one played id to another does.
            boolean changed = playing != null && !w.id.equals(playing);
            playing = w.id;
            player = new LoopPlayer(VideoWallpaperService.this, w,
                    holder.getSurface(), null);
            player.start();
            if (changed) colorsMaybeChanged();
        }

        private void stopPlayer() {
            // Clearing the field lets the next startPlayer build a fresh player.
            if (player != null) { player.stop(); player = null; }
        }
    }
}
