/*
 * Empty subclass; all callback handling is inherited from AbsWXCallbackActivity unchanged.
 */
package com.obtezo.kk.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{

}
