/*
 * Tests playback on the Audio471013 album screen under Robolectric, with Host doing the service
 * starts the framework only records. Each test builds the screen and drives the services it
 * started, so the cache and audio services exist before any track is pressed. A track counts as
 * cached once a small file is written, registered with the cache service and given media info in
 * ShadowMediaPlayer. The results are read from the AudioService's private player. The download
 * test serves the audio from a JDK HttpServer on a free local port, which tearDown stops.
 */
package com.draderen.michaeljacksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Playback from an album screen: dialog 2's positive result plays a cached track, or downloads an
 * uncached one and then plays it; neutral deletes the cached copy; showing dialog 2 pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audio471013> controller;
    private Audio471013 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before a screen is built; otherwise one
        // test's playlist could reach the next screen.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        controller = Robolectric.buildActivity(Audio471013.class).setup();
        // Runs the services the screen started while it was set up, before the test reads the
        // screen's playlist.
        host.drive();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Writes three bytes as track<position>.wav, marks the item's url downloaded and points the
     * cache at that file. It then gives ShadowMediaPlayer media info for the path: 1000 ms long
     * with no preparation delay.
     */
    private AudioItem cachedTrack(int position) throws Exception {
        AudioItem item = screen.currentPlaylist().tracks.get(position);
        File file = new File(screen.getFilesDir(), "track" + position + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        host.cacheService.setDownloaded(item.url, true);
        host.cacheService.cache.setPath(item.url, file.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return item;
    }

    private void pressOnTrack(int position, int button) {
        // Clears the record of the latest dialog, so the wait below cannot be met by a dialog left
        // from an earlier press.
        ShadowDialog.reset();
        ((ListView) screen.findViewById(R.id.tracks)).performItemClick(null, position, position);
        // ProgressDialog extends AlertDialog, so it would pass a bare null check; the wait runs
        // until a different dialog is the latest, polling for up to ten seconds.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.drive();
    }

    private ShadowMediaPlayer.State playerState() {
        // AudioService is a plain service, which Host keeps in its map after its first start, so
        // this is the instance that played. Its private player is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(host.services.get(AudioService.class).get(), "player");
        return shadowOf(player).getState();
    }

    @Test
    public void positivePlaysACachedTrackAndTheNextDialogPausesIt() throws Exception {
        cachedTrack(0);
        pressOnTrack(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        // Track 1 is not cached and its dialog is closed with the negative button, so the PAUSED
        // state comes from showing the dialog.
        pressOnTrack(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
    }

    @Test
    public void positiveDownloadsAnUncachedTrackThenPlaysIt() throws Exception {
        byte[] audio = new byte[3000];
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // With a length above zero, the response is sent with a fixed length of 3000 bytes,
            // which the file size is checked against.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
        // Asks the cache where this url will be stored, so media info can be registered for the
        // path before the download writes it.
        String path = host.cacheService.cache.createPath(url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Calls the dialog handler directly with an item that is not in the playlist, skipping the
        // list and the dialog.
        screen.onTrackInfoAlertDialogAction(new AudioItem(url, "Track", "", "audio"), DialogResult.POSITIVE);
        host.drive();

        assertTrue(host.cacheService.isCached(url));
        assertEquals(audio.length, new File(path).length());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }

    @Test
    public void neutralDeletesTheCachedCopy() throws Exception {
        AudioItem item = cachedTrack(0);
        File file = new File(host.cacheService.getFilePath(item.url));
        pressOnTrack(0, DialogInterface.BUTTON_NEUTRAL);
        // The delete can finish after drive returns, so the test polls for the file to go.
        host.until(() -> !file.exists());
        assertFalse(host.cacheService.isCached(item.url));
    }
}
