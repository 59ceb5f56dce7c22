/*
 * Wraps either a status code or an event type, plus an optional payload, into a fastjson
 * JSONObject and hands it to uni-app JS callbacks, either once or kept alive for repeated events;
 * a null callback is ignored.
 */
package com.velrotor.kaerread.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

public class CallbackUtil {

    /**
     * Builds {code, data}, leaving out the data key when data is null; invoke is a one-shot
     * delivery.
     */
    public static void onCallback(int code, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            if (data != null) {
                obj.put("data", data);
            }
            callback.invoke(obj);
        }
    }

    public static void onCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            if (data != null) {
                obj.put("data", data);
            }
            callback.invoke(obj);
        }
    }

    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            if (data != null) {
                obj.put("data", data);
            }

            // invokeAndKeepAlive lets the same callback fire again for later events, unlike invoke
            // in the two methods above.
            callback.invokeAndKeepAlive(obj);
        }
    }

    public static void onKeepAliveCallbacks(String type, Object data, List<UniJSCallback> callbacks) {
        // A null or empty list does nothing; otherwise the same type and payload go to each
        // callback in list order.
        if (callbacks != null && callbacks.size() > 0) {
            for (UniJSCallback item : callbacks) {
                onKeepAliveCallback(type, data, item);
            }
        }
    }

}
