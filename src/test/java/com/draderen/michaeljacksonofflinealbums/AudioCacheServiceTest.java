/*
 * Tests AudioCacheService against a local HTTP server on a free port. The server serves a
 * 5000-byte WAV body, the same body stalling halfway, and an HTML page. setUp clears the static
 * cache registry, the files for the four cache names and the service's preferences, so each test
 * starts without any saved cache. A local receiver records every cache broadcast. At each
 * downloader PROGRESS broadcast it also records the download notification's progress pair. Helpers
 * pick events by action and read their extras. Each test selects a cache, then drives downloads,
 * deletes, saves, loads, merges or cache switches, checking broadcasts, files and the service's
 * answers.
 */
package com.draderen.michaeljacksonofflinealbums;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.example.michaeljacksonofflinealbums.";
    private static final String EXTRA = P + "extra.";
    /**
     * Actions and extras are these prefixes plus a suffix. For example, the extra key is EXTRA +
     * "FILE" and a status broadcast's action is EVENT + "STATUS_CHANGE".
     */
    private static final String EVENT = P + "AudioCache.broadcast.";
    /**
     * Every name here is cleared in setUp. Only a.cache, b.cache and m.cache are ever written by
     * the tests, so gone.cache never has a file.
     */
    private static final String[] CACHES = {"a.cache", "b.cache", "m.cache", "gone.cache"};
    private static final String TRACK = "http://x/track", OTHER = "http://x/other";
    private static final byte[] AUDIO = new byte[5000];
    static {
        // Each index is cast to a byte, so the values run 0..127 and then wrap: index 200 becomes
        // -56. A truncated or reordered copy therefore fails the array comparison.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    private final List<Intent> events = new ArrayList<>();
    /** The download notification's progress and maximum at each of the downloader's PROGRESS. */
    private final List<List<Integer>> progress = new ArrayList<>();
    /**
     * stalled is released by the server thread once half of the slow body is written; release lets
     * that thread write the rest. Both are one-shot latches, new for each test instance.
     */
    private final CountDownLatch stalled = new CountDownLatch(1), release = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    private Application app;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        app = host.app;
        service = host.cacheService;
        for (String name : CACHES) {
            AudioCacheService.putCacheMap(name, null);
            app.deleteFile(name);
        }
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        // A cached pool gives each request its own thread, so a handler held on release cannot
        // block other requests.
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/track.wav", x -> answer(x, "audio/x-wav", AUDIO, false));
        server.createContext("/slow.wav", x -> answer(x, "audio/x-wav", AUDIO, true));
        server.createContext("/page.html", x -> answer(x, "text/html; charset=utf-8",
            "<html><body>Not here</body></html>".getBytes(UTF_8), false));
        server.start();

        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String event : new String[] {"LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(EVENT + event);
        }
        // An intent matches a filter only if the filter holds every category the intent carries.
        // Adding DEFAULT lets broadcasts that carry that category match, while broadcasts with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        recorder = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(EVENT)) {
                    events.add(intent);
                } else {  // registered after the service, so its notification is up to date
                    Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    progress.add(Arrays.asList(n.extras.getInt(Notification.EXTRA_PROGRESS),
                        n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Release comes first so that a handler still waiting on it can finish. Then the server
        // stops with no delay, and shutdownNow interrupts any thread still running.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * The header always announces the full length. A stalling answer writes the first half, 2500
     * of 5000 bytes, and signals stalled. It waits on release before writing the remaining 2500.
     * An interrupt while waiting is rethrown as an IOException.
     */
    private void answer(HttpExchange exchange, String type, byte[] body, boolean stall) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int first = stall ? body.length / 2 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (stall) {
                stalled.countDown();
                release.await();
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> events(String event) {
        return events.stream().filter(i -> i.getAction().equals(EVENT + event)).collect(Collectors.toList());
    }

    /**
     * The helper asserts there was exactly one broadcast of the event. Tests that trigger an event
     * several times clear the list or count it through events().
     */
    private String extra(String event, String name) {
        List<Intent> sent = events(event);
        assertEquals(event, 1, sent.size());
        return sent.get(0).getStringExtra(EXTRA + name);
    }

    /**
     * Statuses for one file, in the order they were broadcast, for example QUEUED, DOWNLOADING,
     * DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        return events("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(EXTRA + "FILE")))
            .map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private void select(String name) {
        service.selectCache(name);
        host.drive();
    }

    /** As the app sends a command: startService, which the host then runs through the controller. */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
        // Only String and Boolean values become extras. SAVE_CACHE with a null value is sent with
        // no extra at all.
        if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (boolean) value);
        app.startService(intent);
        host.drive();
    }

    /** A cache file as an earlier run left it. */
    private void writeCache(String name, String key, String path) throws IOException {
        // An empty path is recorded as not downloaded. For example, writeCache("b.cache", OTHER,
        // "") leaves OTHER known but not downloaded.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setDownloaded(key, path.length() > 0);
        map.save(app, name);
    }

    @Test
    public void downloadSavesTheServedFileAndShowsProgress() throws IOException {
        select("a.cache");
        String uri = url("/track.wav");
        assertTrue(service.downloadAudio(uri));
        host.drive();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
        String path = extra("DOWNLOADED", "TO_PATH");
        assertEquals(path, service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The last progress pair must show every byte of the body against its full length.
        assertEquals(Arrays.asList(AUDIO.length, AUDIO.length), progress.get(progress.size() - 1));
        assertEquals("a.cache", extra("SAVED", "FILENAME"));  // the last download ended

        // A second request for a downloaded URI must answer with the path already stored, not
        // download again.
        assertTrue(service.downloadAudio(uri));
        host.drive();
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
    }

    @Test
    public void aDownloadRefusedForWantOfANetworkHoldsNoForeground() {
        select("a.cache");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network, downloadAudio must refuse at once. The network is restored
        // before the next download.
        network.setActiveNetworkInfo(null);
        assertFalse(service.downloadAudio(url("/other.wav")));

        network.setActiveNetworkInfo(connected);
        assertTrue(service.downloadAudio(url("/track.wav")));
        host.drive();
        assertEquals("a.cache", extra("SAVED", "FILENAME"));
        // After the accepted download ends, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void errorsAreBroadcast() throws IOException {
        File dir = new File(app.getFilesDir(), "audio/dir");
        // A directory that holds a child cannot be removed by File.delete. Recording it as TRACK's
        // path therefore makes the later delete fail.
        assertTrue(new File(dir, "inside").mkdirs());
        writeCache("a.cache", TRACK, dir.getPath());
        select("a.cache");
        // Clears the events from selecting, such as LOADED, so extra() sees only those caused by
        // the download.
        events.clear();

        // An HTML page is not taken for audio
        String page = url("/page.html");
        service.downloadAudio(page);
        host.drive();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // The error text must name the served content type, text/html.
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));  // the downloader's message
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));

        // A path that cannot be deleted
        events.clear();
        assertTrue(service.deleteAudio(TRACK));
        // Deletion reports its failure later, so the test waits for the ERROR broadcast.
        host.until(() -> !events("ERROR").isEmpty());
        assertEquals(TRACK, extra("ERROR", "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), extra("ERROR", "ERROR_MESSAGE"));
        assertTrue(dir.exists());
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void cancelStopsARunningDownload() {
        select("a.cache");
        String uri = url("/slow.wav");
        service.downloadAudio(uri);
        // The download request the service started is run by hand in a controller, as start 1.
        // That keeps the downloader alive while the server holds the response halfway.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
            FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        host.until(() -> stalled.getCount() == 0);

        service.cancelDownload(uri);
        // The cancel request goes to the same downloader as start 2. Releasing the server then
        // lets the first request end. The downloader's own looper, read from its mServiceLooper
        // field, is idled before the host is idled.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        host.idle();
        downloader.destroy();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        File track = new File(app.getFilesDir(), "track.wav");
        Files.write(track.toPath(), AUDIO);
        writeCache("a.cache", TRACK, track.getPath());
        select("a.cache");

        assertTrue(service.deleteAudio(TRACK));
        host.until(() -> !events("DELETED").isEmpty());
        assertEquals(TRACK, extra("DELETED", "FROM_URI"));
        assertEquals(track.getPath(), extra("DELETED", "TO_PATH"));
        // A successful delete removes both the file on disk and the cached flag.
        assertFalse(track.exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void selectCacheSavesTheOldAndLoadsTheNew() throws IOException {
        // b.cache exists only as a file, so selecting it must load it and broadcast LOADED.
        writeCache("b.cache", OTHER, "");
        select("a.cache");
        service.setStatus(TRACK, CacheItem.Status.READY);

        // Switching must save the cache it leaves, a.cache, and only the statuses of the new cache
        // may answer.
        select("b.cache");
        assertEquals("a.cache", extra("SAVED", "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "a.cache").exists());
        assertEquals("b.cache", extra("LOADED", "FILENAME"));
        assertTrue(service.isReady(OTHER));
        assertFalse(service.isReady(TRACK));

        select("a.cache");  // from the registry
        assertTrue(service.isReady(TRACK));
        assertFalse(service.isReady(OTHER));

        // As in a new process, a.cache is read back from its file
        select("b.cache");
        // Removing the registry entry makes the next selection of a.cache read the file that the
        // earlier switch saved.
        AudioCacheService.putCacheMap("a.cache", null);
        events.clear();
        select("a.cache");
        assertEquals("a.cache", extra("LOADED", "FILENAME"));
        assertTrue(service.isReady(TRACK));
    }

    @Test
    public void intentsAsTheAppSendsThem() throws Exception {
        select("a.cache");
        service.setStatus(TRACK, CacheItem.Status.READY);
        // A save without ONLY_IF_CHANGED always writes. The ONLY_IF_CHANGED save right after finds
        // nothing new, so the SAVED count stays at 1.
        send("SAVE_CACHE", null, null);
        assertEquals("a.cache", extra("SAVED", "FILENAME"));
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(1, events("SAVED").size());  // nothing changed since

        // A change made after the saver wrote, but before its reply, is saved by the next save
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.run(shadowOf(app).getNextStartedService());
        host.run(shadowOf(app).getNextStartedService());  // the saver
        Thread.sleep(2);  // the service's times are in milliseconds
        service.setStatus(TRACK, CacheItem.Status.CANCELLED);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // Three saves in all: the first one, the one run step by step, and this last one, which
        // catches the change made after that saver wrote.
        assertEquals(3, events("SAVED").size());
        // Reading the file directly confirms the change made after the saver wrote reached disk.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "a.cache");
        assertEquals(CacheItem.Status.CANCELLED, saved.getItem(TRACK).status);

        AudioCacheMap file = new AudioCacheMap(null);
        file.load(app, "a.cache");
        // The file is changed behind the service's back. LOAD_CACHE must then replace the
        // service's map with the file's contents.
        file.setStatus(OTHER, CacheItem.Status.READY);
        file.save(app, "a.cache");
        send("LOAD_CACHE", "FILENAME", "a.cache");
        assertTrue(service.isReady(OTHER));

        String uri = url("/track.wav");
        // Sending the intent and driving the host are enough to download. Delete ends later, so
        // the test waits until the URI is no longer cached.
        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(service.isCached(uri));
        send("DELETE", "FROM_URI", uri);
        host.until(() -> !service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteFoldsInAnotherCache() throws IOException {
        writeCache("m.cache", OTHER, "");
        select("a.cache");
        service.setStatus(TRACK, CacheItem.Status.READY);

        // Merging folds m.cache's OTHER into the selected cache, keeps TRACK, and later deletes
        // m.cache's file.
        service.mergeAndDelete("m.cache");
        host.drive();
        assertTrue(service.isReady(TRACK));
        assertTrue(service.isReady(OTHER));
        host.until(() -> !app.getFileStreamPath("m.cache").exists());

        service.mergeAndDelete("gone.cache");
        host.drive();
        // A missing cache file is remembered in the preference "notfound_" + name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_gone.cache", false));
        // Neither a name already marked not found nor the already-merged m.cache may start any
        // service again.
        service.mergeAndDelete("gone.cache");
        service.mergeAndDelete("m.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCache() throws IOException {
        select("a.cache");
        String uri = url("/track.wav");
        // The download is queued while a.cache is selected. The cache is switched to b.cache
        // before the download request is run.
        service.downloadAudio(uri);
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("b.cache");
        host.run(download);
        host.drive();

        // The current cache, b.cache, must not gain the URI. a.cache's file must record it, with a
        // path whose bytes are the served body.
        assertFalse(service.isReady(uri));
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
        AudioCacheMap a = new AudioCacheMap(null);
        a.load(app, "a.cache");
        assertTrue(a.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(a.getPath(uri)).toPath()));
    }
}
