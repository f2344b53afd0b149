/*
 * Gives a ViewPager2 its pages straight from a list the caller builds: the page count is the
 * list's size and each position returns the fragment stored there.
 */
package com.valnera.app.bombay.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * The pages of the main screen: page i is the i-th fragment.
 */
public class FragmentAdapter extends FragmentStateAdapter {
    private final List<BaseFragment> mFragments;

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<BaseFragment> fragments) {
        super(fragmentManager, lifecycle);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance rather than a new one, so the list's order sets the page
        // order.
        return mFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragments.size();
    }
}
