/*
 * Shows a podcast's episodes in a list. onCreate fills the adapter with whatever playlist
 * Podcast15797_PlaylistManager already holds, then starts FeedTask, which downloads the feed in
 * the background and hands the new playlist to the same adapter. Tapping a row opens
 * Podcast15797_Episode with that row's index. createPlayIntent builds a PendingIntent that makes
 * AudioService play one track of a playlist, named by the playlist's id. The other overrides
 * answer the base activity's questions about layout, toolbar, analytics, ads and parent
 * navigation.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast's episode list: loads the feed through Podcast15797_PlaylistManager and opens the
 * episode chosen in Podcast15797_Episode.
 */
public class Podcast15797 extends AndromoActivity implements AudioListAdapter.EpisodeSelectListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioListAdapter adapter;

    /** Plays an episode of the playlist through AudioService. */
    public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.fenmevia.muhammadthahaaljunayd.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TITLE", title);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast15797_activity_title);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The manager's playlist is null until a load has finished in this process, so the list
        // may start with no playlist. Otherwise it shows the last loaded feed until FeedTask
        // replaces it.
        adapter = new AudioListAdapter(this, this, null, Podcast15797_PlaylistManager.getPlaylist(), R.layout.audio_list_row_audio90218);
        list.setAdapter(adapter);
        // Started only after the adapter is assigned, because onPostExecute writes into
        // screen.adapter.
        new FeedTask(this).execute();
    }

    @Override
    public void onItemSelected(int itemIndex) {
        Intent intent = new Intent(this, Podcast15797_Episode.class);
        // The index is the row's position in the adapter's playlist, passed under the key
        // TRACK_INDEX.
        intent.putExtra("TRACK_INDEX", itemIndex);
        startActivity(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * Loads the feed in doInBackground and returns either the Playlist or the IOException that
     * stopped it. onPostExecute can then tell the two apart with instanceof.
     */
    private static final class FeedTask extends AsyncTask<Void, Void, Object> {
        private final Podcast15797 screen;

        FeedTask(Podcast15797 screen) {
            this.screen = screen;
        }

        @Override
        protected Object doInBackground(Void... none) {
            try {
                return Podcast15797_PlaylistManager.load(screen.getApplicationContext());
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Playlist) {
                screen.adapter.setPlaylist((Playlist) result);
            } else {
                // Any result that is not a Playlist is the IOException returned by doInBackground;
                // its message fills the error string's placeholder.
                Toast.makeText(screen, screen.getString(R.string.error_loading_feed, ((IOException) result).getMessage()), Toast.LENGTH_LONG).show();
            }
        }
    }
}
