/*
 * Builds a ShowNewsFragment for each post index, so a pager can swipe through the posts that the
 * PostManager singleton holds.
 */
package my.ajax.com.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import my.ajax.com.fragments.ShowNewsFragment;
import my.ajax.com.managers.PostManager;

public class NewsViewPagerAdapter extends FragmentStatePagerAdapter {

    public NewsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return ShowNewsFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Read on every call, so the page count follows the current post list.
        return PostManager.getInstance().getPosts().size();
    }
}
