/*
 * Keeps the display size in pixels as static fields, which default to 480 by 800 until
 * initScreenSize copies the context's display metrics into them.
 */
package com.renletro.display;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class ScreenSize
    {
        public  static  int  screenWidth=480;
        public  static  int screenHeight=800;
        public  static void initScreenSize(Context context)
        {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        }


    }
