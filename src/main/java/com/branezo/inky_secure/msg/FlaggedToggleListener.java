package com.branezo.inky_secure.msg;

import android.view.View;

class FlaggedToggleListener implements View.OnClickListener
{
    final MessageFragment fragment;

    FlaggedToggleListener(MessageFragment mf)
    {
        fragment = mf;
    }

    @Override
    public void onClick(View v)
    {
        // Flip the flag before reloading so the reload sees the new state.
        fragment.flagged = !fragment.flagged;
        fragment.reloadBody(true);
    }
}
