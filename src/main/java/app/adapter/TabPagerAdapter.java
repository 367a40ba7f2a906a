/*
 * Supplies the three pages of a ViewPager2, creating a new history, map or settings fragment for
 * each page position.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.history.HistoryFragment;
import app.history.MapFragment;
import app.history.SettingsFragment;

public final class TabPagerAdapter extends FragmentStateAdapter {

    public TabPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    /**
     * Page 0 is the history, 1 the map and 2 the settings.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new HistoryFragment();
            case 1:
                return new MapFragment();
            default:
                return new SettingsFragment();
        }
    }
    @Override
    public int getItemCount() {
        // Has to match the number of pages; ViewPager2 asks createFragment only for positions
        // below this count, so the default branch serves position 2.
        return 3;
    }

}
