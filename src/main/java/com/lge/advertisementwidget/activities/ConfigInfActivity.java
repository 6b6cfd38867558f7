package com.lge.advertisementwidget.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.util.ViewPagerAdapter;

/**
 * The developer info screen: what the widget and the push part sent at registration, one tab
 * each.
 */
public class ConfigInfActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_inf);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter gets the support fragment manager and this activity as its context.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), this));
    }
}
