/*
 * Opens the relevance selection screen with the fragment's current relevance value and message
 * GUID, and waits for its answer under the fragment's REQUEST_INCREASE code.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.view.View;

class RelevanceSelectionListener implements View.OnClickListener
{
    final MessageFragment fragment;

    RelevanceSelectionListener(MessageFragment mf)
    {
        fragment = mf;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(fragment.inboxPage, RelevanceSelection.class);
        intent.putExtra("Relevance", fragment.readAlpha);
        intent.putExtra("GUID", fragment.messageGuid);
        fragment.startActivityForResult(intent, MessageFragment.REQUEST_INCREASE);
    }
}
