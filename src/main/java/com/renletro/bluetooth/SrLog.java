/*
 * Static logging helpers that write under one fixed tag through the imported Log class, falling
 * back to android.util.Log when that class cannot be loaded (NoClassDefFoundError). The debug
 * variants log only while enabled is true, while info, error and exception always log. Tagged
 * variants put the given tag and a level marker into the message text instead of using it as the
 * log tag.
 */
package com.renletro.bluetooth;

import com.tencent.mars.xlog.Log;

public abstract class SrLog
{
	// 调试日志开关
	public static boolean enabled=false;


	
	public static void debug(String msg)
	{
		if(enabled)
		{
			try{Log.i("SRLog",  "dm:"+msg);}catch(NoClassDefFoundError e){
				android.util.Log.i("SRLog",  "dm:"+msg);}
		}
	}

	
	public static void error(String msg)
	{
		try{Log.e("SRLog",  msg);}catch(NoClassDefFoundError e){
			android.util.Log.e("SRLog",  msg);}
		
	}
	
	public static void info(String msg)
	{
		try{Log.i("SRLog",  msg);}catch(NoClassDefFoundError e){
			android.util.Log.i("SRLog",  msg);}
	}
	





    public static void debug(String tag,String msg) {
		if(enabled)
		{
			try{Log.i("SRLog",  "l:"+tag+" dm:"+msg);}catch(NoClassDefFoundError e){
				android.util.Log.i("SRLog",  "l:"+tag+" dm:"+msg);}
		}

	}
    /**
     * Despite its name, this debug variant logs at error level with the throwable.
     */
    public static void debug(String tag,String msg,Throwable t) {
		if(enabled)
		{
			try{Log.e("SRLog",  "l:"+tag+" dm:"+msg, t);}catch(NoClassDefFoundError e){
				android.util.Log.e("SRLog",  "l:"+tag+" dm:"+msg, t);}
		}
	}
    public static void error(String tag,String msg) {
		try{Log.e("SRLog",  "l:"+tag+" em:"+msg);}catch(NoClassDefFoundError e){
			android.util.Log.e("SRLog",  "l:"+tag+" em:"+msg);}
	}
    public static void info(String tag,String msg) {
		try{Log.i("SRLog",  "l:"+tag+" m:"+msg);}catch(NoClassDefFoundError e){
			android.util.Log.i("SRLog",  "l:"+tag+" m:"+msg);}
	}

    // 异常日志
    public static void exception(String tag, String msg, Throwable t) {
		try{Log.e("SRLog",  "l:"+tag+" em:"+msg, t);}catch(NoClassDefFoundError e){
			android.util.Log.e("SRLog",  "l:"+tag+" em:"+msg, t);}
 
    }
    public static void exception( String msg, Throwable t) {
		try{Log.e("SRLog",  msg ,t);}catch(NoClassDefFoundError e){
			android.util.Log.e("SRLog",  msg, t);}

    }
	/**
	 * 设置调试日志开关
	 */
	public static void setEnabled(boolean param) {
		// The flag is a plain static field, so it applies to every caller in the process.
		enabled=param;
	}
	 
}
