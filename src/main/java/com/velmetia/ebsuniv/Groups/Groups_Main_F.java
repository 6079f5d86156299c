/*
 * Hosts the group lists as swipeable tabs. onCreateView wires a ViewPager to a tab strip. The
 * pager's adapter builds one list fragment per position through the child fragment manager, since
 * the pages are nested inside this fragment. The adapter also keeps a position-to-fragment map of
 * the pages currently attached, and each tab's label comes from getPageTitle.
 */
package com.velmetia.ebsuniv.Groups;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.velmetia.ebsuniv.R;

public class Groups_Main_F extends RootFragment {
    Context context;
    View view;
    protected TabLayout tablayout;
    protected ViewPager pager;

    private ViewPagerAdapter adapter;

    public Groups_Main_F() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_groups_main, container, false);

        context = getContext();

        tablayout = view.findViewById(R.id.groups_tab);

        pager = view.findViewById(R.id.viewpager);

        // Keeps up to two pages on each side of the current one attached; with a count of two,
        // that covers both tabs.
        pager.setOffscreenPageLimit(2);

        adapter = new ViewPagerAdapter(getResources(),
                getChildFragmentManager());

        pager.setAdapter(adapter);

        // Creates one tab per adapter page and takes each label from getPageTitle, so the tab
        // order follows the adapter's positions.
        tablayout.setupWithViewPager(pager);


        return view;
    }


    class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments attached at each position, added by instantiateItem and removed by
         * destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(Resources resources, FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the fragment manager has no fragment for this position yet. Position 0
         * gives a trending list and position 1 a popular list.
         */
        @Override
        public Fragment getItem(int position) {
            RootFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new Trending_Group_F();
                    break;
                case 1:
                    fragment = new Popular_Group_F();
                    break;
                case 2:
                    fragment = new Trending_Group_F();
                    break;
                case 3:
                    fragment = new Trending_Group_F();
                    break;
            }


            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment the fragment manager restored instead of one
            // from getItem, so the map records the instance that is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position whose page is not attached.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Two pages: the trending and popular lists, titled "Trending" and "Populer".
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Trending";
                case 1:
                    return "Populer";
                case 2:
                    return "Aktif";
                case 3:
                    return "Saat ini";

            }

            return null;
        }

    }
}
