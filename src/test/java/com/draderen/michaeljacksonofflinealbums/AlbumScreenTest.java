/*
 * Runs the same checks on each of the six album activities through a parameterized Robolectric
 * runner. Each parameter row supplies the activity's simple class name, a function that reads the
 * field where that activity keeps the text typed into its dialog, and a static setter on that
 * album's playlist manager. Before each test the setter clears the manager's playlist, so each
 * launch starts with no playlist in memory. launch() resolves the class by name and starts it with
 * a launcher intent. The tests then read the list view, the saved playlist file, the dialogs and
 * the toasts it leaves.
 */
package com.draderen.michaeljacksonofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Each album screen as the launcher starts it: its playlist on the first and the next start, its
 * cache file, and the track info dialogs through its own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

    /**
     * The "{0}" pattern names each run after its activity class. The typed-text reader must cast
     * to the concrete class because each activity keeps that text in a field with a different
     * name. Audio472452's manager is cleared through setLoadedPlaylist rather than
     * setCurrentPlaylist.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio471013", (Function<AlbumActivity, String>) a -> ((Audio471013) a).selectedObjectReference,
                (Consumer<Playlist>) Audio471013_PlaylistManager::setCurrentPlaylist},
            {"Audio472452", (Function<AlbumActivity, String>) a -> ((Audio472452) a).selectedObjectReference,
                (Consumer<Playlist>) Audio472452_PlaylistManager::setLoadedPlaylist},
            {"Audio472455", (Function<AlbumActivity, String>) a -> ((Audio472455) a).lastButtonText,
                (Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist},
            {"Audio472457", (Function<AlbumActivity, String>) a -> ((Audio472457) a).dialogText,
                (Consumer<Playlist>) Audio472457_PlaylistManager::setCurrentPlaylist},
            {"Audio472459", (Function<AlbumActivity, String>) a -> ((Audio472459) a).dialogAction,
                (Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist},
            {"Audio472461", (Function<AlbumActivity, String>) a -> ((Audio472461) a).inputText,
                (Consumer<Playlist>) Audio472461_PlaylistManager::setCurrentPlaylist},
        });
    }

    /**
     * Simple class name of the activity under test, such as "Audio471013". It is used to find the
     * class, its title array, and its cache and playlist file names.
     */
    private final String name;
    private final Function<AlbumActivity, String> typedText;
    private final Consumer<Playlist> setCurrentPlaylist;
    private Host host;
    /**
     * Kept so that tearDown can destroy whichever activity the last launch created.
     */
    private ActivityController<? extends AlbumActivity> controller;

    public AlbumScreenTest(String name, Function<AlbumActivity, String> typedText,
                           Consumer<Playlist> setCurrentPlaylist) {
        this.name = name;
        this.typedText = typedText;
        this.setCurrentPlaylist = setCurrentPlaylist;
    }

    @Before
    public void setUp() {
        // The setter is a static method reference, so the playlist it clears outlives the
        // activity. Without this step, a playlist left by the previous test would let the screen
        // skip loading and expanding.
        setCurrentPlaylist.accept(null);
        // Metadata and exceptions registered on the shadow retriever are static. They would leak
        // into the next test without this reset.
        ShadowMediaMetadataRetriever.reset();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private AlbumActivity launch() throws Exception {
        // For example, "Audio471013" becomes
        // "com.draderen.michaeljacksonofflinealbums.Audio471013". asSubclass throws
        // ClassCastException if that class is not an AlbumActivity.
        Class<? extends AlbumActivity> type =
            Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AlbumActivity.class);
        // Built as the home-screen launcher would build it: ACTION_MAIN, CATEGORY_LAUNCHER and an
        // explicit component in the test application.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, type.getName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // host.drive() is called.
        controller = Robolectric.buildActivity(type, launcher).setup();
        host.drive();
        return controller.get();
    }

    private String[] shownTitles(AlbumActivity screen) {
        ListView tracks = screen.findViewById(R.id.tracks);
        String[] titles = new String[tracks.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // The cast assumes the list's adapter holds plain strings, one title per track.
            titles[i] = (String) tracks.getItemAtPosition(i);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        AlbumActivity screen = launch();
        // The expected titles come from the array named after the lowercased class, for example
        // "audio471013_titles". If that array is missing, getIdentifier returns 0 and
        // getStringArray throws.
        String[] expected = screen.getResources().getStringArray(
            screen.getResources().getIdentifier(name.toLowerCase() + "_titles", "array", screen.getPackageName()));
        assertArrayEquals(expected, shownTitles(screen));
        // The check is for identity, not equality: the cache service must be using the very map
        // that the static registry holds under "<name>.cache".
        assertSame(host.cacheService.cache, AudioCacheService.getCacheMap(name + ".cache"));
        File saved = screen.getFileStreamPath(name + ".playlist");
        byte[] firstSave = Files.readAllBytes(saved.toPath());

        // The activity is destroyed and the manager's playlist cleared, so the second launch can
        // only get its playlist from the file the first launch saved.
        controller.destroy();
        setCurrentPlaylist.accept(null);
        screen = launch();
        assertArrayEquals(expected, shownTitles(screen));
        // Playlist.Loader.save writes System.currentTimeMillis() before the playlist itself. A
        // second save would therefore almost always change the leading bytes, and unchanged bytes
        // show the playlist was only read.
        assertArrayEquals("loaded, not expanded and saved again", firstSave, Files.readAllBytes(saved.toPath()));
    }

    /**
     * Marks the track at the position as downloaded and points the service's map at
     * files/track<position>.wav. For example, position 2 gives files/track2.wav. When withFile is
     * set, a three-byte file is written there first.
     */
    private AudioItem cache(AlbumActivity screen, int position, boolean withFile) throws Exception {
        AudioItem item = currentTrack(screen, position);
        File file = new File(screen.getFilesDir(), "track" + position + ".wav");
        if (withFile) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        // Two separate steps: the downloaded flag goes through the service, but the path is set
        // directly on its map.
        host.cacheService.setDownloaded(item.url, true);
        host.cacheService.cache.setPath(item.url, file.getPath());
        return item;
    }

    private AudioItem currentTrack(AlbumActivity screen, int position) {
        return screen.currentPlaylist().tracks.get(position);
    }

    /** Taps a track: dialog 3 shows, then dialog 2, which this returns, or a toast (null). */
    private AlertDialog tap(AlbumActivity screen, int position) {
        // Toasts are cleared first so that the wait below reacts only to a toast shown by this
        // tap.
        ShadowToast.reset();
        ListView tracks = screen.findViewById(R.id.tracks);
        tracks.performItemClick(null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be the latest dialog right after the click, before
        // host.until lets the info reading finish.
        assertTrue("dialog 3 shows while the info is read", progress instanceof ProgressDialog && progress.isShowing());
        // Waits until either a different dialog replaces the progress dialog or a toast appears.
        host.until(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
        // A toast means no info dialog, so null is returned. Otherwise the cast expects the new
        // dialog to be an AlertDialog.
        return ShadowDialog.getLatestDialog() != progress ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** Types into dialog 2 and presses one of its buttons. */
    private void press(AlertDialog dialog, int button, String text) {
        ArrayList<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        // Walks the dialog's view tree breadth-first, using the list as a queue. The loop bound is
        // re-read as children are appended, and every EditText found receives the text.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        dialog.getButton(button).performClick();
        host.idle();
    }

    @Test
    public void trackInfoShowsTheFileInfoOrTheTrackOnlyOrTheError() throws Exception {
        AlbumActivity screen = launch();
        AudioItem cached = cache(screen, 0, true);
        String path = host.cacheService.getFilePath(cached.url);
        // Metadata is keyed by the same path string the service reports for the cached track.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1982");
        String info = shadowOf(tap(screen, 0)).getMessage().toString();
        assertTrue(info, info.contains(cached.title) && info.contains("The Artist") && info.contains("The Album"));
        // Either the genre or the year is enough, so the dialog may show just one of them.
        assertTrue(info, info.contains("Pop") || info.contains("1982"));
        // The negative button with no text just closes the dialog before the next tap.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "");

        // Track 1 is never given a cached file here, so its dialog can only show the track's own
        // title, description or URL.
        AudioItem uncached = currentTrack(screen, 1);
        info = shadowOf(tap(screen, 1)).getMessage().toString();
        assertTrue(info, info.contains(uncached.title));
        assertTrue(info, info.contains(uncached.description) || info.contains(uncached.url));
        assertFalse(info, info.contains("The Artist"));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "");

        AudioItem failing = cache(screen, 2, true);
        // Registering an IllegalArgumentException for that file's data source makes the metadata
        // read fail. The tap must then end in the toast with no info dialog.
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(host.cacheService.getFilePath(failing.url)), new IllegalArgumentException());
        assertEquals(null, tap(screen, 2));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogButtonsKeepTheTypedTextOnPositiveAndNeutralOnly() throws Exception {
        AlbumActivity screen = launch();
        // The order matters. The negative button comes first, while nothing has been stored yet,
        // so the field must still be null. Neutral then stores its text, and positive overwrites
        // it.
        press(tap(screen, 0), DialogInterface.BUTTON_NEGATIVE, "negative text");
        assertEquals(null, typedText.apply(screen));
        press(tap(screen, 0), DialogInterface.BUTTON_NEUTRAL, "neutral text");
        assertEquals("neutral text", typedText.apply(screen));
        press(tap(screen, 0), DialogInterface.BUTTON_POSITIVE, "positive text");
        assertEquals("positive text", typedText.apply(screen));
    }
}
