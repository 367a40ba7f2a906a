/*
 * Checks HomeActivity's pager: it uses TabPagerAdapter, opens on the map page (1), holds History,
 * Map and Settings fragments at pages 0 to 2, and switches pages when a tab is clicked. It also
 * checks that a HomeActivity built with LogActivity.navigationFlag set to 1 opens on the settings
 * page and resets the flag to 0.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.TabPagerAdapter;
import app.history.HistoryFragment;
import app.history.MapFragment;
import app.history.SettingsFragment;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.LogActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    @Test
    public void homeShowsThreePagesAndTabsSwitchThem() {
        grantLocation();
        setLocation(LAT, LNG);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = home.viewPager;
        assertTrue(pager.getAdapter() instanceof TabPagerAdapter);
        assertEquals(1, pager.getCurrentItem());
        Class<?>[] pages = {HistoryFragment.class, MapFragment.class, SettingsFragment.class};
        for (int i = 0; i < 3; i++) {
            // ViewPager2's fragment adapter tags each fragment "f" plus its item id, which by
            // default equals the position.
            Fragment f = home.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertEquals(pages[i], f.getClass());
        }
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals("History", tabs.getTabAt(0).getText().toString());
        tabs.getTabAt(0).view.performClick();
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(2).view.performClick();
        assertEquals(2, pager.getCurrentItem());

        // The flag is set before the second activity is built; creating that activity is expected
        // to read it and clear it to 0.
        LogActivity.navigationFlag = 1;
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(2, back.viewPager.getCurrentItem());
        assertEquals(0, LogActivity.navigationFlag);
    }
}
