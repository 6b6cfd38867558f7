/*
 * Supplies a two-tab pager for the settings screen. Position 0 is the widget configuration
 * fragment and any other position is the push configuration fragment. Tab titles come from string
 * resources read once in the constructor. getItem builds a new fragment on every call, which suits
 * FragmentStatePagerAdapter, since it may destroy and recreate pages.
 */
package com.lge.advertisementwidget.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.activities.fragments.PushConfigFragment;
import com.lge.advertisementwidget.activities.fragments.WidgetConfigFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Titles are stored in the same order as the fragments getItem returns, so index 0 is widget
     * and index 1 is push.
     */
    CharSequence tabTitles[];
    int numbOfTabs;

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        String widgetConfigTabName = context.getString(R.string.widget_config_title);
        String pushNotificationConfigTabName = context.getString(R.string.push_config_title);

        tabTitles = new CharSequence[]{widgetConfigTabName, pushNotificationConfigTabName};
        // Fixed to match the two titles; a new tab needs a title here and a branch in getItem.
        numbOfTabs = 2;

    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the push fragment. The pager only asks for 0 and 1
        // because getCount returns 2.
        return position == 0 ? new WidgetConfigFragment() : new PushConfigFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 or 1; anything else is out of the array's range.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return numbOfTabs;
    }
}
