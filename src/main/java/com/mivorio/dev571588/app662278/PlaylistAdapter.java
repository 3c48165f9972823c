/*
 * Binds each row on demand from the playlist the adapter currently holds. That playlist can be
 * swapped or set to null, which reads as an empty list; getItemCount and getItem both guard
 * against null and invalid positions. Binding reads the shared cache map afresh for each row, so
 * the cache text reflects the map at the moment that row was last bound. Each ViewHolder sends
 * taps and long presses back through the two listeners, using the row's current adapter position.
 */
package com.mivorio.dev571588.app662278;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per track in playlist order, from the screen's row layout:
 * the track's title and description, a mark on the current track, and its offline copy's state.
 * A tap and a long press pass the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** The cache map all screens share. */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The screen fills the menu for the long-pressed row; the adapter adds no items of its own.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; null gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws every row, since the adapter cannot tell which rows the new playlist changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing when there is no playlist or the position fails
     * isValidIndex.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's params apply, and attachToRoot is false because
        // RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An unbound row keeps whatever a recycled view last showed.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not they
        // are current.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // 0 stands for no cache text, since 0 is never a valid resource id.
        int cacheText = 0;
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cache != null && cache.isTracked(item.uri)) {
            CacheItem.CacheState state = cache.getStatus(item.uri);
            // isCached is checked before the status, so a finished copy reads as downloaded
            // whatever its status is; a tracked item in any other state gets no text.
            if (cache.isCached(item.uri)) {
                cacheText = R.string.cache_state_downloaded;
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                cacheText = R.string.cache_state_downloading;
            } else if (state == CacheItem.CacheState.QUEUED) {
                cacheText = R.string.cache_state_queued;
            }
        }
        if (cacheText == 0) {
            // Clears any state text a recycled row showed for an earlier item.
            holder.cacheState.setText("");
        } else {
            holder.cacheState.setText(cacheText);
        }
    }

    /**
     * An inner class, so it can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;
        final TextView cacheState;

        /**
         * Finds the views once per row, so binding does no lookups.
         */
        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, not the one it had when it was
            // bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
