/*
 * Runs one set of tests against each of six playlist manager classes, which share one protocol of
 * intents, extras and local broadcasts under different prefixes. Each Manager record adapts the
 * managers' differently named static methods to one shape. An action intent is built as prefix +
 * "action." + name and handed to Host.run, which drives the IntentService on its worker looper and
 * destroys it. The main looper is then idled, so local broadcasts reach the recorder, which turns
 * each into a short string. Assertions compare those strings in order and read the manager's
 * status through its static accessor. Host's constructor resets the LocalBroadcastManager
 * singleton, so the recorder starts on a fresh instance each test.
 */
package com.draderen.michaeljacksonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Drives each playlist manager through its own intents and records its local broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** One manager: its class, the prefixes the app uses with it, and its static accessors. */
    record Manager(Class<? extends IntentService> type, String prefix, String extras,
                   BiFunction<Context, String, Intent> loadIntent,
                   Function<ContextWrapper, PlaylistStatus> status,
                   Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(
            new Object[] {new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getPrefix(),
                "com.draderen.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio471013_PlaylistManager::buildLoadIntent, Audio471013_PlaylistManager::readStatus,
                Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getCurrentPlaylist)},
            new Object[] {new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getStatus,
                Audio472452_PlaylistManager::setLoadedPlaylist, Audio472452_PlaylistManager::getLoadedPlaylist)},
            new Object[] {new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getStatus,
                Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getCurrentPlaylist)},
            new Object[] {new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                "com.sampledev.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::readStatus,
                Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::getCurrentPlaylist)},
            new Object[] {new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                "com.exampledev.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::readStatus,
                Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getCurrentPlaylist)},
            new Object[] {new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                "com.example.michaeljacksonofflinealbums.PlaylistManager.extra.",
                Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::readStatus,
                Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getCurrentPlaylist)});
    }

    /**
     * The manager under test for this run of the parameterized class.
     */
    private final Manager m;
    private Host host;
    /**
     * Filled in delivery order by the recorder and emptied by each assertBroadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts are delivered through the main looper, so entries appear only after
            // the test idles it.
            broadcasts.add(describe(intent));
        }
    };

    public PlaylistManagerTest(Manager m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Both playlists are static and can outlive a test, so each test starts with none loaded.
        m.setCurrent().accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // Full actions are prefix + "broadcast." + name, such as "<prefix>broadcast.ERROR" for the
        // last name.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + b);
        }
        // An intent that carries categories matches only if the filter has each of them, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        // Expanding works on the current playlist, whose id P1 comes back in the first broadcast.
        m.setCurrent().accept(new Playlist("P1", "Album"));
        // SAVE_AFTER_EXPANDING makes the single intent yield two broadcasts, expanded and then
        // saved, in that order.
        run(expandIntent().putExtra(m.extras() + "FILENAME", "p1.ser")
            .putExtra(m.extras() + "SAVE_AFTER_EXPANDING", true));
        assertBroadcasts("PLAYLIST_EXPANDED{PLAYLIST_ID=P1}", "PLAYLIST_SAVED{FILENAME=p1.ser}");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTracks(m.current().get());
        // Expanding also hands the playlist to AudioService's static field, which is checked
        // separately.
        assertTracks(AudioService.playlist);

        // Clearing the playlist in memory means the tracks checked below can only come from the
        // saved file.
        m.setCurrent().accept(null);
        run(m.loadIntent().apply(host.app, "p1.ser"));
        assertBroadcasts("PLAYLIST_LOADED{FILENAME=p1.ser, PLAYLIST_ID=P1}");
        // A playlist just read from a file reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        assertTracks(m.current().get());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        m.setCurrent().accept(new Playlist("P2", "Album"));
        run(action("SAVE").putExtra(m.extras() + "FILENAME", "p2.ser"));
        assertBroadcasts("PLAYLIST_SAVED{FILENAME=p2.ser}");
        assertEquals(PlaylistStatus.SAVED, status());
        // Reads the file back through Playlist.Loader itself rather than through the manager, so
        // the check does not depend on the manager's load path.
        Playlist.Loader saved = new Playlist.Loader();
        saved.load(host.app, "p2.ser");
        assertEquals("P2", saved.getPlaylist(host.app).id);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // Nothing was saved under this name, so the load reports NOT_FOUND.
        run(m.loadIntent().apply(host.app, "missing.ser"));
        assertBroadcasts("PLAYLIST_NOT_LOADED{FILENAME=missing.ser, STATUS=NOT_FOUND}");
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        new Playlist.Loader(new Playlist("P3", "Album")).save(host.app, "old.ser");
        // The sleep makes the file at least 20 ms old, so the 1 ms maximum age below is surely
        // exceeded and the load reports STALE.
        Thread.sleep(20);
        run(m.loadIntent().apply(host.app, "old.ser").putExtra(m.extras() + "MAX_AGE_MILLISECS", 1L));
        assertBroadcasts("PLAYLIST_NOT_LOADED{FILENAME=old.ser, STATUS=STALE}");
        assertEquals(PlaylistStatus.STALE, status());
        // A stale file is reported but not made the current playlist.
        assertNull(m.current().get());
    }

    @Test
    public void failuresAreBroadcastAsErrors() {
        // An empty file name fails the load. It still appears as an extra, which the description
        // shows as "FILENAME=" with no value.
        run(m.loadIntent().apply(host.app, ""));
        assertBroadcasts("ERROR{FILENAME=, STATUS=ERROR_LOADING}");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // setUp cleared the current playlist, so there is nothing to expand; the error then
        // carries no PLAYLIST_ID.
        run(expandIntent());
        assertBroadcasts("ERROR{STATUS=ERROR_EXPANDING}");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // Saving fails for the same reason, as no playlist is current.
        run(action("SAVE").putExtra(m.extras() + "FILENAME", "none.ser"));
        assertBroadcasts("ERROR{FILENAME=none.ser, STATUS=ERROR_SAVING}");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadAndExpandAfterCancelAreCancelled() {
        // Built here rather than through Host.run, so one instance receives CANCEL and both later
        // intents before it is destroyed.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type()).create();
        IntentService service = controller.get();
        // CANCEL goes through onStartCommand, while LOAD and EXPAND are passed to onHandleIntent
        // directly by reflection on the test thread. They reach the service after CANCEL, and both
        // are reported as cancelled.
        service.onStartCommand(action("CANCEL"), 0, 1);
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
            ClassParameter.from(Intent.class, m.loadIntent().apply(host.app, "c.ser")));
        host.idle();
        assertBroadcasts("ERROR{FILENAME=c.ser, STATUS=CANCELLED_LOADING}");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        m.setCurrent().accept(new Playlist("P4", "Album"));
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
            ClassParameter.from(Intent.class, expandIntent()));
        host.idle();
        // Destroyed only after both intents, so the second one still meets the same cancelled
        // instance.
        controller.destroy();
        assertBroadcasts("ERROR{PLAYLIST_ID=P4, STATUS=CANCELLED_EXPANDING}");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private Intent action(String name) {
        // The four-argument constructor sets an explicit component, which Host.run uses to find
        // the service class.
        return new Intent(m.prefix() + "action." + name, null, host.app, m.type());
    }

    /** An EXPAND intent with the manager's album arrays, as the album screen sends it. */
    private Intent expandIntent() {
        return action("EXPAND")
            .putExtra(m.extras() + "FILES_RES_ID", array("files"))
            .putExtra(m.extras() + "TITLES_RES_ID", array("titles"))
            .putExtra(m.extras() + "DESCRIPTIONS_RES_ID", array("descriptions"))
            .putExtra(m.extras() + "TRACK_TYPES_RES_ID", array("track_types"));
    }

    private int array(String kind) {
        // Takes the first eleven characters of the simple name, turning
        // "Audio472452_PlaylistManager" into "audio472452", then looks up an array resource such
        // as "audio472452_files". getIdentifier returns 0 when no such array exists.
        String album = m.type().getSimpleName().substring(0, "Audio471013".length()).toLowerCase();
        return host.app.getResources().getIdentifier(album + "_" + kind, "array", host.app.getPackageName());
    }

    private void run(Intent intent) {
        host.run(intent);
        host.idle();
    }

    private PlaylistStatus status() {
        return m.status().apply(host.app);
    }

    /** The broadcast's action after "broadcast.", with its extras named after the extra prefix. */
    private String describe(Intent intent) {
        // A TreeSet sorts the entries by name, so the text does not depend on Bundle order;
        // FILENAME comes before PLAYLIST_ID and STATUS.
        TreeSet<String> extras = new TreeSet<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                // Strips the manager's extra prefix from each key, so "<extras>FILENAME" becomes
                // "FILENAME".
                extras.add(key.replace(m.extras(), "") + "=" + intent.getExtras().get(key));
            }
        }
        // TreeSet prints as "[a, b]". Dropping the first and last characters leaves "a, b", and an
        // empty set leaves "", so the result reads as "ERROR{}".
        String extrasText = extras.toString();
        return intent.getAction().replace(m.prefix() + "broadcast.", "")
            + "{" + extrasText.substring(1, extrasText.length() - 1) + "}";
    }

    /** Checks the broadcasts since the last check, in order, and forgets them. */
    private void assertBroadcasts(String... expected) {
        assertEquals(List.of(expected), broadcasts);
        // Clearing the list lets each call check only the broadcasts sent since the last call.
        broadcasts.clear();
    }

    private void assertTracks(Playlist playlist) {
        Resources res = host.app.getResources();
        String[] urls = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        // Each album's arrays are expected to give exactly three tracks, whose urls and titles
        // must match the resources in order.
        assertEquals(3, playlist.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(urls[i], playlist.tracks.get(i).url);
            assertEquals(titles[i], playlist.tracks.get(i).title);
        }
    }
}
