/*
 * Swaps this list with an empty view whenever its adapter has no items. An observer registered on
 * the current adapter reruns the check on each change, insert and remove. setAdapter moves that
 * observer from the old adapter to the new one, and setEmptyView hides a replaced empty view
 * before checking again.
 */
package com.lge.push.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The inbox list: shows its empty view instead of itself while its adapter holds no message.
 */
public class PushRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Only these three callbacks are overridden, so item moves and in-place item changes do not
     * rerun the check; neither of them changes the item count.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public PushRecyclerView(Context context) {
        super(context);
    }

    public PushRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is read before super.setAdapter replaces it. Unregistering it keeps a
        // dropped adapter from toggling this view's visibility later.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyView();
    }

    /**
     * The view shown while the list is empty; a previous empty view is hidden.
     */
    public void setEmptyView(View emptyView) {
        if (mEmptyView != null && mEmptyView != emptyView) {
            mEmptyView.setVisibility(GONE);
        }
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            // A null adapter counts as empty, so with no adapter the empty view shows and the list
            // is hidden.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
