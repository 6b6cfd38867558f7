/*
 * Binds each Message of the list it is given to a push_message_row view and tracks a set of
 * selected positions. The list is kept as passed, so the caller must call a notify method after
 * changing it. Selection lives in mSelectedItems keyed by adapter position. toggleSelection and
 * clearSelections change it and redraw, onBindViewHolder shows it as the row's activated state,
 * and getSelectedItems returns the positions for the caller to act on.
 */
package com.lge.push.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.push.R;
import com.lge.push.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The inbox rows: title, description, time and image of each message, unread ones in bold, and
 * the rows selected in the action mode.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private final Context mContext;
    private final List<Message> mMessages;
    /**
     * Holds only true entries: deselecting deletes the key, so size() is the number of selected
     * rows.
     */
    private final SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    public MessageAdapter(Context context, List<Message> messages) {
        mContext = context;
        mMessages = messages;
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView id;
        final TextView title;
        final TextView description;
        final TextView timestamp;
        final ImageView image;

        MessageViewHolder(View view) {
            super(view);
            id = (TextView) view.findViewById(R.id.message_id);
            title = (TextView) view.findViewById(R.id.message_title);
            description = (TextView) view.findViewById(R.id.message_description);
            timestamp = (TextView) view.findViewById(R.id.message_timestamp);
            image = (ImageView) view.findViewById(R.id.message_image);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.push_message_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = mMessages.get(position);
        holder.id.setText(String.valueOf(message.getId()));
        holder.title.setText(message.getTitle());
        // Unread messages are bold; this is set on every bind because a recycled holder keeps the
        // previous row's typeface.
        holder.title.setTypeface(null, message.isReaded() ? Typeface.NORMAL : Typeface.BOLD);
        holder.description.setText(message.getDescription());
        holder.timestamp.setText(message.getTimestamp());
        String imagePath = message.getImagePath();
        // A null, empty or missing path hides the image; the else branch keeps a recycled row from
        // showing another message's picture.
        if (imagePath != null && !imagePath.isEmpty() && new File(imagePath).exists()) {
            holder.image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setActivated(mSelectedItems.get(position, false));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public void toggleSelection(int position) {
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        // Redraws only this row so its activated state changes.
        notifyItemChanged(position);
    }

    public void clearSelections() {
        mSelectedItems.clear();
        // Every row is redrawn because any of them may have been selected.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * The selected positions, in ascending order.
     */
    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so keyAt walks the positions in ascending
        // order, e.g. toggling 4 then 1 gives [1, 4].
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }

    public void setMessageAsRead(int position, int messageId) {
        // The position must be in range and still hold the message with this id, so a stale
        // position after the list changed marks nothing; a match sets the read flag to 1 and
        // redraws the row in normal weight.
        if (position >= 0 && position < mMessages.size()
                && mMessages.get(position).getId() == messageId) {
            mMessages.get(position).setIsReaded(1);
            notifyItemChanged(position);
        }
    }
}
