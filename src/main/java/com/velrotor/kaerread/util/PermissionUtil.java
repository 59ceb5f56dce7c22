/*
 * Requests fine and coarse location permissions from an Activity and reports the outcome through
 * one listener. requestPermissions asks only for the permissions not yet granted and stores the
 * listener. The result reaches that listener only when onRequestPermissionsResult is called with
 * the system's answer and the matching request code. The shared singleton holds a single listener,
 * so a second request made before the first result arrives replaces it.
 */
package com.velrotor.kaerread.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static PermissionUtil instance;

    public interface OnPermissionListener {
        void onCompleted(boolean isSuccess, String msg);
    }

    /**
     * Passed to ActivityCompat and checked again in onRequestPermissionsResult, so results of
     * unrelated requests are ignored.
     */
    private final static int PERMISSION_REQ_ID = 39;

    /**
     * Set only when a system request is actually issued, and it is not cleared after the result is
     * delivered.
     */
    private OnPermissionListener mPermissionListener;

    private PermissionUtil() {}

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public void requestPermissions(Activity activity, OnPermissionListener listener) {

        List<String> permissionList = new ArrayList<>();

        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        // With no Activity, or when both permissions are already granted, success is reported at
        // once and no system request is made.
        if ((activity == null) || (permissionList.size() <= 0)) {
            if (listener != null) {
                listener.onCompleted(true, "");
            }
            return;
        }

        // Stored before the request so the later result callback can find it.
        mPermissionListener = listener;

        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code or an empty grant array return without calling the
        // listener.
        if ((requestCode != PERMISSION_REQ_ID) || (grantResults == null) || (grantResults.length <= 0)) {
            return;
        }

        // Stops at the first denied entry; for example, fine denied and coarse granted reports
        // false with the location message, and later entries are not checked.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                }
                return;
            }
        }

        if (mPermissionListener != null) {
            mPermissionListener.onCompleted(true, "");
        }

    }

    /**
     * Maps a permission name to a user-facing message; fine and coarse location share the same
     * text.
     */
    private String getPermissionMsg(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.BLUETOOTH)) {
            return "蓝牙权限被禁止啦！";
        } else {
            // Any permission not listed here yields an empty message.
            return "";
        }
    }

}
