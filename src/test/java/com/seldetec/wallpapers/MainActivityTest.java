/*
 * Drives MainActivity as a person would: opening on the saved wallpaper, moving with arrows and
 * fling with wraparound, opening help, saving to the gallery then offering the wallpaper chooser,
 * and showing a failed save. Also holds the helpers the other tests share: the NIGHT_PAIR catalog,
 * open and settle for waiting on background work, reflective field access, text of a view, and
 * lookup and click by content description.
 */
package com.seldetec.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The showroom as a person uses it: jobs 1, 2, 3 and 7. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * dawn names dusk as its night partner, and dusk names none. Every colour is "#RRGGBB", so
     * Catalog.parse accepts it.
     */
    static final String NIGHT_PAIR = "{\"walls\":["
            + "{\"id\":\"dawn\",\"name\":\"Dawn\",\"desc\":\"Morning mist.\",\"night\":\"dusk\","
            + "\"accent\":\"#3070C0\",\"accentLight\":\"#80B0F0\",\"accentText\":\"#FFFFFF\","
            + "\"size\":10,\"video\":\"http://127.0.0.1:1/dawn.mp4\",\"poster\":\"http://127.0.0.1:1/dawn.png\"},"
            + "{\"id\":\"dusk\",\"name\":\"Dusk\",\"desc\":\"Evening glow.\","
            + "\"accent\":\"#A03020\",\"accentLight\":\"#F08060\",\"accentText\":\"#FFFFFF\","
            + "\"size\":10,\"video\":\"http://127.0.0.1:1/dusk.mp4\",\"poster\":\"http://127.0.0.1:1/dusk.png\"}]}";

    static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup work on background threads must finish before tests read the views.
        settle();
        return a;
    }

    /** Lets the app's background threads finish and the main looper run what they posted. */
    static void settle() {
        // Three rounds because work posted to the main looper can start new threads, and those can
        // post again.
        for (int round = 0; round < 3; round++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Every thread whose name starts with "ss-", except "ss-loop", is joined for up to
                // 10 seconds.
                if (t.getName().startsWith("ss-") && !t.getName().equals("ss-loop")) {
                    try { t.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
            }
            // Advances the looper clock by 1 s, running delayed posts as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField only looks at the object's own class. A missing name fails the test
            // with an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static String text(MainActivity a, String view) {
        return ((TextView) field(a, view)).getText().toString();
    }

    static View described(View v, String description) {
        // String.valueOf turns a null description into "null". The search is depth-first and
        // returns the first match.
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = described(g.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(MainActivity a, int description) {
        // If no view has that description, performClick throws NullPointerException.
        described(a.getWindow().getDecorView(), a.getString(description)).performClick();
        // One second of looper time lets posted updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void opensOnTheSavedWallpaper() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Catalog.update(c, NIGHT_PAIR);
        Prefs.setCurrent(c, "dawn");
        MainActivity a = open();
        assertEquals("Dawn", text(a, "name"));
        // dawn has a night partner, so follows_dark is appended after a blank line.
        assertEquals("Morning mist.\n\n" + a.getString(R.string.follows_dark), text(a, "desc"));
        // 2 bundled plus dawn and dusk gives 4 dots.
        assertEquals(4, ((LinearLayout) field(a, "dots")).getChildCount());
        assertEquals(View.VISIBLE, ((View) field(a, "hint")).getVisibility());

        Prefs.setCurrent(c, "neon_hood");
        a = open();
        assertEquals(a.getString(R.string.nh_name), text(a, "name"));
        assertEquals(a.getString(R.string.nh_desc), text(a, "desc"));
        assertEquals(a.getString(R.string.set), text(a, "setBtn"));
        assertEquals(View.VISIBLE, ((View) field(a, "saveBtn")).getVisibility());
    }

    @Test
    public void flingAndArrowsMoveAndWrap() {
        MainActivity a = open();
        assertEquals(a.getString(R.string.ge_name), text(a, "name"));
        // prev from index 0 wraps to index 1, the last of the two bundled walls.
        click(a, R.string.prev);
        assertEquals(a.getString(R.string.nh_name), text(a, "name"));
        click(a, R.string.next);
        assertEquals(a.getString(R.string.ge_name), text(a, "name"));
        click(a, R.string.next);
        // Two nexts across two walls return to the start.
        click(a, R.string.next);
        assertEquals(a.getString(R.string.ge_name), text(a, "name"));

        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 900 to 300 over 60 ms counts as a fling, moving to neon_hood and
        // hiding the hint.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 1000, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 700, 1000, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 1000, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.nh_name), text(a, "name"));
        assertEquals(View.GONE, ((View) field(a, "hint")).getVisibility());
    }

    @Test
    public void questionMarkOpensHelp() {
        MainActivity a = open();
        click(a, R.string.help);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.help_body), shadowOf(d).getMessage().toString());
    }

    @Test
    public void saveCopiesTheVideoIntoTheGalleryThenOffersTheChooser() {
        MainActivity a = open();
        ((View) field(a, "saveBtn")).performClick();
        settle();
        // No toast means the save did not fail.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The first insert targets MediaStore's video collection, the API 29+ path of
        // GallerySaver.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.saved_body, a.getString(R.string.ge_name)),
                shadowOf(d).getMessage().toString());
        // The positive button opens a system chooser wrapping ACTION_SET_WALLPAPER.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** A gallery that refuses every new entry. */
    public static class FullGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returning null makes GallerySaver throw "no room in the gallery".
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aFailedSaveShowsTheError() {
        // Registered under MediaStore.AUTHORITY, so the resolver's inserts reach it.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        MainActivity a = open();
        TextView save = field(a, "saveBtn");
        save.performClick();
        settle();
        // Only the format's fixed prefix is compared, since the appended error text varies.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.save_failed, "")));
        // After the failure the button shows its save label again.
        assertEquals(a.getString(R.string.save), save.getText().toString());
    }
}
