// Stand-in for the uni-app (DCloud) host API: the base of every JS-callable module.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    /** The page instance that the host sets before JS calls the module. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The page a module runs in; its context is the page's Activity. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
