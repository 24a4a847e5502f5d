/*
 * Supplies one row per track of the current Playlist, whose playlist field is read by
 * getItemCount, getItem and onBindViewHolder alike, so all three see the same list. setPlaylist
 * swaps that list and forces a full rebind. Click and long-press listeners are attached once per
 * holder when it is created, and they look up the row's position only when the event fires.
 * Binding builds each row's title, description, status icon and activated state from the item and
 * from the playlist's current index and playback state.
 */
package com.teltabex.bts.ringtones;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and a status icon on the current track. A tap plays the
 * track; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface TrackSelectionListener {
    void onTrackSelected(int position);
  }

  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final ImageView statusIcon;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title_text);
      description = (TextView) itemView.findViewById(R.id.description_text);
      statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
    }
  }

  private final LayoutInflater inflater;
  private final TrackSelectionListener selectionListener;
  private final TrackContextMenuListener contextMenuListener;
  /**
   * The layout must contain title_text, description_text and status_icon, because ViewHolder looks
   * up all three and binding writes to each.
   */
  private final int rowLayoutId;
  private Playlist playlist;

  /** playlist may be null, which shows no rows. */
  public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
      TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
    this.inflater = LayoutInflater.from(context);
    this.selectionListener = selectionListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // A new playlist may differ in size and in every item, so all rows are rebound rather than
    // only changed ones.
    notifyDataSetChanged();
  }

  /** The item at the position, null for no playlist or a bad index. */
  @Override
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Attaching listeners here runs once per holder, not on every rebind. Reading
    // getAdapterPosition at event time follows moves; it can be NO_POSITION (-1) while a row is
    // being removed.
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectionListener.onTrackSelected(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // RecyclerView binds only positions below getItemCount, so the playlist is non-null and the
    // item exists here.
    AudioItem item = getItem(position);
    String title = item.title;
    if (TextUtils.isEmpty(title)) {
      // An untitled track shows its file name: a url ending in /tones/bell.mp3 gives "bell.mp3".
      title = Uri.parse(item.url).getLastPathSegment();
    }
    holder.title.setText(title);
    holder.description.setText(item.description);
    // Views are recycled, so every branch sets visibility explicitly, or a row could keep an
    // earlier track's description or icon.
    holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

    boolean isCurrent = position == playlist.getCurrentIndex();
    AudioService.PlaybackState state = playlist.playbackState;
    // The icon appears only on the current row while playing or paused; a pause icon when paused,
    // a speaker icon otherwise.
    if (!isCurrent || state == AudioService.PlaybackState.Stopped) {
      holder.statusIcon.setVisibility(View.GONE);
    } else {
      holder.statusIcon.setImageResource(state == AudioService.PlaybackState.Paused
          ? R.drawable.ic_pause_black_24dp : R.drawable.ic_volume_up_black_24dp);
      holder.statusIcon.setVisibility(View.VISIBLE);
    }
    holder.itemView.setActivated(isCurrent);
  }
}
