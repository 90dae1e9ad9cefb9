/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from a layout the caller chooses,
 * and marks the track the playlist calls current as activated. Each row's holder passes taps to
 * the click listener with the row's adapter position. On a long press, the holder first lets the
 * context-menu listener add its own items, then appends cache actions chosen from the track's
 * record in the shared cache file audio_cache.dat. Every menu item carries the row position as its
 * item id, so the screen's selection handler can tell which track was picked.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an album's track list, from the album's row layout. A tap selects the track; a long
 * press opens the track's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1)
     * while the row's layout is pending.
     */
    public interface OnItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * A null playlist counts as empty: getItemCount returns 0 and getItem returns null, so
     * onBindViewHolder is not reached for it.
     */
    private Playlist playlist;
    /** Whether the track menu offers the cache actions, which a screen handles as groups 11 to 19. */
    boolean cacheActionsOffered = true;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, because nothing works out which tracks changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or for any index the playlist rejects, such as NO_POSITION,
     * so the context-menu code can pass its position unchecked.
     */
    public Object getItem(int position) {
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind because recycled row views keep the activated state of the track they
        // showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added first, so the cache actions always follow them in the
            // menu.
            contextMenuListener.onTrackContextMenu(menu, position);

            // The cache actions that the screens handle as groups 11 to 19, as the track's record
            // in the shared cache allows.
            AudioItem item = (AudioItem) getItem(position);
            // Live streams and tracks that are not downloadable get no cache actions, and no track
            // gets them while cacheActionsOffered is false.
            if (cacheActionsOffered && (item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
                CacheItem record = (cache != null) ? cache.getItem(item.uri) : null;
                // With no record, the state counts as NONE, which falls through to the two
                // download actions.
                CacheItem.CacheState state = (record != null) ? record.state : CacheItem.CacheState.NONE;
                // A fully cached track offers play, pause, stop, reset and delete as groups 14 and
                // 16 to 19; group 15 is never added here.
                if ((record != null) && record.cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
}
