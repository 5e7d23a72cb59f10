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
        // Flip the flag, then recolour the icon and save the new state in the message pool.
        fragment.flagged = !fragment.flagged;
        fragment.updateFlagIcon(true);
    }
}
