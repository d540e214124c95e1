/*
 * Copies a wallpaper's video into the phone's gallery: through MediaStore.Video into Movies from
 * API 29, into the public Movies folder, then the media scanner, below it. The source is the raw
 * resource for bundled wallpapers and the downloaded file otherwise. Any failure throws.
 */
package com.seldetec.wallpapers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves one wallpaper's video as "<id>.mp4" in Movies. From API 29 it inserts a MediaStore.Video
 * row, then streams the bytes into it. Below API 29 it writes the file directly, then asks the
 * media scanner to index it.
 */
final class GallerySaver {
    static void save(Context c, Catalog.Wall wall) throws IOException {
        String file = wall.id + ".mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            // insert returns null when the provider refuses the row, as MainActivityTest's
            // FullGallery does, and the caller then reports the failure.
            if (uri == null) throw new IOException("no room in the gallery");
            try (InputStream in = open(c, wall); OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new IOException("can't write " + uri);
                copy(in, out);
            } catch (IOException e) {
                // This also catches failures from open and from a null output stream. The row is
                // removed so no empty or half-written video stays in the gallery, then the same
                // exception is rethrown.
                cr.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't create " + dir);
            File dest = new File(dir, file);
            // FileOutputStream replaces any earlier file of the same name.
            try (InputStream in = open(c, wall); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            // scanFile runs asynchronously with no callback, so save returns before the gallery
            // has indexed the file.
            MediaScannerConnection.scanFile(c, new String[] { dest.getPath() },
                    new String[] { "video/mp4" }, null);
        }
    }

    private static InputStream open(Context c, Catalog.Wall wall) throws IOException {
        // Bundled wallpapers read their raw resource. Others read the downloaded "<id>.mp4" in
        // Store.dir, and a missing download throws FileNotFoundException.
        if (wall.bundled()) return c.getResources().openRawResource(wall.raw);
        return new FileInputStream(wall.video(c));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read signals the end. Both streams are closed by the
        // caller's try-with-resources.
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private GallerySaver() {}
}
