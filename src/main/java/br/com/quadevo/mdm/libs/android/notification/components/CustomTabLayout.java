/*
 * Stretches tabs so that together they span the screen: before each measure pass, every tab gets a
 * minimum width of the display width divided by the tab count.
 */
package br.com.quadevo.mdm.libs.android.notification.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first child must be a ViewGroup holding one view per tab, or this cast fails.
        final ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
        final int tabCount = slidingTabStrip.getChildCount();
        final int widthPx = this.getContext().getResources().getDisplayMetrics().widthPixels;
        // Zero tabs skips the division. Example: 1080 px and 4 tabs gives 270 each; 7 tabs gives
        // 154, dropping 2 px to integer division.
        if (tabCount > 0) {
            final int newWidth = widthPx / tabCount;
            for (int i = 0; i < tabCount; i++) {
                final View tab = slidingTabStrip.getChildAt(i);
                tab.setMinimumWidth(newWidth);
            }
        }

        // Minimums are set before measuring so that this same pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
