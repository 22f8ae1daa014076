/*
 * Reports SDK errors in two ways. logError counts equal errors in a concurrent map, and sendErrors
 * later drains it, reporting each distinct error once, with its count, as a normal malfunction.
 * sendFatalErrors builds a fatal malfunction message and sends it at once through
 * SendDataUtils.directlySend, remembering the error in a set so a repeat of an already sent error
 * is skipped. The logging and sending methods catch Throwable and log it, so reporting never
 * throws to callers.
 */
package com.ctrip.ubt.mobilev2.common;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.MalfunctionType;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobilev2.upload.SendDataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorHandler {
    private static final String LOG_TAG = "UBTMobileAgent-ErrorHandler";
    private static final int MAX_MAP_SIZE = 20;
    //记录常规错误，记录较少，最后发送到服务端
    private Map<Error, Integer> errorMap = new ConcurrentHashMap<>();
    //记录致命错误，少数几种，直接立即发送
    private Set<Error> fatalError = ConcurrentHashMap.newKeySet();

    public static ErrorHandler getInstance(){
        return ErrorHandler.ErrorHandlerHolder.INSTANCE;
    }
    private static class ErrorHandlerHolder{
        private static final ErrorHandler INSTANCE = new ErrorHandler();
    }

    public void logError(Error error) {
        try{
            if(null != error){
                // Equal errors share one entry, and its count grows by one per call, atomically.
                errorMap.merge(error, 1, Integer::sum);
            }
        }catch (Throwable e){
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    //发送累计的常规错误并清空
    public void sendErrors(){
        try{
            if(!errorMap.isEmpty()) {
                Set entries = errorMap.entrySet();
                if(null != entries){
                    Iterator iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Error, Integer> entry = (Map.Entry)iterator.next();
                        Error error = entry.getKey();
                        // Taken out as it is read, so an error logged meanwhile waits for the next
                        // pass.
                        Integer count = errorMap.remove(error);
                        // count is null when another sendErrors pass has already removed the same
                        // key, so that error is not reported twice.
                        if(null != error && null != count){
                            UBTMobileAgent.getInstance().sendMalfunction(MalfunctionType.Error.ordinal(),"sdk_error_normal",error.getMessage(),error.getStackString(),error.getDomain(), count, error.toUserData());
                        }
                    }
                }
            }
        }catch (Throwable e){
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    //直接组成消息并直接发送，用于严重错误
    public void sendFatalErrors(Error error){
        try{
            if( null != error ) {
                //每种错误只记录一次，直接发送到服务端
                if (!fatalError.contains(error)) {
                    Message msg = UBTMobileAgent.getInstance().directlySendMalfunction(MalfunctionType.Error.ordinal(), "sdk_error_fatal", error.getMessage(), error.getStackString(), error.getDomain(), 1, error.toUserData());
                    // A null message leaves the error unrecorded, so a later call for the same
                    // error tries again.
                    if (null == msg) {
                        return;
                    }
                    List<Message> list = new ArrayList<Message>();
                    list.add(msg);
                    SendDataUtils sendDataUtils = new SendDataUtils();
                    sendDataUtils.directlySend(list);
                    fatalError.add(error);
                }
                // Clearing once the set passes MAX_MAP_SIZE (at 21 entries) bounds its size, after
                // which earlier fatal errors can be sent again.
                if(fatalError.size() > MAX_MAP_SIZE ){
                    fatalError.clear();
                }
            }
        }catch (Throwable e){
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }
}
