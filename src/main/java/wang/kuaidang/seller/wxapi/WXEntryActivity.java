/*
 * Declares an activity that takes all its behaviour from AbsWXCallbackActivity and adds nothing.
 */
package wang.kuaidang.seller.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
