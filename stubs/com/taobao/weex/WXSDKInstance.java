/*
 * Stand-in for the hybrid-app JS host (not rebuilt): one page instance, with the Context it runs in.
 * fireGlobalEventCallback logs the event as the page's side would receive it; override it to receive it.
 */
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {
  private final Context mContext;

  public WXSDKInstance(Context context) {
    mContext = context;
  }

  public Context getContext() {
    return mContext;
  }

  public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    Log.i("WXSDKInstance", "global event " + eventName + " " + params);
  }
}
