/*
 * Static Android logging helpers under one shared tag; setting enabled to false silences them all,
 * and null messages are always dropped.
 */
package com.renletro.log;

import android.util.Log;

public abstract class DebugLog {
  public static String tag = "FastBle";
  public static boolean enabled = true;

  public static void i(String msg) {
    if (!enabled) {
      return;
    }
    if (msg != null) {
      Log.i(tag, msg);
    }
  }

  public static void e(String msg) {
    if (!enabled) {
      return;
    }
    if (msg != null) {
      Log.e(tag, msg);
    }
  }

  public static void w(String msg) {
    if (!enabled) {
      return;
    }
    if (msg != null) {
      Log.w(tag, msg);
    }
  }
}
