/*
 * Exercises the live wallpaper through Robolectric shadows. It covers MainActivity's preview on
 * its SurfaceView, the Set flow with the system's result, the fallbacks when the preview or
 * chooser cannot open, and VideoWallpaperService's engine following the choice, visibility and
 * night mode. The helpers supply a surface that reports itself valid, find the activity's
 * SurfaceView, and make every clip report a first frame. Tests drive surface callbacks and
 * lifecycle steps by hand, then read private fields such as player, playing and poster through
 * MainActivityTest.field.
 */
package com.seldetec.wallpapers;

import static com.seldetec.wallpapers.DownloadTest.until;
import static com.seldetec.wallpapers.MainActivityTest.field;
import static com.seldetec.wallpapers.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The live wallpaper: preview (job 5), setting it (job 6) and running it (job 9). */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    /** A holder whose surface is valid, as the system hands one over once it is drawable. */
    static SurfaceHolder drawable() {
        // A SurfaceTexture gives a real Surface object, so getSurface returns non-null.
        Surface s = new Surface(new SurfaceTexture(0));
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return s; }
        };
    }

    static SurfaceView surfaceView(View v) {
        // Depth-first search that returns the first SurfaceView found, or null.
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView found = surfaceView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the showroom's SurfaceView tells of its surface's life. */
    static SurfaceHolder.Callback callback(MainActivity a) {
        // Takes the first callback registered on the shadow's fake holder.
        return shadowOf(surfaceView(a.getWindow().getDecorView())).getFakeSurfaceHolder()
                .getCallbacks().iterator().next();
    }

    /**
     * The phone's media player: every clip plays and shows its first frame. Robolectric's extractor
     * finds no track in the clips, so LoopPlayer's decoder path fails and its MediaPlayer plays.
     */
    static void clipsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 3000 ms clip with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // An info event 1 ms into playback reports that rendering has started.
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    @Test
    public void previewPlaysOnTheSurfaceFadesThePosterAndStopsOnPause() {
        clipsPlay();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View poster = field(a, "poster");
        callback(a).surfaceCreated(drawable());
        // The poster fades fully out once playback shows a frame.
        until(() -> poster.getAlpha() == 0f);

        c.pause();
        // Pausing brings the poster back to full opacity and releases the player.
        assertEquals(1f, poster.getAlpha(), 0f);
        assertNull(field(a, "player"));
    }

    @Test
    public void noMotionWhilePausedOrWithoutASurface() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNull(field(a, "player"));
        c.pause();
        SurfaceHolder h = drawable();
        SurfaceHolder.Callback cb = callback(a);
        // A surface that arrives while paused starts nothing.
        cb.surfaceCreated(h);
        assertNull(field(a, "player"));
        c.resume();
        // Resuming with a surface present starts playback, and losing the surface stops it.
        assertNotNull(field(a, "player"));
        cb.surfaceDestroyed(h);
        assertNull(field(a, "player"));
    }

    @Test
    public void setOpensThePreviewThenTheBadgeAndChoiceFollowTheRunningWallpaper() throws Exception {
        MainActivity a = open();
        ((View) field(a, "setBtn")).performClick();
        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        ComponentName ours = new ComponentName(a, VideoWallpaperService.class);
        // The preview intent names this app's VideoWallpaperService.
        assertEquals(ours, preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // The person confirms the preview: the system now runs our service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // Setting the component makes WallpaperManager report this service as running when the
        // result arrives, so the badge and toast follow.
        WallpaperManager.getInstance(a).setWallpaperComponent(ours);
        shadowOf(a).receiveResult(preview, Activity.RESULT_OK, null);
        View badge = field(a, "badge");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(a.getString(R.string.applied, a.getString(R.string.ge_name)), ShadowToast.getTextOfLatestToast());

        // With the service already running, Set starts no new preview. It only stores the choice,
        // shows the toast and restores the badge.
        MainActivityTest.click(a, R.string.next);
        assertEquals(View.GONE, badge.getVisibility());
        ((View) field(a, "setBtn")).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("neon_hood", Prefs.current(a));
        assertEquals(a.getString(R.string.applied, a.getString(R.string.nh_name)), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void withoutThePreviewTheChooserOpensAndWithoutEitherTheHelpExplains() {
        MainActivity a = open();
        // checkActivities(true) makes starting an unresolved intent fail, so with no preview or
        // chooser the help dialog explains.
        shadowOf(a.getApplication()).checkActivities(true);
        ((View) field(a, "setBtn")).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.no_live), shadowOf(d).getMessage().toString());

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "LiveWallpaperList";
        Intent list = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        // Registering a resolver for the chooser action makes that fallback available.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(list, chooser);
        ((View) field(a, "setBtn")).performClick();
        assertEquals(list.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(a.getString(R.string.choose_in_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEnginePlaysTheChoiceWhileVisibleAndFollowsItAndTheNight() {
        Context app = RuntimeEnvironment.getApplication();
        Catalog.update(app, MainActivityTest.NIGHT_PAIR);
        VideoWallpaperService s = Robolectric.setupService(VideoWallpaperService.class);
        WallpaperService.Engine e = s.onCreateEngine();
        SurfaceHolder h = drawable();
        e.onCreate(h);
        e.onSurfaceCreated(h);
        // No player exists until the engine becomes visible.
        assertNull(field(e, "player"));
        e.onVisibilityChanged(true);
        assertEquals("golden_eclipse", field(e, "playing"));
        // golden_eclipse's accent, 0xFFD4A24C, is reported as the primary colour.
        assertEquals(0xFFD4A24C, e.onComputeColors().getPrimaryColor().toArgb());

        Prefs.setCurrent(app, "dawn");
        // A new choice switches the video while visible.
        assertEquals("dawn", field(e, "playing"));
        Object player = field(e, "player");
        Prefs.get(app).edit().putString("other", "x").commit();
        // A change to an unrelated key keeps the same player object.
        assertSame(player, field(e, "player"));

        RuntimeEnvironment.setQualifiers("+night");
        s.onConfigurationChanged(app.getResources().getConfiguration());
        // In night mode dawn plays its partner dusk. Back in day mode it plays dawn again.
        assertEquals("dusk", field(e, "playing"));
        RuntimeEnvironment.setQualifiers("+notnight");
        s.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("dawn", field(e, "playing"));

        e.onVisibilityChanged(false);
        // Becoming hidden releases the player.
        assertNull(field(e, "player"));
    }
}
