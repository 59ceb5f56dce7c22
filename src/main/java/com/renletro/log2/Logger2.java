/*
 * Static Android logging helpers that tag each entry with a fragment's simple name, or else the
 * class name, and route it by level. Info and error calls go through log, which splits each
 * message into a header line (global tag, level word, timestamp) and a bracketed body line and
 * emits the two lines separately. The shared enabled flag gates log, debug and printException.
 */
package com.renletro.log2;

import com.renletro.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Logger2 {

	/**
	 * A global label printed inside every header line; the Android log tag itself comes from the
	 * fragment or the class.
	 */
	public static String tag = "basewinsdk";

	public static boolean enabled = true;

	public static void logInfo(Class clazz , String log){
		logInfo(clazz, null , log);
	}

	public static void logError(Class clazz , String log){
		logError(clazz,null, log);
	}

	/**
	 * Writes straight to Log.d under the class name and skips formatMessage, so no header line or
	 * timestamp is added.
	 */
	public static void debug(Class clazz , String log){
		if(enabled){
			android.util.Log.d(clazz.getName(), log);
		}
	}

	public static void info(Class clazz , String log){
		logInfo(clazz, log);
	}

	public static void logException(Class clazz , Exception e){
		logException(clazz,null,e);
	}

	// level: 1 info, 2 warning, 3 error
	public static void logInfo(Class clazz , android.app.Fragment fragment , String log){
		log(clazz,fragment,log,1);
	}

	public static void logError(Class clazz , android.app.Fragment fragment , String log){
		log(clazz,fragment,log,3);
	}

	public static void logException(Class clazz , android.app.Fragment fragment , Exception e){
		printException(clazz,fragment,e);
	}

	public static void enable(){
		enabled = true;
	}


	public static void log(Class clazz , android.app.Fragment fragment , String message,int type){
		if(!enabled){
			return;
		}

		// An empty message is replaced by a placeholder and forced to warning level rather than
		// being dropped.
		if(StringUtils.isEmpty(message)){
			message = "warning: log is empty.";
			type = 2;
		}

		String localTag = null;
		if(fragment != null){
			localTag = fragment.getClass().getSimpleName();
		}else{
			localTag = clazz.getName();
		}

		List<String> messageList = formatMessage(message, type,localTag);

		// Levels at or below 1 go to Log.i and levels at or above 3 go to Log.e, so 0 logs as info
		// and 5 logs as error; only 2 reaches Log.w.
		if(type<=1){
			for(String log:messageList){
				android.util.Log.i(localTag, log);
			}
		}else if(type>=3){
			for(String log:messageList){
				android.util.Log.e(localTag, log);
			}
		}else{
			for(String log:messageList){
				android.util.Log.w(localTag, log);
			}
		}

	}

	public static List<String> formatMessage(String message, int type,String tagName) {
		List<String> list = new ArrayList<String>();
		String t = null;
		switch (type) {
			case 3:
				t = "error";
				break;
			case 1:
				t = "info";
				break;
			default:
				t = "warning";
				break;
		}

		list.add(new StringBuffer().append("[ "+tag+" ] ").append("[ " +t+ " ] ").append("[ " +new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ]").toString());
		list.add("[ " +message+ " ]");
		return list;
	}

	public static void printException(Class clz , android.app.Fragment fragment , Exception ex){

		if(!enabled){
			return;
		}

		String localTag = null;
		if(fragment != null){
			localTag = fragment.getClass().getSimpleName();
		}else{
			localTag = clz.getName();
		}

		if(ex == null){
			List<String> messageList = formatMessage("warning: exception is empty." , 2,localTag);
			for(String msg : messageList){
				android.util.Log.w(localTag,msg);
			}
			return;
		}

		// The message line is logged under the class name even when a fragment is given, while the
		// stack trace uses the fragment-aware tag with one element per line.
		logError(clz,ex.getMessage());
		StringBuffer sb = new StringBuffer();
	    StackTraceElement[] stackArray = ex.getStackTrace();
	    for (int i = 0; i < stackArray.length; i++) {
	    	StackTraceElement element = stackArray[i];
	    	sb.append(element.toString() + "\n");
	    }
	    android.util.Log.e(localTag,sb.toString());		
	}
}
