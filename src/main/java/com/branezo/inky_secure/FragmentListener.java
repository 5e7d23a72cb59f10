package com.branezo.inky_secure;

import android.support.v4.app.Fragment;

import com.branezo.inky_secure.msg.MessageFragment;

/**
 * Callback that receives the fragment that was selected, or the message fragment whose update ended.
 */
public interface FragmentListener {
    void onFragmentSelected(Fragment fragment);
    void finish(MessageFragment fragment);
}
