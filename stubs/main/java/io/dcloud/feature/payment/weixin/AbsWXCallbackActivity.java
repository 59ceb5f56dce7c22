// Stand-in for the uni-app (DCloud) WeChat plug-in: the activity WeChat's SDK calls back into.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
