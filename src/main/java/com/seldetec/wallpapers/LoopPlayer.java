/*
 * Decodes a wallpaper video on a background worker and draws it to the given surface, reporting
 * the first shown frame on the main thread. start spawns the worker that runs run(). run opens the
 * source, scans the track once for timing, then feeds and drains the codec in a loop paced against
 * System.nanoTime. If that path throws while still running, the same worker builds a MediaPlayer
 * in startFallback. stop clears the running flag, interrupts the worker and waits briefly for it,
 * then releases any fallback player under the object's lock, which startFallback also takes before
 * publishing its player.
 */
package com.seldetec.wallpapers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays a wallpaper's video straight onto a surface and loops it without a gap
 * at the seam.
 *
 * <p>The video track is read with {@link MediaExtractor} and decoded with
 * {@link MediaCodec} directly to the surface. One pass over the samples gives the
 * clip's length (largest PTS plus one frame period); at the end of the stream the
 * extractor is rewound and every following timestamp is shifted by that length,
 * so the decoder sees one continuous, monotonic stream. If the decoder path fails,
 * it falls back to a plain, muted, looping MediaPlayer.
 */
final class LoopPlayer {

    private static final String TAG = "SSLoop";
    /**
     * Listener callbacks are posted here, so they reach the main thread whether they come from the
     * codec worker or from a MediaPlayer info callback.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    interface Listener {
        void onFirstFrame();
    }

    private final Context ctx;
    private final Catalog.Wall wall;
    private final Surface surface;
    private final Listener listener;
    /**
     * Volatile because the caller of start and stop writes it while the worker loop reads it.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Guarded by this; only startFallback sets it and only stop clears it.
     */
    private MediaPlayer fallback;

    LoopPlayer(Context ctx, Catalog.Wall wall, Surface surface, Listener listener) {
        // Only the application context is kept, so the player does not hold the caller's context.
        this.ctx = ctx.getApplicationContext();
        this.wall = wall;
        this.surface = surface;
        this.listener = listener;
    }

    void start() {
        // A second start while running does nothing; after stop, a new worker thread can be
        // created.
        if (running) return;
        running = true;
        thread = new Thread(this::run, "ss-loop");
        thread.start();
    }

