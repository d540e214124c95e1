/*
 * Moves wallpaper data between the network and a "walls" folder in device-protected storage, and
 * reports whether the network is metered. Both network reads go through open, which accepts only
 * HTTP 200, and through copy, which streams in 64 KB chunks and can report percentages. download
 * writes to a ".part" file and checks its length, and only then moves it over the destination, so
 * a short body never replaces the finished file. readText and writeText are the local file
 * counterparts for text.
 */
package com.seldetec.wallpapers;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Store {
    /**
     * Creates the folder when it is absent.
     */
    static File dir(Context c) {
        File d = new File(c.getApplicationContext()
                .createDeviceProtectedStorageContext().getFilesDir(), "walls");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Treated as metered unless the system says otherwise. */
    static boolean metered(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any runtime failure counts as metered.
            return cm == null || cm.isActiveNetworkMetered();
        } catch (RuntimeException e) { return true; }
    }

    /** Whole body as UTF-8 text, with no size assumptions. */
    static String fetchText(String link) throws IOException {
        HttpURLConnection h = open(link);
        try (InputStream in = h.getInputStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A total of -1 with no callback makes copy read to end of stream without reporting
            // progress.
            copy(in, baos, -1, null);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            h.disconnect();
        }
    }

    /** Download to a temporary file, check its size, and only then replace the finished file. */
    static void download(String link, File dest, long expectedSize, Progress p)
            throws IOException {
        // The partial file sits next to its destination, e.g. "x.mp4" is written as "x.mp4.part".
        File tmp = new File(dest.getPath() + ".part");
        HttpURLConnection h = open(link);
        try (InputStream in = h.getInputStream();
             OutputStream out = new FileOutputStream(tmp)) {
            // A positive expected size wins; otherwise the server's Content-Length is used, which
            // is -1 when it is unknown, and copy then reports nothing.
            long total = expectedSize > 0 ? expectedSize : h.getContentLength();
            copy(in, out, total, p);
        } finally {
            h.disconnect();
        }
        // The check runs only when a size was given, e.g. expected 5,000,000 bytes but 4,200,000
        // written: the part file is deleted and dest is left as it was.
        if (expectedSize > 0 && tmp.length() != expectedSize) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("incomplete download");
        }
        // renameTo can fail onto an existing file on some platforms, so the old file is removed
        // first.
        if (dest.exists() && !dest.delete())
            throw new IOException("can't replace " + dest);
        if (!tmp.renameTo(dest))
            throw new IOException("can't save " + dest);
    }

    /** Local counterpart of {@link #fetchText}: null when the file is missing or unreadable. */
    static String readText(File f) {
        // Returns null for a missing path or a directory.
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            copy(in, baos, -1, null);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    static void writeText(File f, String text) {
        // The file is overwritten, and write errors are dropped.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) { }
    }

    private static HttpURLConnection open(String link) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(link).openConnection();
        h.setConnectTimeout(12000);
        h.setReadTimeout(25000);
        h.setRequestProperty("User-Agent", "SSWallpapers-Android/1.2");
        // getResponseCode sends the request; any code other than 200, such as 204 or 206,
        // disconnects and throws.
        int code = h.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            h.disconnect();
            throw new IOException("HTTP " + code);
        }
        return h;
    }

    private static void copy(InputStream in, OutputStream out, long total, Progress p)
            throws IOException {
        byte[]  buf  = new byte[64 * 1024];
        int     last = -1;
        long    done = 0;
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            done += n;
            if (p != null && total > 0) {
                // never reports more than 99
                int pct = (int) Math.min(99, 100 * done / total);
                // Only changes are reported, so a 10 MB file read in 64 KB chunks fires about once
                // per percent.
                if (pct != last) { last = pct; p.on(pct); }
            }
        }
    }

    /**
     * Called on the thread that runs the download.
     */
    interface Progress { void on(int percent); }

    private Store() {}
}
