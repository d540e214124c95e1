/*
 * Runs a local HttpServer that serves the files under stubs/catalog-host, counts requests per
 * name, and can fail, shorten or stall chosen files. The wallpapers.catalog system property is set
 * to this server's catalog URL before each test and put back afterwards. The tests cover a refresh
 * fetching new posters, a metered download started by Set, an automatic download on wifi with
 * retry, and Store.download's refusal of error and short responses. The static helpers network and
 * until are shared with other tests.
 */
package com.seldetec.wallpapers;

import static com.seldetec.wallpapers.MainActivityTest.click;
import static com.seldetec.wallpapers.MainActivityTest.field;
import static com.seldetec.wallpapers.MainActivityTest.open;
import static com.seldetec.wallpapers.MainActivityTest.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The catalog host's files served on 127.0.0.1: jobs 8 and 4, and Store's download rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Concurrent map because the handler runs on pool threads while the test thread reads the
     * counts.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Files answered with HTTP 500, cut to half their length, or held at half until release. */
    private final Set<String> broken = ConcurrentHashMap.newKeySet(), cut = ConcurrentHashMap.newKeySet(),
            held = ConcurrentHashMap.newKeySet();
    /**
     * A single count releases every held response. A held response also finishes by itself after
     * 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Kept so stop can restore the value in effect before the test.
     */
    private final String setting = System.getProperty("wallpapers.catalog");
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a held video from blocking other requests, such as posters or the
        // catalog.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The request path minus its leading slash names a stub file, read relative to the working
        // directory.
        server.createContext("/", x -> {
            String name = x.getRequestURI().getPath().substring(1);
            hits.merge(name, 1, Integer::sum);
            byte[] body = Files.readAllBytes(Paths.get("stubs/catalog-host", name));
            if (name.equals("catalog.json"))
                body = new String(body, UTF_8).replace("http://127.0.0.1:8765", base).getBytes(UTF_8);
            // Requests are counted before this check, so failed attempts show in hits, as the
            // retry test's count of 2 relies on.
            if (broken.contains(name)) { x.sendResponseHeaders(500, -1); x.close(); return; }
            int half = body.length / 2;
            // For a cut file the declared length is also half, so the response is well-formed but
            // short: a 1890-byte video arrives as 945 bytes.
            x.sendResponseHeaders(200, cut.contains(name) ? half : body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body, 0, half);
                // Flushing sends the first half before any wait, which is what lets the app show
                // 50 percent while the file is held.
                out.flush();
                if (held.contains(name)) release.await(10, TimeUnit.SECONDS);
                if (!cut.contains(name)) out.write(body, half, body.length - half);
            } catch (InterruptedException e) { throw new IOException(e); }
        });
        server.start();
        System.setProperty("wallpapers.catalog", base + "/catalog.json");
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("wallpapers.catalog", setting);
    }

    /**
     * Makes ConnectivityManager report a connected active network of that type. The tests use
     * TYPE_MOBILE for the metered case and TYPE_WIFI for the automatic download.
     */
    static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the io thread's work has landed. */
    static void until(BooleanSupplier done) {
        // Each round runs 20 ms of looper time and sleeps 20 ms of real time so the io thread can
        // progress. After 500 rounds, about 10 seconds, the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void refreshShowsTheNewWallpapersAndFetchesTheirPosters() {
        MainActivity a = open();
        File dir = Store.dir(a);
        // Posters come from the refreshed catalog on a background thread, so both are awaited.
        until(() -> new File(dir, "aurora.poster").isFile() && new File(dir, "aurora_night.poster").isFile());
        // 2 bundled plus aurora and aurora_night gives 4 dots.
        assertEquals(4, ((LinearLayout) field(a, "dots")).getChildCount());
        // prev from index 0 wraps to the last entry, index 3.
        click(a, R.string.prev);
        assertEquals("Aurora by Night", text(a, "name"));

        // The same catalog again changes nothing: the missing poster is not fetched by the refresh.
        assertTrue(new File(dir, "aurora.poster").delete());
        open();
        // The second open fetches the catalog again. It is unchanged, so update returns false and
        // the deleted poster is not requested a second time.
        assertEquals(2, (int) hits.get("catalog.json"));
        assertEquals(1, (int) hits.get("aurora.png"));
    }

    @Test
    public void onAMeteredNetworkTheVideoAndItsNightComeDownWhenSetIsTapped() {
        network(ConnectivityManager.TYPE_MOBILE);
        held.add("aurora.mp4");
        MainActivity a = open();
        click(a, R.string.prev);
        // Two prevs from 0 land on 3, then 2, which is aurora.
        click(a, R.string.prev);
        // 1890 bytes shows as 0.00189 MB. On a metered network nothing is requested before Set is
        // tapped.
        assertEquals(a.getString(R.string.download_size, 1890 / 1_000_000f), text(a, "setBtn"));
        assertNull(hits.get("aurora.mp4"));

        ((View) field(a, "setBtn")).performClick();
        // The held response stops at half the file, so progress reads 50.
        until(() -> text(a, "setBtn").equals(a.getString(R.string.downloading, 50)));
        // Save stays hidden until the video is on the device.
        assertEquals(View.INVISIBLE, ((View) field(a, "saveBtn")).getVisibility());
        release.countDown();
        until(() -> text(a, "setBtn").equals(a.getString(R.string.set)));
        assertEquals(View.VISIBLE, ((View) field(a, "saveBtn")).getVisibility());
        // Once aurora finishes, its night partner is downloaded too, up to its full 1893 bytes.
        until(() -> new File(Store.dir(a), "aurora_night.mp4").length() == 1893);
    }

    @Test
    public void onWifiTheVideoComesDownByItselfAndAnErrorOffersRetry() {
        network(ConnectivityManager.TYPE_WIFI);
        broken.add("aurora.mp4");
        MainActivity a = open();
        click(a, R.string.next);
        // Two nexts from 0 reach index 2, aurora. On wifi the download starts without a tap.
        click(a, R.string.next);
        // The HTTP 500 turns the button into Retry.
        until(() -> text(a, "setBtn").equals(a.getString(R.string.retry)));

        broken.clear();
        ((View) field(a, "setBtn")).performClick();
        until(() -> text(a, "setBtn").equals(a.getString(R.string.set)));
        // One failed attempt plus the retry.
        assertEquals(2, (int) hits.get("aurora.mp4"));
    }

    @Test
    public void storeRefusesAnErrorAndKeepsTheFinishedFileAfterAShortBody() throws IOException {
        File dest = new File(Store.dir(RuntimeEnvironment.getApplication()), "aurora.mp4");
        // Stands for a video already downloaded in full, which a failed download must not touch.
        Files.write(dest.toPath(), "finished".getBytes(UTF_8));
        broken.add("aurora.mp4");
        try {
            Store.download(base + "/aurora.mp4", dest, 1890, null);
            fail();
        } catch (IOException e) { assertEquals("HTTP 500", e.getMessage()); }

        broken.clear();
        cut.add("aurora.mp4");
        try {
            // The cut body has 945 of the 1890 expected bytes.
            Store.download(base + "/aurora.mp4", dest, 1890, null);
            fail();
        } catch (IOException e) { assertEquals("incomplete download", e.getMessage()); }
        // After both failures the earlier file is intact and no ".part" file is left behind.
        assertEquals("finished", new String(Files.readAllBytes(dest.toPath()), UTF_8));
        assertFalse(new File(dest.getPath() + ".part").exists());
    }
}
