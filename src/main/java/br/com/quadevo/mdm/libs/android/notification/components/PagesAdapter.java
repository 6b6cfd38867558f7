/*
 * Gives a ViewPager a fixed list of ready-made RecyclerViews. A page is added to the container
 * when the pager asks for it and removed when the pager drops it.
 */
package br.com.quadevo.mdm.libs.android.notification.components;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The inbox pages, one list each; a page's title is its content description.
 */
public class PagesAdapter extends PagerAdapter {

    private final List<RecyclerView> pages;

    public PagesAdapter(List<RecyclerView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView page = pages.get(position);
        container.addView(page);
        // The page itself serves as the key object, which is why isViewFromObject compares by
        // identity.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A page with no content description has a null title.
        return pages.get(position).getContentDescription();
    }
}
