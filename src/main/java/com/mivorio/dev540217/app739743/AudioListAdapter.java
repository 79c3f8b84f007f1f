/*
 * RecyclerView adapter that draws one row per playlist item and reports clicks and context menus
 * back to the screen by row index. The playlist can be swapped at any time, and each bind
 * reattaches the listeners, so callbacks read the holder's current position.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Track list of a screen. A row shows the item's title and description, the current one
 * activated. A long press asks the screen for its context items, then adds the playback and
 * download items; each item's group is its action and its id the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows, and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because both the row count and the current index can change.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; the
        // views of a row are looked up by id at bind time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.description_text)).setText(item.description);
        // Set on every bind so a recycled view does not keep another row's activated state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at bind time, so a row moved
                // since binding reports its present index; it can be RecyclerView.NO_POSITION.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                addItems(menu, holder.getAdapterPosition());
            }
        });
    }

    private void addItems(ContextMenu menu, int row) {
        // The screen's own items come first and are added even when the row has no item.
        menuListener.onCreateItemContextMenu(menu, row);
        AudioItem item = getItem(row);
        if (item == null) {
            return;
        }
        // The current row gets resume, pause and stop (groups 15 to 17); any other row gets play
        // (group 14).
        if (playlist.isCurrentIndex(row)) {
            menu.add(15, row, 0, R.string.audio_context_menu_resume);
            menu.add(16, row, 0, R.string.audio_context_menu_pause);
            menu.add(17, row, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, row, 0, R.string.audio_context_menu_play);
        }
        if (!item.type.isLive()) {
            menu.add(18, row, 0, R.string.audio_context_menu_restart);
        }
        // For example, a non-current REMOTE item with an https uri gets play, restart and the four
        // download items, while a current LIVE row gets only resume, pause and stop.
        if (item.isDownloadable() && !item.type.isLive()) {
            menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, row, 0, R.string.audio_context_menu_download);
            menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
