/*
 * Tracks nested scrolls on an app bar so that each started scroll gets exactly one stop. If a new
 * scroll begins while an earlier one is still open, the earlier one is stopped first and the next
 * incoming stop is dropped. As a result the base behavior never sees two scrolls overlap.
 */
package br.com.quadevo.mdm.libs.android.notification.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Set when a start has closed the previous scroll itself; the next stop call to arrive is then
     * swallowed once.
     */
    private boolean skipNextStop;
    // -1 while no nested scroll is in progress
    private int lastScrollType = -1;

    public CustomAppBarLayoutBehavior() {
    }

    public CustomAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Example: a touch scroll (type 0) is open and a fling (type 1) starts; the touch scroll
        // is stopped here with type 0, and the next stop that arrives is ignored.
        if (lastScrollType != -1) {
            onStopNestedScroll(parent, child, target, lastScrollType);
            // Set only after the call above, because setting it first would make that very call
            // return early and the old scroll would never be stopped.
            skipNextStop = true;
        }
        lastScrollType = type;
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int type) {
        if (skipNextStop) {
            skipNextStop = false;
            return;
        }
        if (lastScrollType == -1) {
            return;
        }
        lastScrollType = -1;
        // Passes the stop's own type, so the base behavior runs its settle logic when a touch
        // scroll or a fling ends.
        super.onStopNestedScroll(coordinatorLayout, abl, target, type);
    }
}
