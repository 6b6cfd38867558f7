/*
 * Binds AppItem rows to a RecyclerView. Each row view is inflated from mdm_app_item, and its three
 * child views are looked up once in the ViewHolder. Binding then fills them from the item at that
 * position.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.R;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the installed-apps list: icon, label and size.
 */
class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<AppItem> items;

    AppListAdapter(Context context, List<AppItem> items) {
        this.inflater = LayoutInflater.from(context);
        // The list is held by reference, so changes to it show only after the adapter is notified.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent to get its layout params but not attached, because
        // RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.mdm_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getLabel());
        // Converts bytes to mebibytes with one decimal in the device locale: 5,242,880 bytes gives
        // "5.0 MB", or "5,0 MB" where the comma is the decimal mark.
        holder.size.setText(String.format(Locale.getDefault(), "%.1f MB",
                item.getApp().getTotalSizeBytes() / (1024.0 * 1024.0)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView label;
        final TextView size;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.app_item_icon);
            label = view.findViewById(R.id.app_item_label);
            size = view.findViewById(R.id.app_item_size);
        }
    }
}
