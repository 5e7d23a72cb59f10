/*
 * Asks the interface service to unsend the page's pending draft. It then schedules the slider if
 * collapsed and clears the pending id. The id is put into the intent before it is cleared, so the
 * request still carries it.
 */
package com.branezo.inky_secure;

import android.content.Intent;
import android.view.View;

class NoticeUnsendClickListener implements View.OnClickListener {
    final InboxPage page;

    NoticeUnsendClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent = new Intent(this.page, InkyInterfaceService.class);
        serviceIntent.putExtra("CoreRequestType", ServiceRequest.UNSEND_DRAFT);
        serviceIntent.putExtra("DraftUUID", this.page.pendingUuid);
        this.page.startService(serviceIntent);
        this.page.slider.scheduleIfCollapsed();
        this.page.pendingUuid = null;
    }
}
