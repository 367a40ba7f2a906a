package com.dortadex.nsr.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.dortadex.nsr.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapter.TabPagerAdapter;

/**
 * The home screen: History, Map and Settings pages in a pager with tabs. All three pages are kept
 * alive, since they reach each other through statics. It opens on the map, or on the settings
 * page when a settings screen has set LogActivity.navigationFlag to 1.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Public, so MapFragment.centerOnPoint can switch the page and turn swiping off.
     */
    public ViewPager2 viewPager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabPagerAdapter(this));
        viewPager.setOffscreenPageLimit(2);

        final String[] titles = {"History", "Map", "Settings"};
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();

        // The flag is read once and cleared, so later starts open on the map again.
        viewPager.setCurrentItem(LogActivity.navigationFlag == 1 ? 2 : 1, false);
        LogActivity.navigationFlag = 0;
    }
}
