/*
 * Shows the new_mail_received string as a toast through AppHelper, using the static
 * Dispatcher.context.
 */
package com.branezo.inky_secure.core;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class NewMailToastRunnable implements Runnable
{
  final Dispatcher dispatcher;

  NewMailToastRunnable(Dispatcher paramDispatcher)
  {
    dispatcher = paramDispatcher;
  }
  
  @Override
  public void run()
  {
    AppHelper.showToastRes(Dispatcher.context, R.string.new_mail_received, false);
  }
}
