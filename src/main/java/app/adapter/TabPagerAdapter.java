package app.adapter;

import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The page count is fixed at three, whatever is passed to the constructor.
 */
public final class TabPagerAdapter extends FragmentStateAdapter {

    public TabPagerAdapter(androidx.fragment.app.g_2 fragmentActivity) {
        super(fragmentActivity);
        new ArrayList<>();
    }
    @Override
    public int getItemCount() {
        return 3;
    }

}
