package com.draderen.michaeljacksonofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The flow shared by the album screens. A screen shows its album's art above the list of its
 * tracks. It asks its playlist manager to load the album's playlist file; when there is none, it
 * sets a bare playlist and has the manager expand it from the album's resource arrays and save it.
 * It starts and binds AudioCacheService and selects the album's cache file. Tapping a track shows
 * dialog 3 while the track's info is read from its cached file, then the screen's own helpers show
 * dialog 2, whose buttons play the track, delete its cached copy or close.
 * Each screen names its manager, its album's resources and its helpers, and keeps the track info
 * fields and steps under the names that its helpers use.
 */
public abstract class AlbumActivity extends Activity
        implements ServiceConnection, AdapterView.OnItemClickListener {

    private final Class<? extends IntentService> manager;
    private final String managerPrefix;
    private final String extraPrefix;
    private final int artId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> trackTitles;
    private TextView statusView;
    private ProgressDialog progressDialog;
    private AlertDialog trackInfoDialog;
    private EditText commentView;
    private DialogCallbacks.ResultListener dialogListener;

    /**
     * Any action ending in PLAYLIST_NOT_LOADED starts the expansion. The other two registered
     * actions, loaded and expanded, both show the manager's current playlist, so a freshly
     * expanded playlist appears without a second load.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(currentPlaylist());
            }
        }
    };

    /**
     * Every value is fixed per screen. extraPrefix is put in front of each extra name sent with
     * the expand request, and managerPrefix in front of each action.
     */
    AlbumActivity(Class<? extends IntentService> manager, String managerPrefix, String extraPrefix,
                  int artId, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.artId = artId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The manager's intent to load playlistFilename(). */
    abstract Intent loadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract DialogCallbacks.ResultListener resultListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Shows dialog 2 for a track with no local file. */
    abstract Runnable noTrackInfo(AudioItem item);

    /** Tells that a track's info could not be read. */
    abstract Runnable trackInfoError();

    /** Title, artist, album, genre or year, comment, and description or address. */
    abstract String[] trackInfoFields();

    /**
     * Named after the concrete screen class, so each screen keeps its own file. For example,
     * Audio471013 loads and saves "Audio471013.playlist". Renaming a screen class changes the file
     * it looks for.
     */
    String playlistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Same naming rule as the playlist file; Audio471013 selects "Audio471013.cache".
     */
    String cacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        ((ImageView) findViewById(R.id.art)).setImageResource(artId);
        statusView = findViewById(R.id.status);
        trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView trackList = findViewById(R.id.tracks);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener(this);

        // The receiver is registered before the load is started, so the manager's reply cannot
        // arrive before anything is listening.
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // Every category an intent carries must be in the filter, so this lets broadcasts sent
        // with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent());

        // Started as well as bound, so the cache service keeps running after onDestroy unbinds it.
        startService(new Intent("com.example.michaeljacksonofflinealbums.AudioCache.action.START",
            null, this, AudioCacheService.class));
        // cacheService stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    /**
     * A bare playlist is set first, named after the screen class and titled with the screen title.
     * The manager then fills it from the four resource arrays and saves it under
     * playlistFilename().
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
            .putExtra(extraPrefix + "FILES_RES_ID", filesId)
            .putExtra(extraPrefix + "TITLES_RES_ID", titlesId)
            .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsId)
            .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesId)
            .putExtra(extraPrefix + "FILENAME", playlistFilename())
            .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * The list is replaced, not appended to. tracks and trackTitles keep the same order, so a list
     * position indexes tracks directly in onItemClick.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackTitles.clear();
        for (AudioItem track : tracks) {
            trackTitles.add(track.title);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service;
        cacheService = binder.getService();
        // This runs on every connection, so after onServiceDisconnected a reconnect selects this
        // screen's cache again.
        cacheService.selectCache(cacheFilename());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showTrackInfo(tracks.get(position));
    }

    /**
     * Shows dialog 3 and reads the track's info from its cached file off the main thread; the
     * outcome runs on the main thread through the screen's helpers.
     */
    private void showTrackInfo(AudioItem item) {
        // Replaced on every tap, so dialog 2's buttons report to the listener of the last track
        // tapped.
        dialogListener = resultListener(item);
        // Drops any dialog 2 left from an earlier track, so the coming showDialog(2) builds it
        // anew.
        prepareDialog();
        showDialog(3);
        final TrackInfoCallback callback = trackInfoCallback(item);
        final Runnable noInfo = noTrackInfo(item);
        final Runnable error = trackInfoError();
        // The path is decided on the main thread before the worker starts. An uncached track gets
        // an empty path, which isFile() rejects, so it takes the no-info path.
        final String path = cacheService.isCached(item.url) ? cacheService.getFilePath(item.url) : "";
        new Thread(() -> {
            // This also catches a track the cache lists whose file is no longer there.
            if (!new File(path).isFile()) {
                runOnUiThread(noInfo);
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // Any of the four values may be null when the file lacks that tag.
                final TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(error);
            } finally {
                try {
                    // Released in finally so the retriever is let go on every outcome, including
                    // the error path.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per id and then reused by showDialog until removeDialog(id) is called.
        if (id == 3) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        if (id == 2) {
            commentView = new EditText(this);
            // Each button first hands over the comment text with the button id, and only then the
            // mapped result.
            DialogInterface.OnClickListener buttons = (dialog, which) -> {
                dialogListener.onObjectAction(commentView.getText().toString(), which);
                dialogListener.onResult(DialogResult.forButton(which));
            };
            trackInfoDialog = new AlertDialog.Builder(this)
                .setMessage("")
                .setView(commentView)
                .setPositiveButton(R.string.play, buttons)
                .setNeutralButton(R.string.delete, buttons)
                .setNegativeButton(R.string.close, buttons)
                .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs on every showDialog(2), even for a reused dialog, so the fields are refreshed
        // each time.
        if (id == 2) {
            updateDialogFields();
        }
    }

    /** Shows the track info fields in dialog 2, once it has been created. */
    void updateDialogFields() {
        if (trackInfoDialog != null) {
            String[] fields = trackInfoFields();
            List<String> lines = new ArrayList<String>();
            // Index 4, the comment, goes to the comment box rather than the message. Null or empty
            // fields are left out. For example, {"T", "", null, "G", "", "D"} gives the message
            // "T\nG\nD".
            for (int i : new int[] {0, 1, 2, 3, 5}) {
                if (!TextUtils.isEmpty(fields[i])) {
                    lines.add(fields[i]);
                }
            }
            trackInfoDialog.setMessage(TextUtils.join("\n", lines));
            commentView.setText(fields[4]);
        }
    }

    /** Has the next showDialog(2) build dialog 2 anew. */
    void prepareDialog() {
        // trackInfoDialog is nulled so updateDialogFields does nothing until onCreateDialog(2)
        // assigns it again.
        removeDialog(2);
        trackInfoDialog = null;
    }

    /** Lets go of dialog 3 once the track's info is in. */
    void endTrackInfoRequest() {
        // The null check makes repeated calls harmless; onCreateDialog(3) sets progressDialog
        // again when dialog 3 is rebuilt.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void pausePlayback() {
        startService(new Intent(AudioService.ACTION_PAUSE, null, this, AudioService.class));
        statusView.setText(R.string.status_paused);
    }

    void clearPauseStatus() {
        statusView.setText("");
    }

    /**
     * Positive plays the track: at once when it is cached, else once AudioCacheService has
     * downloaded it. Neutral deletes its cached copy. Negative only closes dialog 2.
     */
    void onDialogResult(AudioItem item, DialogResult result) {
        if (result == DialogResult.POSITIVE) {
            Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_FROM_URI, item.url)
                .putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename());
            // A cached track plays at once; otherwise the play intent is handed to the download
            // and fires once the file is there.
            if (cacheService.isCached(item.url)) {
                startService(play);
            } else {
                // The intents differ only in extras, so the request code is what tells the
                // PendingIntents apart. URLs with equal hash codes share one, and
                // FLAG_UPDATE_CURRENT gives it the latest extras.
                cacheService.downloadAudio(item.url, false, true, PendingIntent.getService(this,
                    item.url.hashCode(), play, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else if (result == DialogResult.NEUTRAL) {
            // Only the cached copy is deleted; the playlist entry stays.
            cacheService.deleteAudio(item.url);
        }
    }
}
