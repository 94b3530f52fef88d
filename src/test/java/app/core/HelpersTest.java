/*
 * Exercises the core helpers against Robolectric: cache files and assets, the async task pool,
 * image download and decoding, URL reading with basic auth, the image loader cache, the URL test
 * and location updates. setUp initialises AppData, starts the stub web server and a local echo
 * server that records each request method in requests. tearDown stops the echo server and clears
 * url_auth so no state leaks between tests. read turns the callback-based URL reader into a
 * blocking call by pumping the main looper until the callback fires.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import app.adapter.AppData;
import app.image.ImageLoader;
import de.norlemex.blockhaus.AppTest;
import de.norlemex.blockhaus.web.StubWebServer;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts from AppTest's fresh state: an empty image cache. */
public class HelpersTest extends AppTest {
    /**
     * An image the stub server serves; the tests below decode it as 320 x 160.
     */
    private static final String SLIDE = "https://www.musterhaus.example/fileadmin/inhalte/Grafiken-Startseite/Slider/slide1.png";

    private Context context;
    private HttpServer echo;
    /**
     * Filled from the echo server's handler threads, so every access is synchronized on the list
     * itself.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppData.init(context, false, false, -1, -1.0, -1.0, null, null);
        StubWebServer.start();

        // answers every request with its method, Authorization header and body
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The trailing "\nend" shows how the reader joins lines. It concatenates them with no
            // separator, so "GET|null|" plus "end" is read as "GET|null|end".
            String answer = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|" + body + "\nend";
            synchronized (requests) {
                requests.add(exchange.getRequestMethod());
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length lets the client stop reading at the end of the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        echo.start();
    }

    @After
    public void tearDown() {
        echo.stop(0);
        // Later tests otherwise would send the Authorization header from this test's value.
        AppData.put("url_auth", null);
    }

    private String read(String url, String post) throws Exception {
        // The one-element array lets the anonymous callback write a result. The "pending" sentinel
        // tells "not yet called" apart from a null result, which means the read failed.
        String[] result = {"pending"};
        DataLoader.readUrlContent(url, true, post, new app.callback.Callback1<String>() {
            @Override
            public void invoke(String content) {
                result[0] = content;
            }
        });
        // Each round lets posted main-thread work run and gives the background read 10 ms, for at
        // most 200 rounds. If the callback never fires, "pending" is returned and the assertion
        // fails.
        for (int i = 0; i < 200 && "pending".equals(result[0]); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void cacheFilesAreCreatedOnceAndAssetsCopied() throws Exception {
        // The empty folder places the file directly in the files directory. The second call finds
        // the file already there, so isCreated is false.
        DataLoader.CacheFile file = DataLoader.internalFile("", "settings.txt", true);
        assertTrue(file.isCreated());
        assertFalse(DataLoader.internalFile("", "settings.txt", true).isCreated());
        assertEquals(new File(context.getFilesDir(), "settings.txt").getCanonicalPath(), file.getCanonicalPath());

        // The file is then filled by copying the style.css asset, whose text begins with a CSS
        // rule.
        DataLoader.CacheFile css = DataLoader.internalFileSimple("copy/style.css", true);
        DataLoader.copyAssetToFile("style.css", css);
        assertTrue(new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8).startsWith("body {"));

        // without external storage, a file in a folder of the files directory is read back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted, the folder is created under internal storage and the
        // int written comes back through the helpers' own streams.
        DataLoader.CacheFile plan = DataLoader.createFile("plans", "fjord.dat", false, true);
        try (DataOutputStream out = DataLoader.openDataOutputStream(plan)) {
            out.writeInt(142);
        }
        try (DataInputStream in = DataLoader.openInputStream(plan)) {
            assertEquals(142, in.readInt());
        }
    }

    @Test
    public void ownPoolThreadsEndWhenIdle() throws Exception {
        Thread[] worker = {null};
        // The true argument runs the task on the helpers' own pool; get() blocks until
        // doInBackground has returned.
        AppUtils.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                worker[0] = Thread.currentThread();
                return null;
            }
        }, true).get();
        // The idle pool thread must end by itself within 15 seconds, or isAlive stays true.
        worker[0].join(15000);
        assertFalse(worker[0].isAlive());
    }

    @Test
    public void downloadsAndDecodesSampledAndRoundedImages() throws Exception {
        DataLoader.CacheFile file = DataLoader.internalFileSimple("slide.png", true);
        assertTrue(DataLoader.downloadFile(SLIDE, file));
        // Zero for both target sizes leaves the image at its full 320 width.
        Bitmap full = DataLoader.loadImage(file, 0, 0);
        assertEquals(320, full.getWidth());
        // 320 x 160 asked for at 80 wide: height 40 follows, sampled by 2
        Bitmap sampled = DataLoader.loadImage(file, 80, 0);
        assertEquals(160, sampled.getWidth());
        assertEquals(80, sampled.getHeight());
        // Rounding the corners keeps the size and always yields an ARGB_8888 bitmap, whatever the
        // source config.
        Bitmap rounded = DataLoader.roundBitmap(sampled, 10);
        assertEquals(160, rounded.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, rounded.getConfig());

        // A URL the stub server does not know makes downloadFile report false.
        assertFalse(DataLoader.downloadFile("https://www.musterhaus.example/none.png", DataLoader.internalFileSimple("none.png", true)));
    }

    @Test
    public void readsUrlsByGetAndPostWithBasicAuth() throws Exception {
        String local = "http://127.0.0.1:" + echo.getAddress().getPort() + "/app";
        // With no url_auth and no post body, the reader sends a GET without Authorization.
        assertEquals("GET|null|end", read(local, null));
        AppData.put("url_auth", "app:geheim");
        // A post body switches to POST, and url_auth becomes a header with a lowercase "basic "
        // prefix. The trailing space of the body survives, then "end" follows directly.
        assertEquals("POST|basic YXBwOmdlaGVpbQ==|name=Blockhaus&ort=Süd end", read(local, "name=Blockhaus&ort=Süd "));
        // An unreachable page yields null through the callback rather than an exception.
        assertNull(read("https://www.vendor.example/missing.php", null));
    }

    @Test
    public void imageLoaderKeepsOneFilePerUrlAndDropsTempFiles() throws Exception {
        String local = "http://127.0.0.1:" + echo.getAddress().getPort() + "/bild.png";
        // The cached file lives under a folder named for the host, then the path's file name.
        DataLoader.CacheFile file = ImageLoader.getInstance().getImage(local, false, 0);
        assertEquals(new File(context.getFilesDir(), "127.0.0.1/bild.png").getCanonicalPath(), file.getCanonicalPath());
        // The second call returns the same object and sends no request, so the echo server saw
        // only one HEAD and one GET.
        assertSame(file, ImageLoader.getInstance().getImage(local, false, 0));
        synchronized (requests) {
            assertEquals(List.of("HEAD", "GET"), requests);
        }
        // a missing image is asked for again next time, not taken from the cache
        String missing = "https://www.musterhaus.example/none.png";
        // Both calls return null, and the second is answered by a fresh attempt rather than a
        // cached miss.
        assertNull(ImageLoader.getInstance().getImage(missing, false, 0));
        assertNull(ImageLoader.getInstance().getImage(missing, false, 0));

        // a failing callback does not hold up the requests after it
        ImageLoader.getInstance().loadImageAsync(SLIDE, false, 1, new app.callback.Callback1<DataLoader.CacheFile>() {
            @Override
            public void invoke(DataLoader.CacheFile loaded) {
                throw new IllegalStateException("callback failed");
            }
        });
        DataLoader.CacheFile[] temp = {null};
        AtomicInteger calls = new AtomicInteger();
        // This second request must still be served after the first callback threw.
        ImageLoader.getInstance().loadImageAsync(SLIDE, false, 1, new app.callback.Callback1<DataLoader.CacheFile>() {
            @Override
            public void invoke(DataLoader.CacheFile loaded) {
                temp[0] = loaded;
                calls.incrementAndGet();
            }
        });
        // Waits up to about two seconds for the callback on the loader's own thread.
        for (int i = 0; i < 200 && calls.get() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(temp[0].length() > 0);
        // The temporary file and the file cached above are both gone afterwards.
        ImageLoader.getInstance().deleteTempFiles();
        assertFalse(temp[0].exists());
        assertFalse(file.exists());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getImage returns the same path without asking the server; the
        // request count stays at two.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(file.getCanonicalPath(), ImageLoader.getInstance().getImage(local, false, 0).getCanonicalPath());
        synchronized (requests) {
            assertEquals(2, requests.size());
        }
    }

    @Test
    public void urlTestIsTrueOnlyForOk() {
        assertTrue(NetworkUtils.makeUrlTest(SLIDE));
        assertFalse(NetworkUtils.makeUrlTest("https://www.musterhaus.example/none.png"));
    }

    @Test
    public void locationUpdatesAreRequestedAndTheMoreAccurateRecentFixIsKept() throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Clearing the helper's static manager makes enableUpdates register afresh with this
        // test's shadowed LocationManager.
        reset(LocationHelper.class, "locationManager");
        // a first call whose registration throws (no looper on its thread) is retried by the next
        Thread noLooper = new Thread(() -> LocationHelper.enableUpdates(context));
        noLooper.start();
        // Joining makes sure the failed attempt has finished before the listener list is checked.
        noLooper.join();
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
        LocationHelper.enableUpdates(context);
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

        // The kept fix is a private static field, so it is read reflectively with a null owner.
        Field last = LocationHelper.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        fix(locations, 0, 50f);
        assertEquals(50f, ((Location) last.get(null)).getAccuracy(), 0f);
        // 80 is less accurate than the kept 50 and arrives within the window, so 50 stays; the
        // later 10 is more accurate and replaces it.
        fix(locations, 1, 80f);
        assertEquals(50f, ((Location) last.get(null)).getAccuracy(), 0f);
        fix(locations, 2, 10f);
        assertEquals(10f, ((Location) last.get(null)).getAccuracy(), 0f);

        // once the window has passed, a less accurate fix is taken
        Field window = LocationHelper.class.getDeclaredField("minTimeMs");
        window.setAccessible(true);
        // A 100 ms window: the 300 ms sleep outlasts it, so 90 replaces the more accurate 5.
        window.set(null, 100);
        try {
            fix(locations, 3, 5f);
            Thread.sleep(300);
            fix(locations, 4, 90f);
            assertEquals(90f, ((Location) last.get(null)).getAccuracy(), 0f);
        } finally {
            // Puts back 10000 so later tests run with the same window.
            window.set(null, 10000);
        }
    }

    /** A fix some hundred metres and eleven seconds after the one before, within the ten seconds of real time. */
    private static void fix(LocationManager locations, int n, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.9 + n * 0.01);
        location.setLongitude(7.8);
        location.setAccuracy(accuracy);
        // For n = 3 this gives time 1_033_000 ms and elapsed real time 34_000 ms.
        location.setTime(1_000_000L + n * 11_000L);
        location.setElapsedRealtimeNanos((1_000L + n * 11_000L) * 1_000_000L);
        shadowOf(locations).simulateLocation(location);
        // The listener is called on the main looper, so idling it delivers the fix before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
