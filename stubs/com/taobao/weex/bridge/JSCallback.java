/*
 * Stand-in for the hybrid-app JS host (not rebuilt): hands a module's answer back to the JS page.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
  void invoke(Object data);
}