    void stop() {
        // Clearing the flag first lets the worker leave its loop and skip or abandon the fallback.
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            // The interrupt wakes the worker from its pacing sleep. The join is bounded at one
            // second, after which stop carries on anyway; an interrupt while joining is
            // re-asserted on this thread.
            try { t.join(1000L); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Pairs with the lock in startFallback: a player is either published before this check and
        // released here, or released by startFallback once it sees running is false.
        synchronized (this) {
            if (fallback != null) {
                try { fallback.release(); } catch (RuntimeException ignored) {}
                fallback = null;
            }
        }
    }

    private void firstFrame() {
        if (listener != null) main.post(listener::onFirstFrame);
    }

    private void run() {
        MediaExtractor ex = null;
        MediaCodec codec = null;
        AssetFileDescriptor afd = null;
        boolean fallbackNeeded = false;
        try {
            ex = new MediaExtractor();
            if (wall.bundled()) {
                afd = ctx.getResources().openRawResourceFd(wall.raw);
                ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                ex.setDataSource(wall.video(ctx).getAbsolutePath());
            }

            int track = -1;
            MediaFormat format = null;
            // The first track whose MIME starts with video/ is chosen; other tracks are never
            // selected.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) { track = i; format = f; break; }
            }
            if (track < 0) throw new IllegalStateException("no video track");
            ex.selectTrack(track);

            // One scan: PTS of the first sample, the sample right after it, and
            // the largest PTS anywhere in the track.
            long first = -1, second = -1, maxPts = 0;
            // getSampleTime returns -1 past the last sample, so this reads every sample once and
            // leaves the extractor at the end.
            for (long t = ex.getSampleTime(); t >= 0; t = ex.getSampleTime()) {
                if (first < 0) first = t; else if (second < 0) second = t;
                if (t > maxPts) maxPts = t;
                ex.advance();
            }
            if (first < 0) throw new IllegalStateException("empty video");
            // Real frame period between the first frames (fallback ~24 fps).
            long period = second > first ? (second - first) : 41_667;
            // Example: first 0, maxPts 9,966,667, period 33,333 gives a loop of 10,000,000 µs, so
            // the next pass starts one period after the last frame.
            long loopUs = (maxPts - first) + period; // loop = content plus one period
            // The scan consumed all samples, so playback must restart from the beginning.
            ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Passing the surface makes output buffers render directly to it; there is no crypto
            // and flag 0 means a decoder.
            codec.configure(format, surface, null, 0);
            // Scale to fill the surface (center-crop).
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long anchorSysNs = -1;  // nanoTime origin for presentation timestamps (-1 until the first frame)
            long loopOffsetUs = 0;  // PTS shift accumulated across loops (monotonic)
            boolean rendered = false;
            while (running) {
                // The 4 ms timeout keeps the loop checking running; a negative index skips
                // straight to the output side.
                int in = codec.dequeueInputBuffer(4000);
                if (in >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(in);
                    if (buf == null) throw new IllegalStateException("no input buffer");
                    int size = ex.readSampleData(buf, 0);
                    if (size < 0) {
                        // End of stream: rewind and shift timestamps by one loop length.
                        ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        loopOffsetUs += loopUs;
                        size = ex.readSampleData(buf, 0);
                        // A failed read even after rewinding throws, which sends the worker to the
                        // fallback path.
                        if (size < 0) throw new IllegalStateException("nothing after rewind");
                    }
                    boolean key = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    // Queued time is the sample time relative to the first sample plus the loop
                    // offset. With a 10,000,000 µs loop, the first sample of the second pass is
                    // queued at 10,000,000.
                    codec.queueInputBuffer(in, 0, size,
                            (ex.getSampleTime() - first) + loopOffsetUs,
                            key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    ex.advance();
                }
                int out = codec.dequeueOutputBuffer(info, 4000);
                // The scaling mode is reapplied on these info codes; other negative codes, such as
                // try-again-later, fall through with nothing done.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } else if (out >= 0) {
                    // Hold each frame until its timestamp so playback runs at
                    // the source's natural speed instead of as fast as possible.
                    long renderNs = info.presentationTimeUs * 1000L;
                    long now = System.nanoTime();
                    if (anchorSysNs < 0) anchorSysNs = now - renderNs; // first frame anchors the clock
                    // Example: the first frame at PTS 0 anchors the clock at T. A frame at 33,333
                    // µs seen at T+10 ms waits 23,333,000 ns, split into 23 ms plus 333,000 ns.
                    long waitNs = anchorSysNs + renderNs - now;
                    // Waits of 1 ms or less, and frames up to 250 ms late, render at once;
                    // anything later re-anchors the clock instead.
                    if (waitNs > 1_000_000L) {
                        // An interrupt from stop ends the loop normally, so no fallback follows.
                        try { Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L)); }
                        catch (InterruptedException e) { break; }
                    } else if (waitNs < -250_000_000L) {
                        // Far behind: don't burst-render to catch up,
                        // re-anchor to "now".
                        anchorSysNs = System.nanoTime() - renderNs;
                    }
                    // If stop came during the sleep, the frame is dropped unrendered.
                    if (!running) { codec.releaseOutputBuffer(out, false); break; }
                    codec.releaseOutputBuffer(out, true);
                    if (!rendered) { rendered = true; firstFrame(); }
                }
            }
        } catch (Exception e) {
            // Any exception ends up here, including codec creation failure, a missing video track
            // or an empty file.
            Log.w(TAG, "gapless decoder failed, falling back to MediaPlayer", e);
            fallbackNeeded = true;
        } finally {
            // Each release step is guarded on its own, so one throwing does not skip the rest.
            if (codec != null) { try { codec.stop(); } catch (RuntimeException ignored) {} try { codec.release(); } catch (RuntimeException ignored) {} }
            if (ex != null) ex.release();
            if (afd != null) try { afd.close(); } catch (IOException ignored) {}
        }
        // The fallback runs on this same worker thread, and only when decoding failed before stop
        // was called.
        if (fallbackNeeded && running) startFallback();
    }

    private void startFallback() {
        AssetFileDescriptor afd = null;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            if (wall.bundled()) {
                afd = ctx.getResources().openRawResourceFd(wall.raw);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mp.setDataSource(wall.video(ctx).getAbsolutePath());
            }
            mp.setSurface(surface);
            // Looping and zero volume mirror the decoder path; the first frame is reported through
            // the info listener.
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) firstFrame();
                return false;
            });
            mp.prepare();     // blocking: fallback runs off the UI thread
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            synchronized (this) {
                // Checked under the lock so a stop that raced with the blocking prepare still gets
                // the player released.
                if (!running) { mp.release(); return; }
                fallback = mp;
            }
            mp.start();
        } catch (Exception e) {
            Log.e(TAG, "MediaPlayer fallback failed too", e);
            // On failure the player is released and fallback stays null, leaving the surface
            // without video.
            if (mp != null) try { mp.release(); } catch (RuntimeException ignored) {}
        } finally {
            // The descriptor is closed on every path once the player has been given its data
            // source.
            if (afd != null) try { afd.close(); } catch (IOException ignored) {}
        }
    }
}
