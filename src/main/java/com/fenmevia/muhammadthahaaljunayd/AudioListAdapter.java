/*
 * Binds a Playlist to RecyclerView rows: the row count and items come from the playlist, and a
 * null playlist shows no rows. Each TrackHolder listens for taps and, when a ContextMenuCreator is
 * given, for long presses. It reports them by the row's adapter position to the listener or the
 * creator.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with its title and description, the current one marked.
 * A tap selects a track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface EpisodeSelectListener {
        void onItemSelected(int itemIndex);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int listItemIndex);
    }

    private final LayoutInflater inflater;
    private final EpisodeSelectListener selectListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, EpisodeSelectListener selectListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the new playlist's current track is marked.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The current track is bold and its row activated, for row backgrounds that react to the
        // activated state.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // The row layout must hold views with the ids title_text and description_text.
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            // Without a creator no listener is set, so onCreateContextMenu below never meets a
            // null menuCreator.
            if (menuCreator != null) row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the time of the tap, which stays
            // right after rows move or the holder is reused.
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
