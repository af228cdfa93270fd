/*
 * Shows a playlist in a RecyclerView using the platform's two-line list row. The adapter reads its
 * playlist on every count and bind, so changes to that playlist show only after a notify call.
 * setPlaylist replaces the playlist and redraws all rows. Each holder listens to its own row and
 * forwards taps and context-menu requests to the adapter's listeners.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title over its description, the current track marked as activated. A tap
 * and a long press are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, which shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // No null checks are needed: getItemCount() comes from this playlist, so position is a
        // valid index here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Recomputed only on rebind, so after moving the playlist's cursor the caller must notify
        // the old and new rows.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the tap happens; for a row that is being removed it can be
            // RecyclerView.NO_POSITION, which is -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The listener adds the menu items for the row at this position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
