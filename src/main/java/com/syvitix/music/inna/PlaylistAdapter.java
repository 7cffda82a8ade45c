/*
 * Feeds a RecyclerView with one row per track of a Playlist. onCreateViewHolder inflates a row and
 * wraps it in a TrackViewHolder, which keeps the three text views and serves as the row's click
 * and context-menu listener. onBindViewHolder fills those views from the playlist on every bind,
 * so a new or changed playlist reaches the screen through setPlaylist and its
 * notifyDataSetChanged. The cache status is read at bind time from the Audio533287 context's
 * cacheService, so a row shows a new status only when it is rebound.
 */
package com.syvitix.music.inna;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List of a playlist's tracks, one row per track showing its title. The playlist's current track
 * is shown in bold with a marker in front; beside the title, a word for the track's status in the
 * screen's bound AudioCacheService. A tap selects the track; a long press opens the track menu,
 * whose entries come from the menu listener and whose selection reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the tapped row's adapter position, which is also the track's index in the playlist.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills the long-press menu for the track at the given adapter position.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    /**
     * Indexed by the CacheStatus ordinal, so the resource array must list its words in the enum's
     * order; index 0 is also shown when no cache service is reachable.
     */
    private final String[] cacheStatusWords;
    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which gives an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.cacheStatusWords = context.getResources().getStringArray(R.array.cache_status_words);
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one after a change) and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so no bind ever runs against it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A missing playlist or item leaves title null, and setText(null) shows an empty row
        // instead of failing.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = null;
        if (item != null) {
            // A track without a title shows its URL, so no row is blank.
            title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        }
        holder.titleView.setText(title);
        boolean current = playlist != null && playlist.isCurrentItem(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.markerView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state goes to the whole row, while bold text and the marker go to the title
        // views only.
        holder.itemView.setSelected(current);
        // The cache is null when the context is not an Audio533287 or its cacheService field is
        // still null; the status word then falls back to index 0.
        AudioCacheService cache = context instanceof Audio533287 ? ((Audio533287) context).cacheService : null;
        int status = item != null && cache != null ? cache.getCacheItem(item.url).status.ordinal() : 0;
        holder.cacheStatusView.setText(cacheStatusWords[status]);
    }

    /**
     * Holds the row's views and forwards taps and long presses with the row's current position.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView markerView;
        final TextView cacheStatusView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.list_item_title);
            markerView = itemView.findViewById(R.id.list_item_marker);
            cacheStatusView = itemView.findViewById(R.id.list_item_cache_status);
            itemView.setOnClickListener(this);
            // Setting this listener makes the row long-clickable; the menu it fills is shown by
            // the activity's window, which passes the chosen item to onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (selectListener != null) {
                // getAdapterPosition is taken at tap time, so a row rebound to another track
                // reports its current position, not the one it was created for.
                selectListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
