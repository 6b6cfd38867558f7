/*
 * Binds one inbox tab's rows for a RecyclerView; a featured banner, when present, moves every item
 * one position down. The selection lives in the adapter as a list of items matched by data id. A
 * toggle repaints its own row and reports the new count to the tab listener. A plain click reaches
 * the item listener only while nothing is selected.
 */
package br.com.quadevo.mdm.libs.android.notification.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.R;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxFeatured;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of one inbox tab: the featured banner first when there is one, then the items. A long
 * press selects or unselects an item, and so does a click while items are selected; a click with
 * nothing selected opens the item.
 */
public class InboxPagerAdapter extends RecyclerView.Adapter<InboxPagerAdapter.ViewHolder> {

    public interface TabSelectListener {
        void onSelectionCountChanged(int selected);
    }

    public interface ItemClickListener {
        void onItemClick(MDMInboxItem item);
    }

    private static final int TYPE_FEATURED = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Parsed once; the FF alpha makes the highlight opaque.
     */
    private static final int COLOR_SELECTED = Color.parseColor("#FFB3D4FC");

    private final TabSelectListener tabSelectListener;
    private final ItemClickListener itemClickListener;
    private final LayoutInflater inflater;
    private final List<MDMInboxItem> selected = new ArrayList<>();
    private MDMInboxFeatured featured;
    private List<MDMInboxItem> items;

    public InboxPagerAdapter(MDMInboxFeatured featured, MDMInboxItem[] items, TabSelectListener tabSelectListener,
                             ItemClickListener itemClickListener, Context context) {
        this.featured = featured;
        // Copies the array into a list the adapter owns, so later changes to the caller's array do
        // not show.
        this.items = new ArrayList<>(Arrays.asList(items));
        this.tabSelectListener = tabSelectListener;
        this.itemClickListener = itemClickListener;
        this.inflater = LayoutInflater.from(context);
    }

    /** Shows new contents; the selection is dropped without a report. */
    public void update(MDMInboxFeatured featured, MDMInboxItem[] items) {
        this.featured = featured;
        this.items = new ArrayList<>(Arrays.asList(items));
        selected.clear();
        // Rebinds every row, which also clears the highlight of rows that were selected.
        notifyDataSetChanged();
    }

    public List<MDMInboxItem> getSelectedItems() {
        // Returns a copy, so the caller can change the list without touching the selection.
        return new ArrayList<>(selected);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the banner, and only while featured is set.
        return featured != null && position == 0 ? TYPE_FEATURED : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Example: a banner and 3 items give 4 rows.
        return items.size() + (featured != null ? 1 : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must contain inbox_item_title and inbox_item_body, because one ViewHolder
        // class serves both.
        return new ViewHolder(inflater.inflate(viewType == TYPE_FEATURED ? R.layout.mdm_inbox_featured : R.layout.mdm_inbox_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FEATURED) {
            holder.title.setText(featured.getTitle());
            holder.body.setText(featured.getBody());
            // Banner rows get no listeners, and holders are recycled only within their own view
            // type, so no item listener carries over to a banner.
            return;
        }
        // Example: with a banner, position 2 shows items[1]; without one, it shows items[2].
        final MDMInboxItem item = items.get(position - (featured != null ? 1 : 0));
        holder.title.setText(item.getData().getTitle());
        // Boolean.TRUE.equals treats a null unread flag as read.
        holder.title.setTypeface(null, Boolean.TRUE.equals(item.isUnread()) ? Typeface.BOLD : Typeface.NORMAL);
        holder.body.setText(item.getData().getBody());
        holder.itemView.setBackgroundColor(isSelected(item) ? COLOR_SELECTED : Color.TRANSPARENT);
        // The listeners are set again on every bind, because a recycled row would otherwise act on
        // the item it showed before.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggle(item, holder);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selected.isEmpty()) {
                    itemClickListener.onItemClick(item);
                } else {
                    toggle(item, holder);
                }
            }
        });
    }

    private boolean isSelected(MDMInboxItem item) {
        for (MDMInboxItem chosen : selected) {
            if (chosen.getData().getId().equals(item.getData().getId())) {
                return true;
            }
        }
        return false;
    }

    private void toggle(MDMInboxItem item, ViewHolder holder) {
        if (isSelected(item)) {
            // Walks backwards so removals do not shift the indexes still to visit; every entry
            // with the id is dropped.
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.get(i).getData().getId().equals(item.getData().getId())) {
                    selected.remove(i);
                }
            }
        } else {
            selected.add(item);
        }
        // Repaints only this row, without notifying the adapter.
        holder.itemView.setBackgroundColor(isSelected(item) ? COLOR_SELECTED : Color.TRANSPARENT);
        // Example: selecting a second row reports 2, and unselecting the last one reports 0, after
        // which clicks open items again.
        tabSelectListener.onSelectionCountChanged(selected.size());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView body;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.inbox_item_title);
            body = view.findViewById(R.id.inbox_item_body);
        }
    }
}
