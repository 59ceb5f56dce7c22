/*
 * Uses Robolectric's package manager to check that both wxapi callback activities are declared as
 * exported, then builds WXEntryActivity and runs it through setup.
 */
package com.obtezo.kk;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.obtezo.kk.wxapi.WXEntryActivity;
import com.obtezo.kk.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** WeChat starts both callback activities by name from outside the app. */
    @Test
    public void wechatCallbackActivitiesAreExportedAndStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        for (Class<?> c : new Class<?>[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            // getActivityInfo throws if the activity is not declared, so a missing declaration
            // fails here before the exported check.
            ActivityInfo info = pm.getActivityInfo(new ComponentName(context, c.getName()), 0);
            assertTrue(c.getName(), info.exported);
        }
        // setup() drives the activity from creation to resumed, so a crash during startup fails
        // the test.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get() instanceof WXEntryActivity);
    }
}
