/*
 * A pager adapter over a growing list of StatusFragment pages, each built by addFragment from an
 * icon, a message and a description.
 */
package com.branezo.inky_secure.discovery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.branezo.inky_secure.helper.StatusFragment;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////

// An adapter holding the status fragments of the add email complete page
class FragmentListAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        final AddEmailCompleteActivity activity;

        public FragmentListAdapter(AddEmailCompleteActivity addEmailCompleteActivity, FragmentManager fm) {
            super(fm);
            this.activity = addEmailCompleteActivity;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one, so each position keeps the
            // content set in addFragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Pages are appended, so a fragment's position is its order of addition.
         */
        public void addFragment(int iconResId, String message, String description) {
            StatusFragment fragment = new StatusFragment();
            fragment.setContent(iconResId, message, description);
            fragments.add(fragment);
        }
    }
