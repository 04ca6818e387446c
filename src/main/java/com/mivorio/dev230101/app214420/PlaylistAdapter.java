/*
 * Shows a Playlist in a RecyclerView, one inflated audio_track_row per track, filled from
 * playlist.itemAt and marked activated when its position equals playlist.currentIndex(). Each
 * holder gets its tap and context-menu listeners once, when it is created, and they read the
 * holder's adapter position when the event fires, so a recycled row reports the track it shows
 * now. setPlaylist swaps the data and redraws every row, and a null playlist shows no rows.
 */
package com.mivorio.dev230101.app214420;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the current track's row activated. A tap plays the
 * track through the click listener; a long press opens the row's context menu, which the long
 * click listener fills and whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the row's adapter position, which is RecyclerView.NO_POSITION (-1) while the row has no
     * position in the adapter.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    /**
     * Package-private and not final, so setPlaylist can replace it; getItemCount treats null as an
     * empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the list keeps rows bound from the old playlist and a stale item count.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        // Asking the holder for its position when tapped, not capturing it here, keeps the index
        // right after the holder is rebound to another track.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                longClickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Never reached with a null playlist, since getItemCount then reports 0 rows.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, because a recycled row may still be activated from the
        // track it showed before.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}
