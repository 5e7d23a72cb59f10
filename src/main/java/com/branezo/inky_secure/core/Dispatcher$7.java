package com.branezo.inky_secure.core;

import com.branezo.inky_secure.helper.AppHelper;

/**
 * Shows a toast from a resource ID using Dispatcher's static context.
 */
class Dispatcher$7 implements Runnable
{
  final Dispatcher dispatcher;

  Dispatcher$7(Dispatcher paramDispatcher)
  {
    dispatcher = paramDispatcher;
  }
  
  @Override
  public void run()
  {
    AppHelper.showToastRes(Dispatcher.context, 2131362387, false);
  }
}
