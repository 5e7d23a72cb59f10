/*
 * Hosts an HTML composer page in a WebView and drives it by loading javascript: URLs, with this
 * object exposed to the page as hostWebView. loadEditor loads the page; until its onPageFinished
 * sets pageReady, setInnerHtml and setSignature2 only store their arguments, which are then
 * replayed on the main thread. Reading content is a round trip: requestHtml runs
 * getInnerHtmlAndText in the page, which answers through sendHtmlAndTextToHost. One request is in
 * flight at a time and at most one waits behind it, guarded by this object's lock.
 */
package com.branezo.inky_secure.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewEditor extends WebView {

    public String editorUrl = "file:///android_res/raw/composer.html";
    CompletionCallback pageLoadedListener;
    String pendingInnerHtml;
    String pendingSignatureName;
    String pendingSignatureBody;
    boolean pageReady;
    /**
     * Only one request waits; a later requestHtml during loading replaces it, so only the newest
     * waiting callback is answered.
     */
    private ResultCallback queuedCallback;
    private boolean loading;
    /**
     * Overwritten by every requestHtml call, queued ones included, and passed to whichever
     * callback gets the next result.
     */
    private boolean wantHtml;
    private boolean wantText;
    private ResultCallback pendingCallback;

    public WebViewEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEditor(Context context) {
        super(context);
    }

    private void installClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageLoadedListener != null) {
                    pageLoadedListener.onComplete();
                }
                super.onPageFinished(view, url);
                pageReady = true;
                // The runnables check the pending value again because a call made after pageReady
                // became true may have applied and cleared it first.
                if (pendingInnerHtml != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingInnerHtml != null) {
                                setInnerHtml(pendingInnerHtml);
                            }
                        }
                    });
                }
                if (pendingSignatureBody != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingSignatureBody != null) {
                                setSignature2(pendingSignatureName, pendingSignatureBody);
                            }
                        }
                    });
                }
                // A request made before the page was ready set loading without running the script,
                // so the script runs now.
                synchronized (WebViewEditor.this) {
                    if (loading) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadUrl("javascript:getInnerHtmlAndText()");
                            }
                        });
                    }
                }

            }
        });
    }

    public void loadEditor() {
        pageReady = false;
        // isInEditMode is true in the layout editor preview, where JavaScript stays off.
        if (!isInEditMode()) {
            getSettings().setJavaScriptEnabled(true);
        }
        installClient();
        // Exposes this object's @JavascriptInterface methods to the page as window.hostWebView.
        addJavascriptInterface(this, "hostWebView");
        loadUrl(editorUrl);
    }

    @JavascriptInterface
    public void onContentHeight(int height) {
    }

    /**
     * Example: request A sets loading and runs the script if the page is ready; B, arriving before
     * A's answer, is queued; C then replaces B.
     */
    public synchronized void requestHtml(ResultCallback resultCallback, boolean wantHtml, boolean wantText) {
        this.wantHtml = wantHtml;
        this.wantText = wantText;
        if (!loading) {
            loading = true;
            pendingCallback = resultCallback;
            if (pageReady) {
                loadUrl("javascript:getInnerHtmlAndText()");
            }
        } else {
            queuedCallback = resultCallback;
        }
    }

    public void setSignature2(String name, String body) {
        if (!pageReady) {
            pendingSignatureBody = body;
            pendingSignatureName = name;
            return;
        }
        pendingSignatureBody = null;
        pendingSignatureName = null;
        // Escaped quote sequences become HTML entities and line breaks are dropped before escaping
        // for the single-quoted literal; a body of a\'b becomes a&#39;b.
        String formattedBody = body.replace("\\'", "&#39;")
                .replace("\\\"", "&#34;")
                .replace("\n", "")
                .replace("\r", "");
        loadUrl("javascript:setSignature('" + toJsStringContent(name) + "','" + toJsStringContent(formattedBody) + "')");
    }

    private static String toJsStringContent(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Called by the page through the JavaScript bridge, off the main thread, which is why the next
     * script run is posted to the main looper. It answers the in-flight callback, then promotes
     * the queued one and asks the page again.
     */
    @JavascriptInterface
    public synchronized void sendHtmlAndTextToHost(String html, String text) {
        if (pendingCallback != null) {
            pendingCallback.onResult(html, text, wantHtml, wantText);
            pendingCallback = null;
            loading = false;
        }
        if (queuedCallback != null) {
            loading = true;
            pendingCallback = queuedCallback;
            queuedCallback = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:getInnerHtmlAndText()");
                }
            });
        }
    }

    /**
     * Follows the same path as setSignature2: the message is stored until the page is ready,
     * otherwise cleaned, escaped and passed to the page's setInnerHtml.
     */
    public void setInnerHtml(String message) {
        if (!pageReady) {
            pendingInnerHtml = message;
            return;
        }
        pendingInnerHtml = null;
        String formattedMessage = message.replace("\\'", "&#39;")
                .replace("\\\"", "&#34;")
                .replace("\n", "")
                .replace("\r", "");
        loadUrl("javascript:setInnerHtml('" + toJsStringContent(formattedMessage) + "')");
    }

    /**
     * The listener runs each time a page finishes loading, before pageReady is set.
     */
    public void setPageLoadedListener(CompletionCallback toDoWhenLoadCompletes) {
        pageLoadedListener = toDoWhenLoadCompletes;
    }
}
