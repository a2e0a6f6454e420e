/*
 * Shows a playlist in a RecyclerView. getItemCount and onBindViewHolder read the held Playlist,
 * and each row is inflated from the given layout. Each row's ViewHolder sends taps and long
 * presses to the two listeners with the row's adapter position. setPlaylist swaps the data and
 * rebinds the rows, and the current track is painted with the current_track colour.
 */
package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track highlighted. A
 * tap reports the row to the click listener, a long press lets the menu listener fill the row's
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Receives the adapter position of the tapped row, so the receiver can look the track up with
     * getItem.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the owner add items to a row's context menu; the position tells which track the menu is
     * for.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * Layout inflated for each row; it must contain the row_title and row_description TextViews
     * that the ViewHolder looks up.
     */
    private final int rowLayoutId;
    /**
     * Not final so setPlaylist can replace it; null makes getItem return null and getItemCount
     * return 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this notification the RecyclerView would keep showing rows of the old playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set, so a caller holding a listener position must check the
        // result.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is made here: with no playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The background is set on every bind, because a recycled row may still carry the
        // highlight of the track it showed before; 0 is a transparent colour.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    /**
     * An inner, non-static class so its handlers can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects moves made since the row was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
