// Stand-in for the uni-app (DCloud) host API: the hook the host calls on each plug-in's AppProxy.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
