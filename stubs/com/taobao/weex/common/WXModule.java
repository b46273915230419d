/*
 * Stand-in for the hybrid-app JS host (not rebuilt): the base of a module; the host sets its instance.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
  public WXSDKInstance mWXSDKInstance;
}
