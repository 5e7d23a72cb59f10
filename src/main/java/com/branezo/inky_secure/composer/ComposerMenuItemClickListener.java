/*
 * Handles the composer toolbar's menu items by acting on the Composer it was built with: it
 * deletes the current draft through InkyInterfaceService and closes the screen, starts a send, or
 * sets the draft-save flags and then calls refreshEditorSecurity. Any other item id returns false,
 * so Android treats that click as unhandled.
 */
package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.R;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.helper.AppHelper;

import java.util.ArrayList;

class ComposerMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final /* synthetic */ Composer composer;

    ComposerMenuItemClickListener(Composer composer) {
        this.composer = composer;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.delete_draft:
                Intent dd = new Intent(this.composer, InkyInterfaceService.class);
                dd.putExtra("CoreRequestType", ServiceRequest.DELETE_DRAFT);
                // The delete request takes a list of draft UUIDs, so the single current draftUuid
                // is wrapped in a one-element list.
                ArrayList<String> uuids = new ArrayList();
                uuids.add(this.composer.draftUuid);
                dd.putExtra("DraftUUIDs", uuids);
                this.composer.startService(dd);
                this.composer.finish();
                AppHelper.showToastRes(this.composer, R.string.composer_draft_deleted, false);
                break;
            case R.id.compose_message:
                this.composer.startSend();
                break;
            case R.id.menu_save_draft:
                // Both save flags are set first so they are already in place when
                // refreshEditorSecurity(true, true) runs.
                this.composer.saveAsDraft = true;
                this.composer.savingDraft = true;
                this.composer.refreshEditorSecurity(true, true);
                break;
            default:
                success = false;
                break;
        }
        return success;
    }
}
