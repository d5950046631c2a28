/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the layout id given at
 * construction, and onBindViewHolder fills the row's title TextView from the playlist item at that
 * position, marking the row the playlist calls current. Each RowHolder listens on its own row and
 * passes taps and context-menu creation to the two listener interfaces, with the holder's adapter
 * position as the index; either listener may be null, and then that gesture does nothing.
 * setPlaylist swaps the data and redraws every row. With a null playlist the count is 0, so no row
 * is ever bound.
 */
package com.vellelin.beta;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold on a tinted
 * background. A tap reports the row's index; a long press opens a context menu that the
 * listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * An opaque ARGB tint for the current row; other rows get 0, which is fully transparent.
	 */
	private static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * notifyDataSetChanged rebinds every visible row, so the current-row marking follows the new
	 * playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null rather than throwing when no playlist is set.
	 */
	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, so playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item.title);
		// Both branches set the typeface and the background because holders are recycled; a row
		// that was bold before must be reset to normal.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// RecyclerView reports NO_POSITION (-1) while the row's position is pending or the
				// row has been removed, and the listener receives that value as is.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			if (menuListener != null) {
				// The listener adds the menu entries itself; with no listener the menu stays
				// empty.
				menuListener.populateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
