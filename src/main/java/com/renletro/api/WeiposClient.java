package com.renletro.api;

import android.content.Context;

/**
 * The Weipos client as WeiposServiceClient offers it; Callback results arrive on the main thread.
 */
public interface WeiposClient {

    void init(Context context, Callback callback);

    String getVersion();

    LocalService getPrinter();

    Scanner getCardReader();

    interface Callback {
        void onInitOk();

        void onError(String message);

        void onDestroy();
    }
}
