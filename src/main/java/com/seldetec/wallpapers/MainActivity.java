/*
 * Runs a full-screen browser of live wallpapers. One SurfaceView plays the current entry's motion
 * through LoopPlayer, and a poster ImageView, a black veil and a bottom panel of text and buttons
 * sit over it, all built in code once by buildUi. show() is the single path for moving: it wraps
 * the index, swaps the poster, text and accent styling, restarts the player and calls prepare to
 * fetch the video. Poster and video downloads run one at a time on the io executor, while
 * progress, failed and posterBusy are only read or changed inside UI-thread code, and each
 * background result re-checks that the activity is alive and the same wallpaper is still in view.
 * Playback needs both the resumed state and a live surface, and applying goes through a saved
 * preference plus the system live-wallpaper preview or chooser.
 */
package com.seldetec.wallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The showroom. You drift through a collection of live wallpapers, swipe left
 * or right to move from one to the next, and set a chosen one on your screen.
 *
 * <p>Every wallpaper shares the same shell: a poster frame fills the screen,
 * the moving picture plays on top of it, and the controls at the foot of the
 * screen are the same no matter which wallpaper is shown. Only the picture,
 * the description and the accent colour change as you move. The edge arrows
 * or a swipe carry you along.</p>
 *
 * <p>The video of a wallpaper is downloaded on demand. Its size is shown on
 * the button, and on a metered connection it only comes down when you ask.</p>
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Request code that lets onActivityResult recognise the return from the live-wallpaper preview
     * sheet; REQ_STORAGE below plays the same role for the storage permission answer.
     */
    private static final int REQ_SET = 1;
    private static final int REQ_STORAGE = 2;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Replaced wholesale when a refreshed catalog arrives. show() takes the index modulo its size,
     * so it relies on the list holding at least one entry.
     */
    private List<Catalog.Wall> walls;

    /** Where we are in the list. Always in range. */
    private int index;
    /**
     * True only between onResume and onPause; restartPlayer refuses to start motion without it, so
     * nothing plays while the screen is in the background.
     */
    private boolean resumed;
    /**
     * Set while the gallery thread runs so a second tap on Save is ignored; cleared on the UI
     * thread when that thread reports back.
     */
    private boolean saving;

    /** Downloads happening right now, by wallpaper id: value is percent. */
    private final Map<String, Integer> progress = new HashMap<>();
    /** Downloads that have failed and are waiting for a retry. */
    private final Set<String> failed = new HashSet<>();
    /** Posters being fetched, so the same one is not asked for twice at once. */
    private final Set<String> posterBusy = new HashSet<>();
    /**
     * A single worker, so poster and video downloads queue and run strictly one after another
     * rather than competing for bandwidth.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Loaded in onCreate before buildUi, because every label built through text() reads these
     * fields.
     */
    private Typeface serif;
    private Typeface sans;
    private Typeface sansBold;

    // Views that change as we move through the list.
    private FrameLayout root;
    /**
     * Set in surfaceCreated and nulled in surfaceDestroyed; null means there is nothing to draw
     * motion on.
     */
    private SurfaceHolder holder;
    private ImageView poster;
    private View veil;
    private LinearLayout topBar;
    private LinearLayout panel;
    private LinearLayout dots;
    private TextView hint;
    private TextView name;
    private TextView desc;
    private TextView badge;
    private TextView setBtn;
    private TextView saveBtn;
    /**
     * The one LoopPlayer drawing on the surface, or null. fetchPoster also reads it: while it is
     * non-null the motion covers the poster, so a late poster is not swapped in.
     */
    private LoopPlayer player;

    /**
     * Created at the end of onCreate; dispatchTouchEvent checks it for null before use.
     */
    private GestureDetector gestures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Lets the content draw behind the status and navigation bars; the insets listener in
        // buildUi then pads the top bar and panel clear of them.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // From API 29 the system may draw a contrast scrim behind a transparent navigation bar;
        // turning that off keeps the wallpaper visible edge to edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.setNavigationBarContrastEnforced(false);

        serif = font("cinzel-700", Typeface.SERIF);
        sans = font("montserrat-400", Typeface.SANS_SERIF);
        sansBold = font("montserrat-600", Typeface.DEFAULT_BOLD);

        // Start on the wallpaper last set from this app.
        walls = Catalog.all(this);
        // The saved id is looked up in the fresh list, so the first screen opens on the wallpaper
        // last applied.
        index = Catalog.indexOf(walls, Prefs.current(this));
        // Must run before show(), which writes straight into poster, name, desc and the buttons
        // built here.
        buildUi();
        setContentView(root);

        // First display is not animated. restartPlayer returns early here because resumed is still
        // false; prepare still starts the first download if conditions allow.
        show(index, false);
        refreshCatalog();

        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                if (down == null || up == null) return false;
                float dx = up.getX() - down.getX();
                float dy = up.getY() - down.getY();
                // A fling counts only if it travels mainly sideways. With density 2, dp(50) is 100
                // px: dx = -300 and dy = 200 passes, since 300 > 260, but dy = 250 fails, since
                // 300 is not above 325.
                if (Math.abs(dx) <= dp(50) || Math.abs(dx) <= Math.abs(dy) * 1.3f) return false;
                // The horizontal speed must also beat dp(200), which is 400 px per second at
                // density 2.
                if (Math.abs(vx) <= dp(200)) return false;
                // A leftward finger movement (negative dx) advances to the next wallpaper; show()
                // wraps past either end.
                show(index + (dx < 0 ? 1 : -1), true);
                return true;
            }
        });
    }

    /** Keep the motion going while the app is on screen. */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // If the surface already exists, its earlier surfaceCreated call was refused while not
        // resumed, so motion is started here; otherwise surfaceCreated will start it later.
        if (player == null) restartPlayer();
        // The system wallpaper may have changed while the app was away, so the badge is re-checked
        // on every return.
        updateBadge();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the running download and drops queued ones. Completion runnables that still
        // reach the UI thread check isFinishing or isDestroyed before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    /** Stop the motion and let the poster alone show. */
    @Override
    protected void onPause() {
        // Cleared first so any restartPlayer reached from a late callback after this point starts
        // nothing.
        resumed = false;
        stopPlayer();
        // The player's ready callback may have faded the poster to zero; restoring it keeps a
        // picture on screen while motion is stopped.
        poster.setAlpha(1f);
        super.onPause();
    }

    /**
     * Swipes are read here, before the controls ever see them, so they work
     * anywhere on the screen and a button can never swallow one. A genuine
     * swipe is converted into a cancel so whatever the finger happened to be
     * over is not also tapped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector only reports true here when the fling listener above accepts a swipe.
        if (gestures != null && gestures.onTouchEvent(e)) {
            // A copy is altered, not the original event, and it is recycled after use. Children
            // receiving the cancel drop any pressed state instead of firing a click.
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    // ------------------------------------------------------------------
    // The surface, and the motion within it
    // ------------------------------------------------------------------

    @Override public void surfaceCreated(SurfaceHolder h) {
        // The holder is stored before restarting because restartPlayer reads it; restartPlayer
        // still refuses if the activity is not resumed.
        holder = h;
        restartPlayer();
    }

    /**
     * Size changes need no action: the player keeps drawing on the same Surface.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {}

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // The player is stopped before the holder is dropped, since the surface is about to become
        // invalid.
        stopPlayer();
        holder = null;
        poster.setAlpha(1f);
    }

    /** (Re)start motion for whatever is current, if it is ready and the app is in front. */
    private void restartPlayer() {
        stopPlayer();
        // Three preconditions: in front, a holder, and a surface that is still valid. Failing any
        // of them leaves the poster showing.
        if (!resumed || holder == null || !holder.getSurface().isValid()) return;
        // Captures the position at start so the ready callback can tell if the user has since
        // moved on; after a swipe the new poster is not faded.
        final int target = index;
        final Catalog.Wall wall = current();
        // No video yet: the poster stays, and prepareOne calls restartPlayer again once the
        // download finishes.
        if (!wall.ready(this)) return;
        player = new LoopPlayer(this, wall, holder.getSurface(), () -> {
            // Fade the poster out only once motion is actually playing, so the
            // picture is always under something while it loads.
            if (target != index || player == null) return;
            poster.animate().alpha(0f).setDuration(260).start();
        });
        player.start();
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    // ------------------------------------------------------------------
    // Moving between wallpapers
    // ------------------------------------------------------------------

    /**
     * Show the wallpaper at position <i>pos</i>, wrapping around at either end.
     * Animated, the picture washes and the words lift, the way a slide should
     * arrive rather than snap.
     */
    private void show(int pos, boolean animate) {
        // Wraps in both directions: with 5 walls, pos -1 gives (-1 + 5) % 5 = 4, and pos 5 gives
        // 0.
        int n = walls.size();
        index = (pos % n + n) % n;
        final Catalog.Wall wall = walls.get(index);

        // Every per-wallpaper change is gathered here so it can run at once or at the darkest
        // point of the veil animation.
        Runnable apply = () -> {
            // Cancels a fade started by the previous player's ready callback, so the new poster
            // begins fully opaque.
            poster.animate().cancel();
            setPoster(wall);
            poster.setAlpha(1f);
            name.setText(wall.name(this));
            // Make it plain when this one follows the phone's dark mode.
            if (wall.nightId != null) {
                desc.setText(wall.desc(this) + "\n\n" + getString(R.string.follows_dark));
            } else {
                desc.setText(wall.desc(this));
            }
            style(wall);
            // restartPlayer stops the old player first, so the previous wallpaper's motion never
            // plays under the new one.
            restartPlayer();
            // userAsked is false here, so a download starts on its own only when the connection is
            // not metered and no earlier attempt failed.
            prepare(wall, false);
        };

        if (!animate) {
            apply.run();
            return;
        }
        // The swipe hint fades away on the first animated move and is never shown again.
        if (hint.getVisibility() == View.VISIBLE) {
            hint.animate().alpha(0f).setDuration(300).withEndAction(() -> hint.setVisibility(View.GONE)).start();
        }
        // Wash to black and lift the words, swap the wallpaper while it is
        // hidden, then reveal the new one. The motion underneath follows.
        veil.animate().cancel();
        name.animate().alpha(0f).setDuration(140).start();
        desc.animate().alpha(0f).setDuration(140).start();
        // 140 ms to black, apply while hidden, then a 320 ms reveal, with the veil waiting 40 ms
        // so the new poster is in place first.
        veil.animate().alpha(1f).setDuration(140).withEndAction(() -> {
            apply.run();
            veil.animate().alpha(0f).setStartDelay(40).setDuration(320).start();
            name.animate().alpha(1f).setDuration(320).start();
            desc.animate().alpha(1f).setDuration(320).start();
        }).start();
    }

    private Catalog.Wall current() {
        return walls.get(index);
    }

    // ------------------------------------------------------------------
    // Applying one: the system's own chooser
    // ------------------------------------------------------------------

    private void applyCurrent() {
        Catalog.Wall wall = current();
        // Without the video, the Set button acts as Download or Retry; userAsked true bypasses the
        // metered and failed checks.
        if (!wall.ready(this)) {
            prepare(wall, true);
            return;
        }

        // The old id is read before it is overwritten, so the test below can tell a change from a
        // re-apply.
        String previous = Prefs.current(this);
        Prefs.setCurrent(this, wall.id);

        // Our live wallpaper is already running with another choice: the new
        // choice is picked up from the saved preference, no sheet needed.
        if (isOurs() && !wall.id.equals(previous)) {
            toast(getString(R.string.applied, wall.name(this)));
            updateBadge();
            return;
        }

        // Otherwise open the preview sheet to make it so.
        Intent live = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // Points the preview at this package's VideoWallpaperService.
        live.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, VideoWallpaperService.class));
        try {
            // On success the result comes back through onActivityResult with REQ_SET.
            startActivityForResult(live, REQ_SET);
            return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Some phones do not show the preview for us; the chooser does.
        }
        // Fallback: the generic live-wallpaper list, with a long toast telling the user to pick
        // from it.
        try {
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            Toast.makeText(this, R.string.choose_in_list, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException | SecurityException e) {
            // Neither screen could be opened, so the help dialog explains instead.
            dialog(getString(R.string.help_title), getString(R.string.no_live));
        }
    }

    /** Once the preview sheet closes, check whether the chosen one took hold, and show it either way. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the running wallpaper is checked directly, which is right whether
        // the user confirmed or backed out.
        if (requestCode == REQ_SET) {
            if (isOurs()) toast(getString(R.string.applied, current().name(this)));
            updateBadge();
        }
    }

    /** Whether the live wallpaper currently running belongs to this app. */
    private boolean isOurs() {
        try {
            // getWallpaperInfo returns null for a static wallpaper, giving false; any runtime
            // failure also counts as not ours.
            WallpaperInfo active = WallpaperManager.getInstance(this).getWallpaperInfo();
            return active != null && getPackageName().equals(active.getPackageName());
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Downloading, and putting the picture into the gallery
    // ------------------------------------------------------------------

    /** Save the current wallpaper into the gallery, in the background. */
    private void saveToGallery() {
        if (saving) return;
        // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE. When the grant
        // arrives, onRequestPermissionsResult calls this method again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQ_STORAGE);
            return;
        }
        Catalog.Wall wall = current();
        // Nothing to save without the video; updateButton also hides Save in that case.
        if (!wall.ready(this)) return;

        saving = true;
        saveBtn.setText(R.string.saving);
        saveBtn.setAlpha(0.6f);
        // A separate thread rather than io, so a save does not wait behind queued downloads.
        new Thread(() -> {
            String error = null;
            try {
                GallerySaver.save(getApplicationContext(), wall);
            } catch (Exception e) {
                // Uses the exception's class name when it carries no message, so the toast always
                // has some detail.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final String fail = error;
            runOnUiThread(() -> {
                // The flag and the button are reset before the finishing check, so state is
                // restored even if no message can be shown.
                saving = false;
                saveBtn.setText(R.string.save);
                saveBtn.setAlpha(1f);
                if (isFinishing() || isDestroyed()) return;
                if (fail != null) {
                    Toast.makeText(this, getString(R.string.save_failed, fail),
                            Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle(R.string.saved_title)
                            .setMessage(getString(R.string.saved_body, wall.name(this)))
                            .setPositiveButton(R.string.open_wallpaper, (d, w) -> openWallpaperSettings())
                            .setNegativeButton(R.string.close, null)
                            .show();
                }
            });
        }, "ss-save").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) return;
        // An empty result array, as when the request was interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveToGallery();
        } else {
            Toast.makeText(this, R.string.need_storage, Toast.LENGTH_LONG).show();
        }
    }

    /** Open the system "set wallpaper" chooser so a saved picture can be put to use. */
    private void openWallpaperSettings() {
        try {
            // Wrapped in a chooser so the user picks which app sets the wallpaper; if none exists,
            // nothing happens.
            Intent pick = new Intent(Intent.ACTION_SET_WALLPAPER);
            startActivity(Intent.createChooser(pick, getString(R.string.open_wallpaper)));
        } catch (ActivityNotFoundException ignored) {}
    }

    // ------------------------------------------------------------------
    // The poster frame and its look
    // ------------------------------------------------------------------

    /** Set the backdrop: our own still for bundled wallpapers, the downloaded one otherwise. */
    private void setPoster(Catalog.Wall wall) {
        // Bundled entries use the resource id in wall.poster; other entries read their downloaded
        // file.
        if (wall.bundled()) {
            poster.setImageResource(wall.poster);
            return;
        }
        File p = wall.posterFile(this);
        // A missing or undecodable file clears the image, leaving the black root showing until
        // fetchPoster supplies one.
        if (p.isFile()) {
            Bitmap b = BitmapFactory.decodeFile(p.getAbsolutePath());
            if (b != null) {
                poster.setImageBitmap(b);
                return;
            }
        }
        poster.setImageDrawable(null);
    }

    /**
     * Fetch the catalog online when we can. This is what carries a new
     * wallpaper to the phone without an update: once it is in catalog.json,
     * it appears here and its poster is downloaded. Nothing changes on screen
     * while this runs.
     */
    private void refreshCatalog() {
        new Thread(() -> {
            String json;
            try {
                // Any network failure leaves the catalog already loaded in place.
                json = Store.fetchText(System.getProperty("wallpapers.catalog",
                        "https://catalog-host.example/app/catalog.json?app=1.2"));
            } catch (Exception e) {
                return;
            }
            // Catalog.update returning false means nothing changed, so the UI is left alone.
            if (!Catalog.update(getApplicationContext(), json)) return;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Keep the wallpaper in view across the change.
                String here = current().id;
                walls = Catalog.all(this);
                index = Catalog.indexOf(walls, here);
                // Redraws the dots for the new count and the accent; the name and description are
                // not rewritten here.
                style(current());
                for (Catalog.Wall w : walls) {
                    // Posters missing from the device are queued one by one on io.
                    if (!w.bundled() && !w.posterFile(this).isFile()) fetchPoster(w);
                }
            });
        }, "ss-catalog").start();
    }

    /** Fetch a wallpaper's still in the background and put it in view once it lands. */
    private void fetchPoster(Catalog.Wall wall) {
        if (wall.bundled()) return;
        // Claim it first so a second caller is turned away, not queued behind.
        if (!posterBusy.add(wall.id)) return;
        io.execute(() -> {
            try {
                // No expected size and no progress listener; errors are swallowed, and busy is
                // cleared either way below.
                Store.download(wall.posterUrl, wall.posterFile(this), 0, null);
            } catch (Exception ignored) {}
            runOnUiThread(() -> {
                // Released before the lifecycle check so a later call can try again.
                posterBusy.remove(wall.id);
                if (isFinishing() || isDestroyed()) return;
                // The poster changes only for the wallpaper in view, and only while no player runs
                // over it.
                if (!current().id.equals(wall.id) || player != null) return;
                setPoster(wall);
            });
        });
    }

    // ------------------------------------------------------------------
    // Downloading: on demand, unmetered unless asked otherwise
    // ------------------------------------------------------------------

    /**
     * Make sure this wallpaper's video is on the phone, then swap the button to
     * Set and start motion once it arrives. On a metered connection, or after a
     * failed attempt, it only downloads when the user asks.
     *
     * <p>A wallpaper with a dark-mode partner has both halves fetched.</p>
     */
    private void prepare(Catalog.Wall wall, boolean userAsked) {
        prepareOne(wall, userAsked);
        // Only a partner distinct from the wallpaper itself is fetched, so a self-reference does
        // not download twice.
        Catalog.Wall alt = Catalog.night(this, wall);
        if (alt != null && alt != wall) prepareOne(alt, userAsked);
    }

    private void prepareOne(Catalog.Wall wall, boolean userAsked) {
        if (wall.bundled()) return; // a resource: always here

        // Posters normally come down with the catalog; this covers one that did not.
        if (!wall.posterFile(this).isFile()) fetchPoster(wall);

        if (wall.ready(this)) {
            updateButton();
            return;
        }
        // An entry in progress means this download is already queued or running.
        if (progress.containsKey(wall.id)) {
            updateButton();
            return;
        }
        // Automatic attempts stop after a failure or on a metered connection. With userAsked true,
        // both are bypassed: a failed id is retried, and a metered download starts.
        if (!userAsked && (failed.contains(wall.id) || Store.metered(this))) {
            updateButton();
            return;
        }
        // Clearing the failure first keeps Retry from showing while the new attempt runs.
        failed.remove(wall.id);
        // Registered at 0% before queuing, so the button switches at once and repeat calls are
        // turned away above.
        progress.put(wall.id, 0);
        updateButton();

        io.execute(() -> {
            boolean ok = false;
            try {
                // Progress reports are moved to the UI thread, and ones arriving after the entry
                // was removed are ignored.
                Store.download(wall.videoUrl, wall.video(this), wall.size, pct -> runOnUiThread(() -> {
                    if (!progress.containsKey(wall.id)) return;
                    progress.put(wall.id, pct);
                    // Only the wallpaper in view redraws the button; a dark-mode partner downloads
                    // silently.
                    if (current().id.equals(wall.id)) updateButton();
                }));
                ok = true;
            } catch (Exception ignored) {
                // A failure leaves it undownloaded.
            }
            final boolean done = ok;
            runOnUiThread(() -> {
                // Removing the entry first lets updateButton fall through to Retry or Set.
                progress.remove(wall.id);
                if (!done) failed.add(wall.id);
                // A partner download never matches the current id, so it never restarts motion;
                // neither does one for a wallpaper swiped away.
                if (isFinishing() || isDestroyed() || !current().id.equals(wall.id)) return;
                updateButton();
                // Motion starts only on success; restartPlayer still checks resumed and the
                // surface itself.
                if (done) restartPlayer();
            });
        });
    }

    private void updateButton() {
        // Returns until buildUi has created the buttons.
        if (setBtn == null || saveBtn == null) return;
        Catalog.Wall wall = current();
        boolean ready = wall.ready(this);
        Integer pct = progress.get(wall.id);
        // Order of precedence: ready, then downloading, then failed, then the size offer.
        if (ready) {
            setBtn.setText(R.string.set);
        } else if (pct != null) {
            setBtn.setText(getString(R.string.downloading, pct));
        } else if (failed.contains(wall.id)) {
            setBtn.setText(R.string.retry);
        } else {
            // Size is in bytes, divided by a decimal million: 48,500,000 bytes passes 48.5 to the
            // format string.
            setBtn.setText(getString(R.string.download_size, wall.size / 1_000_000f));
        }
        // Dimmed while a download runs.
        setBtn.setAlpha(pct != null ? 0.8f : 1f);
        // INVISIBLE rather than GONE keeps the layout space, so the panel does not shift when Save
        // appears.
        saveBtn.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
    }

    // ------------------------------------------------------------------
    // Building the screen, once
    // ------------------------------------------------------------------

    private void buildUi() {
        // Children are added bottom to top: surface, poster, veil, shades, top bar, arrows, panel,
        // so each later one draws over the earlier.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The motion sits on a single surface that lives for as long as the app
        // does; what changes as you move is only what is playing on it.
        SurfaceView surface = new SurfaceView(this);
        // The activity receives surface lifecycle calls, which set holder and start or stop the
        // player.
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(MATCH, MATCH));

        // The poster frame: a still over the motion until the motion plays.
        poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(poster, new FrameLayout.LayoutParams(MATCH, MATCH));

        // The veil that washes to black between one wallpaper and the next.
        veil = new View(this);
        veil.setBackgroundColor(Color.BLACK);
        veil.setAlpha(0f);
        root.addView(veil, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Shading at the top and the foot so the words stay readable.
        View topShade = new View(this);
        // Dark at the top fading to clear over 180dp, under the top bar.
        topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xB3000000, 0x00000000 }));
        root.addView(topShade, new FrameLayout.LayoutParams(MATCH, dp(180), Gravity.TOP));
        View bottomShade = new View(this);
        // A three-stop gradient over 440dp at the foot, darkest at the bottom, behind the panel.
        bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0xF5000000, 0xC0000000, 0x00000000 }));
        root.addView(bottomShade, new FrameLayout.LayoutParams(MATCH, dp(440), Gravity.BOTTOM));

        // --- Top bar: the brand crest on the left, the help "?" on the right.
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        ImageView crest = new ImageView(this);
        crest.setImageResource(R.drawable.ss_gold);
        crest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topBar.addView(crest, new LinearLayout.LayoutParams(dp(42), dp(36)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(text(getString(R.string.brand), serif, 16, 0xFFF0CF84, 0.14f));
        TextView by = text(getString(R.string.by), sansBold, 8.5f, 0xFFB9A57A, 0.26f);
        by.setPadding(0, dp(3), 0, 0);
        titles.addView(by);
        // Zero width with weight 1 lets the titles take the spare width, pushing the help button
        // to the right edge.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        tp.leftMargin = dp(12);
        topBar.addView(titles, tp);

        // A quiet, solid badge so the "?" reads as a real button.
        TextView help = text("?", sansBold, 17, 0xFFFFFFFF, 0f);
        help.setGravity(Gravity.CENTER);
        help.setContentDescription(getString(R.string.help));
        GradientDrawable helpBg = new GradientDrawable();
        helpBg.setShape(GradientDrawable.OVAL);
        helpBg.setColor(0x33000000);
        helpBg.setStroke(dp(1), 0x66FFFFFF);
        // The ripple draws over the oval background, with no separate mask.
        help.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), helpBg, null));
        help.setOnClickListener(v -> dialog(getString(R.string.help_title), getString(R.string.help_body)));
        topBar.addView(help, new LinearLayout.LayoutParams(dp(42), dp(42)));
        // Provisional padding; the insets listener replaces it with the real status bar height.
        topBar.setPadding(dp(20), dp(40), dp(16), dp(10));
        root.addView(topBar, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));

        // --- Edge arrows to guide you across. Swipes work anywhere too.
        root.addView(arrow("\u2039", R.string.prev, -1), new FrameLayout.LayoutParams(dp(52), dp(88),
                Gravity.START | Gravity.CENTER_VERTICAL));
        root.addView(arrow("\u203a", R.string.next, 1), new FrameLayout.LayoutParams(dp(52), dp(88),
                Gravity.END | Gravity.CENTER_VERTICAL));

        // --- Panel: what is showing, how to get there, and the next step.
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(24), dp(10), dp(24), dp(40));

        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        panel.addView(dots, new LinearLayout.LayoutParams(WRAP, dp(8)));

        // Upper-cased with the default locale.
        hint = text(getString(R.string.swipe).toUpperCase(), sansBold, 9.5f, 0x99FFFFFF, 0.26f);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP, WRAP);
        hp.topMargin = dp(10);
        panel.addView(hint, hp);

        // Left empty here; show() fills it in for the current wallpaper.
        name = text("", serif, 30, Color.WHITE, 0.06f);
        name.setGravity(Gravity.CENTER);
        name.setShadowLayer(18f, 0, 2, 0xAA000000);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(WRAP, WRAP);
        np.topMargin = dp(14);
        panel.addView(name, np);

        desc = text("", sans, 14, 0xFFD4CEC2, 0f);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(0, 1.3f);
        desc.setMaxWidth(dp(340));
        desc.setShadowLayer(10f, 0, 1, 0xAA000000);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(WRAP, WRAP);
        dp2.topMargin = dp(10);
        panel.addView(desc, dp2);

        badge = text(getString(R.string.active), sansBold, 10.5f, 0xFFFFFFFF, 0.18f);
        badge.setPadding(dp(14), dp(7), dp(14), dp(7));
        // Hidden until updateBadge finds this app's wallpaper running with the shown entry.
        badge.setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP, WRAP);
        bp.topMargin = dp(16);
        panel.addView(badge, bp);

        // Its label and background are later set by updateButton and style.
        setBtn = text(getString(R.string.set), sansBold, 15, 0xFF000000, 0.12f);
        setBtn.setGravity(Gravity.CENTER);
        setBtn.setElevation(dp(6));
        setBtn.setOnClickListener(v -> applyCurrent());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH, dp(58));
        ap.topMargin = dp(22);
        panel.addView(setBtn, ap);

        saveBtn = text(getString(R.string.save), sans, 13.5f, 0xFFC9C3B7, 0.02f);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(dp(16), dp(14), dp(16), dp(6));
        saveBtn.setOnClickListener(v -> saveToGallery());
        panel.addView(saveBtn, new LinearLayout.LayoutParams(WRAP, WRAP));

        root.addView(panel, new FrameLayout.LayoutParams(MATCH, WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Follow the phone's cut-outs and navigation bar.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            topBar.setPadding(dp(20), insets.getSystemWindowInsetTop() + dp(14), dp(16), dp(10));
            panel.setPadding(dp(24), dp(10), dp(24), insets.getSystemWindowInsetBottom() + dp(18));
            return insets.consumeSystemWindowInsets();
        });
    }

    /** Colour the hero button and the position marker with the current wallpaper's accent. */
    private void style(Catalog.Wall wall) {
        // Light accent at the top to the full accent at the bottom. A radius of 29dp is half the
        // 58dp button height, giving a pill shape.
        GradientDrawable btn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { wall.accentLight, wall.accent });
        btn.setCornerRadius(dp(29));
        setBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), btn, null));
        setBtn.setTextColor(wall.accentText);

        // The "active" badge shares the accent colour.
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(20));
        badgeBg.setColor(0x66000000);
        badgeBg.setStroke(dp(1), wall.accent);
        badge.setBackground(badgeBg);
        badge.setTextColor(wall.accentLight);

        // One dot per wallpaper, the current one lit in its accent colour.
        dots.removeAllViews();
        for (int i = 0; i < walls.size(); i++) {
            View dot = new View(this);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(4));
            d.setColor(i == index ? wall.accent : 0x55FFFFFF);
            dot.setBackground(d);
            // The current dot is 20dp wide, the others 7dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(i == index ? dp(20) : dp(7), dp(7));
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            dots.addView(dot, lp);
        }
        updateBadge();
        updateButton();
    }

    /**
     * Show the "active" badge only when our live wallpaper is running and the
     * wallpaper in view is the one last set.
     */
    private void updateBadge() {
        if (badge == null) return;
        // Both must hold: this app's service running, and its saved id equal to the wallpaper in
        // view.
        boolean mine = isOurs() && Prefs.current(this).equals(current().id);
        badge.setVisibility(mine ? View.VISIBLE : View.GONE);
    }

    /** Build one of the edge arrows. <i>dir</i> is -1 for back and 1 for on. */
    private TextView arrow(String glyph, int descRes, int dir) {
        TextView a = text(glyph, sans, 40, 0x8CFFFFFF, 0f);
        a.setGravity(Gravity.CENTER);
        a.setShadowLayer(12f, 0, 0, 0xAA000000);
        a.setContentDescription(getString(descRes));
        // dir is added to the index, and show() wraps the result.
        a.setOnClickListener(v -> show(index + dir, true));
        return a;
    }

    /**
     * Sizes are in scale-independent pixels, so they follow the user's font size setting.
     */
    private TextView text(CharSequence s, Typeface f, float sp, int colour, float spacing) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTypeface(f);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(colour);
        t.setLetterSpacing(spacing);
        return t;
    }

    private void dialog(String title, String body) {
        // Skipped once the activity is going away, since building a dialog on it then would not
        // show.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** Load one of the bundled fonts by filename, or fall back if it is not there. */
    private Typeface font(String file, Typeface fallback) {
        try {
            // A missing asset makes createFromAsset throw a RuntimeException, so the fallback face
            // is used.
            return Typeface.createFromAsset(getAssets(), "fonts/" + file + ".ttf");
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private int dp(float dp) {
        // Rounds to whole pixels: at density 2.75, dp(50) is 137.5, which rounds to 138.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
