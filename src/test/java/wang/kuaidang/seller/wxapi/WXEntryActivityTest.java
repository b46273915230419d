/*
 * Checks under Robolectric that an explicit intent to WXEntryActivity resolves to an exported
 * activity. It also checks that the activity, once built through its lifecycle, is already
 * finishing.
 */
package wang.kuaidang.seller.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat's callback opens WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
  @Test
  public void weChatCallbackOpensEntryActivity() {
    Intent callback = new Intent().setClassName("wang.kuaidang.seller", "wang.kuaidang.seller.wxapi.WXEntryActivity");
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(callback, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
    // The callback intent comes from another app, which can start only an exported activity.
    assertTrue(info.exported);

    WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
    assertTrue(activity.isFinishing());
  }
}
