/*
 * Stand-in for the share SDK's WeChat callback base (a sign-in/share service, not rebuilt):
 * a plain Activity that takes WeChat's callback intent and finishes.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("AbsWXCallbackActivity", "callback " + getIntent());
    finish();
  }
}
