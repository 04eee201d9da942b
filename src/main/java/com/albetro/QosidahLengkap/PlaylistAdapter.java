/*
 * Shows a playlist in a RecyclerView, one row per item in list order (not play order), and passes
 * row clicks and context-menu requests back to the screen through two callback interfaces. The
 * playlist may be swapped with setPlaylist, and row count and binding always read the playlist
 * currently set. Only the row at the playlist's current index shows the state image, picked from
 * playerState. Row holders report getAdapterPosition, so the callbacks get positions that fit the
 * adapter at the time of the event.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the row layout the screen gives: title, description, and on
 * the playlist's current row a mark of its player state (pause while paused, play otherwise). A
 * click reports the row to the TrackClickListener; a long press asks the ContextMenuCreator for
 * the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface ContextMenuCreator
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * May be null, which shows as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, because the old and new playlists can differ in any row.
		notifyDataSetChanged();
	}

	/**
	 * The item of a row, null when there is no such row.
	 */
	public AudioItem getItem(int position)
	{
		if (playlist == null)
			return null;
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		if (playlist == null)
			return 0;
		return playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// RecyclerView binds only positions below getItemCount, so the playlist is set and the
		// item exists here.
		AudioItem item = playlist.getItem(position);

		holder.title.setText(item.title);

		if (TextUtils.isEmpty(item.description))
			holder.description.setVisibility(View.GONE);
		else
		{
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		}

		// Rows are reused, so every bind sets the mark's visibility, and a reused row never keeps
		// an old mark.
		if (position == playlist.getCurrentIndex())
		{
			// Any state other than Paused, Stopped included, shows the play image.
			if (playlist.playerState == AudioService.PlaybackState.Paused)
				holder.state.setImageResource(android.R.drawable.ic_media_pause);
			else
				holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
			holder.state.setVisibility(View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final ImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			// The row layout the screen passes must hold these three ids.
			state = (ImageView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			// The framework play and pause images are light; they take the title's colour so the
			// mark shows on any row background.
			state.setColorFilter(title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// During a layout change the position can be RecyclerView.NO_POSITION (-1), and it is
			// passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The screen fills the menu; the position is given as for clicks.
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
