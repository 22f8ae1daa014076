/*
 * Gates Android logcat output and shows development-time warnings about tracking keys. The log
 * methods print, with a pid_threadId prefix, only when setDebugLog(true) was called, or when an
 * initiator exists, the environment is not production and debug logging is requested. The warning
 * path compares a key's registered type with how the key is used and finds the calling business
 * frame on the stack. It then posts a dialog, or a toast when no activity is in front, through the
 * thread pool. validateKey applies the dispatcher's length limit and its prefix, suffix and exact
 * black lists when validation is turned on.
 */
package com.ctrip.ubt.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.debug.CheckKeyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCatUtil {
	/**
	 * 移动日志开关
	 */
	private static boolean forceLog = false;
	/**
	 * Key of the last dialog posted; a second warning in a row for the same key is suppressed.
	 */
	private static String lastLimitedKey = "";
	/**
	 * Selectors passed to inBlackList; each picks both the list and how a key is matched against
	 * it.
	 */
	private static int prefixMode = 0;
	private static int suffixMode = 1;
	private static int exactMode = 2;
	
	private LogCatUtil() {

	}

	public static void setDebugLog(boolean debug) {
		forceLog = debug;
	}
	
	/**
	 * forceLog overrides everything. Otherwise both the environment and the debug flag must allow
	 * logging, and a missing initiator disables it.
	 */
	private static boolean hasLog(){
		if(forceLog)
			return true;
		
		return (isNoneProduction() && needDebugLog());
	}

	public static void i(String tag, String msg) {
		if (hasLog()) {
			// A prefix such as "1234_1:" (pid, then thread id) lets lines from several threads be
			// told apart.
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.i(tag, pidInfo + msg);
		}
	}

	public static void d(String tag, String msg) {
		if (hasLog()) {
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.d(tag, pidInfo + msg);
		}
	}
	public static void w(String tag, String msg) {
		if (hasLog()) {
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.w(tag, pidInfo + msg);
		}
	}


	public static void e(String tag, String msg) {
		if (hasLog()) {
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.e(tag, pidInfo + msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (hasLog()) {
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.e(tag, pidInfo + msg, tr);
		}
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if (hasLog()) {
			String pidInfo = Process.myPid() + "_" + Thread.currentThread().getId() + ":";
			Log.w(tag, pidInfo + msg, tr);
		}
	}
		
	/**
	 * Both isNoneProduction and isProduction return false when there is no initiator, so they are
	 * not exact opposites.
	 */
	static boolean isNoneProduction(){
		if(UBTInitiator.getInstance() == null)
			return false;
		
		return UBTInitiator.getInstance().getEnvironment() != Environment.PRD; 
	}
	
	static boolean isProduction(){
		if(UBTInitiator.getInstance() == null)
			return false;
		
		return UBTInitiator.getInstance().getEnvironment() == Environment.PRD; 
	}
	
	static boolean needDebugLog(){
		if(UBTInitiator.getInstance() == null)
			return false;
		
		return UBTInitiator.getInstance().getNeedDebugLog();
	}
	
	/**
	 * Warnings need an initiator, a dispatcher context, a non-production environment and the
	 * warning flag set.
	 */
	public static boolean needLogWarning(){
		if(UBTInitiator.getInstance() == null || DispatcherContext.getInstance().getContext() == null)
			return false;
		
		return isNoneProduction() && UBTInitiator.getInstance().isNeedDebugLogWarning();
	}
	
	/**
	 * 开发模式限流提示：弹出提示框
	 */
	public static void logWarningForLimitedFrequency(final String mergeKey, String viewKey, String tag){
		if(needLogWarning() && !TextUtils.isEmpty(mergeKey)
				&& !lastLimitedKey.equals(mergeKey)
				&& !TextUtils.isEmpty(mergeKey)){
			// Reached only with a non-empty mergeKey that differs from the last key a dialog was
			// posted for.
			final String title = String.format("埋点[%s]注册类型为[%s]", mergeKey,viewKey);
			if(!TextUtils.isEmpty(tag)){
				String currentStack = getCurrentStackElement();
				// The calling business frame is appended so the message points to the code that
				// fired the event.
				tag = tag+";请反馈给对应的开发人员处理.来自于\n"+currentStack;
				final String finalWarn = tag;
				if(DispatcherContext.getInstance().getContext() != null){
					 // lastLimitedKey is updated only when a dialog is actually posted, so without
					 // a context the same key keeps warning. Log.w below is called directly, so it
					 // prints even when hasLog would suppress output.
					 UBTThreadPool.post(new Runnable() {
						 
						@Override
						public void run() {
							showAlertDialog(title,finalWarn);
						}
					});
					
					lastLimitedKey = mergeKey;
				}
				Log.w("UBT埋点触发超过限流",tag);
			}
		}
	}
	
	/**
	 * Development mode: warns when the key is registered under a type other than context, the
	 * type it is sent as ("ACTION", "METRIC", ...). Keys missing from the key lists pass silently.
	 */
	public static void logWarningForKey(String uri,String context){
		if(!needLogWarning())
			return;
		// A topic of "" or the literal string "null" counts as unregistered.
		String keyTopic = CheckKeyManager.getInstance().getKeyTopic(uri);
		if(!TextUtils.isEmpty(keyTopic) && !"null".equals(keyTopic) && !keyTopic.equals(context)){
			logWarningForLimitedFrequency(uri, keyTopic, "调用类型为[" + context + "]");
		}
	}
	
	/**
	 * Walks the stack from the innermost frame and returns the first frame whose text contains any
	 * prefix from getBuTagList. Failing that, it returns the last, outermost frame containing the
	 * fallback substring checked below, or "" if no frame matches.
	 */
	private static String getCurrentStackElement(){
		String currentStackElt = "";
		try{
		    StackTraceElement[] eles = Thread.currentThread().getStackTrace();
		    if(eles == null || eles.length <= 0)
		    	return currentStackElt;
			
		    for(int index = 0;index < eles.length;index++){ 
		    	String ele = eles[index].toString();
		    	List<String> buTagList = getBuTagList();
		    	int tagLen = buTagList.size();
		    	for(int i = 0; i < tagLen;i++){
		    		if(ele.indexOf(buTagList.get(i)) > -1){
		    			return ele;
		    		}
		    		else if(ele.indexOf("ctrip") > -1){
		    			currentStackElt = ele;
		    		}
		      }	
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return currentStackElt;
	}
	
	
	/**
	 * Same search as getCurrentStackElement, but returns the matching frame's class name instead
	 * of its full text.
	 */
	public static String getCurrentStackClassName(){
		String currentStack = "";
		try
		{		
			StackTraceElement[] eles = Thread.currentThread().getStackTrace();
			if(eles == null || eles.length <= 0)
				return currentStack;
			
		    for(int index = 0;index < eles.length;index++){
		    	    String ele = eles[index].toString();
		    	    String  className = eles[index].getClassName();
		        	List<String> buTagList = getBuTagList();
		        	int tagLen = buTagList.size();
		        	for(int i = 0; i < tagLen;i++){
			    		if(ele.indexOf(buTagList.get(i)) > -1){
			    			return className;
			    		}
			    		else if(ele.indexOf("ctrip") > -1){
			    			currentStack = className;
			    		}
		        	}
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return currentStack;
	}
	
	private static boolean keyIsMatch(String uri){
		Pattern p = Pattern.compile("[A-Za-z0-9._\\-]*");  
        Matcher m = p.matcher(uri);  
        return m.matches();  
	}
	
	/**
	 * Returns true without any checks when dispatcher validation is off. Otherwise it rejects
	 * empty keys, keys longer than getUBTKeyMaxLength, and keys that hit any black list; with a
	 * prefix list ["test"], "test.page" fails. Rejections are logged through e(), so they appear
	 * only when logging is enabled.
	 */
	public static boolean validateKey(String key){
		boolean validationResult = true;
		 if (DispatcherContext.getInstance().validationKey() && (TextUtils.isEmpty(key) 
				 || key.length() > DispatcherContext.getInstance().getUBTKeyMaxLength() 
				 || inBlackList(key,LogCatUtil.prefixMode) 
				 || inBlackList(key,LogCatUtil.suffixMode)
				 || inBlackList(key,LogCatUtil.exactMode))) {
			validationResult = false;
		}  
		 
		if(!validationResult)
			e("UBTMobileAgent","key无效:" + key + ";长度必须<=100,必须是符合规则(A-Za-z0-9._-$)");
		 return validationResult;
	}
	
	private static boolean inBlackList(String key,int type){
		try	{
			List<String> blackList = null;
			if(type == prefixMode)
				blackList = DispatcherContext.getInstance().getPrefixBlackList();
			else if(suffixMode == type)
				blackList = DispatcherContext.getInstance().getSuffixBlackList();
			else if(exactMode == type)
				blackList = DispatcherContext.getInstance().getExactMappingBlackList();
			
			if(blackList == null || blackList.size() <= 0)
				return false;
			
			 for (String value : blackList){
				 // Empty entries are skipped because "" would match every key by prefix or suffix.
				 if(TextUtils.isEmpty(value))
					 continue;
				 
				 if(  (type == prefixMode && key.startsWith(value)) ||
						 (suffixMode == type && key.endsWith(value))  ||
						 ( exactMode == type && key.equals(value))
						)
					 return true;
			 }
			
		}
		 catch(Exception e)	{
			 e.printStackTrace();
		 }
		
		return false;

	}
	
	/**
	 * An AlertDialog needs an activity window, so without a current activity this falls back to a
	 * long toast on the dispatcher context. The dialog's button copies the message to the
	 * clipboard.
	 */
	private static void showAlertDialog(final String title,final String message){
		try
		{
			Activity activity = AppStatus.getInstance().getCurrentActivity();
			final Context ctx = DispatcherContext.getInstance().getContext();
			if(activity != null){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				 if(!TextUtils.isEmpty(title)){
					builder.setTitle(title);
				}
				builder.setMessage(message);
				builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager) ctx
								.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null) {
							clipboard.setText(message);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
				DebugUtil.showToast(ctx, message, Toast.LENGTH_LONG);
		}
		
		 catch(Exception e)	{
			 e.printStackTrace();
		 }
	}
	
	/**
	 * A new list is built on every call, once per stack frame scanned; a frame matches when its
	 * text contains any entry.
	 */
	private static List<String> getBuTagList(){
		List<String> buTagList = new ArrayList<String>();
		buTagList.add("ctrip.android.voice");
		buTagList.add("ctrip.android.translator");
		buTagList.add("ctrip.android.train.crh");
		buTagList.add("ctrip.android.train");
		buTagList.add("ctrip.android.tour.search");
		buTagList.add("ctrip.android.tour.im");
		buTagList.add("ctrip.android.search");
		buTagList.add("ctrip.android.schedule");
		buTagList.add("ctrip.android.qrcode");
		buTagList.add("ctrip.android.publicproduct");
		buTagList.add("ctrip.android.publicflow");
		buTagList.add("ctrip.android.personinfo");
		buTagList.add("ctrip.android.pay");
		buTagList.add("ctrip.android.finance");
		buTagList.add("ctrip.android.view.myctrip");
		buTagList.add("ctrip.android.market");
		buTagList.add("ctrip.android.login");
		buTagList.add("ctrip.android.livestream");
		buTagList.add("ctrip.android.hotel");
		buTagList.add("ctrip.android.view.gif");
		buTagList.add("ctrip.android.flight");
		buTagList.add("ctrip.android.destination");
		buTagList.add("ctrip.android.customerservice");
		buTagList.add("ctrip.android.chat");
		buTagList.add("ctrip.android.car");
		buTagList.add("ctrip.android.call");
		buTagList.add("ctrip.android.ar");
		buTagList.add("ctrip.android.ad");
		return buTagList;
	}
	
}
