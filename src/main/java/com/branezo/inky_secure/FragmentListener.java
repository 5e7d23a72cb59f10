package com.branezo.inky_secure;

import android.support.v4.app.Fragment;

/**
 * Single-method callback that receives the fragment that was selected.
 */
public interface FragmentListener {
    void onFragmentSelected(Fragment fragment);
}
