/*
 * WebView for message content that keeps a filler view below itself sized to the gap left in
 * parentLayout, and resets its vertical scroll to the top once each page loads. Every load call is
 * followed by configureWebView, which turns on JavaScript, installs a client that hands mailto,
 * tel and http links to the app or the system, and exposes this object to the page as InkyApp.
 * When a page finishes, the client calls InkyApp.resize from JavaScript, which posts the scroll
 * reset and filler update to the main thread. Touch handling re-measures the filler and keeps
 * pinch and wide horizontal drags from being taken by parent views.
 */
package com.branezo.inky_secure.composer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.msg.ConversationScrollView;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.Map;

public class DescrollWebView extends WebView
{

  public FrameLayout parentLayout;
  public Activity activity;

  private View fillerView;
  private float lastTouchX;

  public ConversationScrollView conversationView;

  /**
   * Re-measures the filler on every touch and returns false so the event still reaches the web
   * view's own handling.
   */
  OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      adjustFillerHeight();
      return false;
    }
  };

  public DescrollWebView (Context context)
  {
    super (context);
    setOnTouchListener(touchListener);
  }

  public DescrollWebView (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    setOnTouchListener(touchListener);
  }

  public DescrollWebView (Context context, AttributeSet attrs, int defStyle)
  {
    super (context, attrs, defStyle);
    setOnTouchListener(touchListener);
  }

  private void configureWebView()
  {
    // set the default zoom level to the view's own scale
    setInitialScale((int)(getScale() * 100));
    getSettings().setJavaScriptEnabled(true);
    setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished (WebView view, String url)
      {
        // call back to the java app to resize the view
        String jsCommand = "resize(" + "document.body.getBoundingClientRect().height" + ")";
        // This loadUrl goes through the override below and so runs configureWebView again after
        // each page finishes.
        loadUrl("javascript:InkyApp." + jsCommand);
        super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        if (url.startsWith("mailto:"))
        {
          // A bare "mailto:" splits into one chunk and falls through to default handling;
          // "mailto:x" gives two and starts a new draft.
          String[] chunks = url.split(":");
          if (chunks.length > 1)
          {
            Intent i = new Intent(getContext(), InkyInterfaceService.class);
            i.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);
            OutgoingMessage m = new OutgoingMessage();
            m.type = MessageType.NEW;
            m.addRecipient(RecipientType.TO, MailTo.parse(url).getTo());
            // The message is queued in MessagePool before the service is asked to create the
            // draft.
            MessagePool.enqueueDelivery(m);
            getContext().startService(i);
            return true;
          }
        } else if (url.startsWith("tel:"))
        {
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
          getContext().startActivity(intent);
          return true;
        } else if (url.startsWith("http"))
        {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          getContext().startActivity(intent);
          return true;
        }
        // other links are left to the default handling
        return super.shouldOverrideUrlLoading(view, url);
      }
    });

    // Only methods marked @JavascriptInterface, here resize, can be called from page script
    // through this name.
    addJavascriptInterface(this, "InkyApp");
  }

  public void adjustFillerHeight()
  {
    if (fillerView != null)
    {
      // keep at least a small filler below the web view
      int fillerHeight = parentLayout.getHeight() - getBottom() + 5;
      if (fillerHeight < 5)
      {
        fillerHeight = 5;
      }
      // The filler must sit in a RelativeLayout, and parentLayout must be set once a filler
      // exists.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fillerView.getLayoutParams();
      params.height = fillerHeight;
      fillerView.setLayoutParams(params);
    }
  }

  /**
   * Called from Javascript once the page has loaded; resets the scroll position and the filler height.
   *
   * @param height   content height reported by the page (not used).
   */
  @JavascriptInterface
  public void resize (final float height)
  {
    // must do this in the UI thread
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // JavaScript interface calls arrive on a WebView background thread, so the scroll and layout
    // work is posted to the main looper.
    Runnable uiUpdate = new Runnable()
    {
      @Override
      public void run ()
      {
        scrollTo(getScrollX(), 0);
        adjustFillerHeight();
      }
    };

    mainHandler.post(uiUpdate);
  }

  @Override
  public boolean dispatchTouchEvent (MotionEvent event)
  {
    final int action = event.getActionMasked();
    switch (action)
    {
      // watch for other pointers touching
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // update the scale to the new webviewcontrol size
        int webviewScale = (int)(getScale() * 100);
        setInitialScale(webviewScale);
        adjustFillerHeight();
      break;
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void loadData (String arg0, String arg1, String arg2)
  {
    super.loadData(arg0, arg1, arg2);
    configureWebView();
  }

  @Override
  public void loadDataWithBaseURL (String arg0, String arg1, String arg2, String arg3, String arg4)
  {
    super.loadDataWithBaseURL(arg0, arg1, arg2, arg3, arg4);
    configureWebView();
  }

  @Override
  public void loadUrl (String arg0)
  {
    super.loadUrl(arg0);
    configureWebView();
  }

  @Override
  public void loadUrl (String arg0, Map<String, String> arg1)
  {
    super.loadUrl(arg0, arg1);
    configureWebView();
  }

  @Override
  public boolean onTouchEvent (MotionEvent ev)
  {
    final int action = ev.getAction();

    // With two or more pointers the parent is told not to intercept, so pinch gestures stay in the
    // web view.
    if (ev.getPointerCount() > 1)
    {
      this.requestDisallowInterceptTouchEvent(true);
    }

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        lastTouchX = ev.getX();
        adjustFillerHeight();
        break;
      case MotionEvent.ACTION_MOVE:

        final float currentX = ev.getX();
        // Measured from the x of the last down event, so only a sideways drag of more than 100
        // pixels blocks the parent.
        float xDistance = Math.abs(lastTouchX - currentX);

        // keep horizontal swipes inside the web view
        if (xDistance > 100)
        {
          this.requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        adjustFillerHeight();
    }
    return super.onTouchEvent(ev);
  }

  /**
   * Set the view that will serve as the filler container
   *
   * @param view   dummy filler view
   */
  public void setFillerView (View view)
  {
    // Until this is set, adjustFillerHeight does nothing.
    this.fillerView = view;
  }
}
