/*
 * Runnable that loads html into the editor and then asks the editor for its content. The answer
 * goes to the callback, and the wantText and wantHtml flags choose which forms are requested.
 */
package com.branezo.inky_secure.composer;

import com.branezo.inky_secure.helper.ResultCallback;
import com.branezo.inky_secure.helper.WebViewEditor;

class DelayedBodyLoader implements Runnable {
    final Composer composer;

    private ResultCallback callback;
    private WebViewEditor editor;
    private String html;
    private boolean wantText, wantHtml;

    DelayedBodyLoader(Composer composer, WebViewEditor editor, String issueTrackerHtml, ResultCallback callback, boolean wantText, boolean wantHtml) {
        this.composer = composer;
        this.editor = editor;
        this.html = issueTrackerHtml;
        this.callback = callback;
        this.wantText = wantText;
        this.wantHtml = wantHtml;
    }

    @Override
    public void run() {
        // Content is set before the request so the request runs against the new body.
        editor.setInnerHtml(html);
        editor.requestHtml(callback, wantText, wantHtml);
    }
}
