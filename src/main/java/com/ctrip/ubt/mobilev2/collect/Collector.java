package com.ctrip.ubt.mobilev2.collect;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.TimeUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobilev2.common.ErrorHandler;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Description: collect UBT messages into a in-heap cache which limit of size messages.
 *
 * enqueue puts messages into the blocking localQueue and starts a SaveTask on first use.
 * The SaveTask loops: it takes the first message in localQueue blocking, drains the rest of
 * localQueue into one List and saves it to the local sqlite DB.
 * When localQueue is full, the message is saved to the DB directly.
 */
public class Collector {
    
    private static final String LOG_TAG = "UBTMobileAgent-Collector";
    private static final int MAX_CAPACITY = 300;
    /**
     * Read once at class load from LOCALQUEUE_MAXMESSAGES. If reading the config throws, it falls
     * back to MAX_CAPACITY (300).
     */
    private static final int MAX = getQueueMaxMsgs();
    private LinkedBlockingQueue<Message> mCacheList;
    private static volatile boolean isRunning = false;
    // 缓存数据库存储失败的数据
    private LinkedBlockingQueue<Message> saveFailMessageList;

    public static Collector getInstance(){
        return CollectorHolder.INSTANCE;
    }
    private static class CollectorHolder{
        private static final Collector INSTANCE = new Collector();
    }

    public Collector() {
        // one extra slot beyond MAX
        mCacheList = new LinkedBlockingQueue<Message>(MAX + 1);
        // Bounded at MAX. When full, addAll throws IllegalStateException partway through;
        // addSaveFailMessage catches it, and messages added before the throw stay queued.
        saveFailMessageList = new LinkedBlockingQueue<Message>(MAX);
    }

    public synchronized void startSaveTask() {
        if(!isRunning) {
            isRunning = true;
            UBTThreadPool.executeHighPriority(new SaveTask(), 7);
            LogCatUtil.i(LOG_TAG, "startSaveTask enqueue is runing:" + isRunning);
        }
    }

    public void enqueue(final Message msg) {
        //it will start savetask when enqueue the first message. isRunning is set under the lock,
        //so calls that come before the task runs start no second one.
        if(!isRunning){
            synchronized (this){
                if(!isRunning){
                    isRunning = true;
                    UBTThreadPool.executeHighPriority(new SaveTask(), 7);
                    LogCatUtil.i(LOG_TAG, "enqueue is runing:" + isRunning);
                }
            }
        }
        if (null != msg) {
            //when the queue is full, the message is saved to db directly.
            if (mCacheList.size() < MAX) {
                mCacheList.offer(msg);
            } else {
                // The overflow message is written on a pool thread as a one-element batch, with
                // its sid filled first. It also raises a fatal error report, which ErrorHandler
                // sends once per distinct error until its set is cleared.
                UBTThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Message> temp = new ArrayList<Message>();
                        temp.add(msg);
                        temp = FillSid.fillSid(temp);
                        DBManager.saveMessages(temp);
                        String errorMsg = "localQueue overflow save to db";
                        ErrorHandler.getInstance().sendFatalErrors(new com.ctrip.ubt.mobilev2.common.Error("$.error.default", errorMsg, null));
                    }
                });
                LogCatUtil.i(LOG_TAG, "localQueue overflow,then save to db.");
            }
        }
    }

    private void dequeue(List<Message> tempList) {
        dequeue(tempList,MAX);
    }
    /**
     * dequeue only takes limited messages from localqueue.
     */
    private void dequeue(List<Message> tempList,int max) {
        // The list is cleared before draining, so a reused list never carries the previous batch.
        if(tempList!=null)
            tempList.clear();
        if (!mCacheList.isEmpty()) {
            mCacheList.drainTo(tempList, max);
        }
    }
    /*
     * blocks for the first message of LocalQueue, then drains the rest into the same List.
     */
    public List<Message> getAllQueueMessage(){
        int max = MAX;
        //max + 1: the blocking taken message plus up to max drained ones.
        List<Message> tempList = new ArrayList<Message>(max+1);
        try {
            // Blocks until a message arrives. If interrupted, it returns null instead of an empty
            // list.
            Message msg = mCacheList.take();
            if(msg!=null){
             tempList.add(msg);
            }
        } catch (InterruptedException e) {
            return null;
        }
        if(!mCacheList.isEmpty()){
            // At most max more are drained after the taken one. With MAX 300, one batch holds up
            // to 301 messages.
            mCacheList.drainTo(tempList,max);
        }
        // The sid is filled for the whole batch before it is handed to the caller.
        return FillSid.fillSid(tempList);
    }
    /**
     * loops forever, saving queued messages into sqlite; while the db is marked full it only waits.
     */
    private class SaveTask implements Runnable {
        @Override
        public void run() {
            try {
                while(true) {
                    isRunning = true;
                    // 存储的数据已满时跳过
                    if (!DBManagerHelper.getInstance().getDBIsFull()) {
                        DBManager.saveMessages(getAllQueueMessage());
                    } else {
                        // the REALTIME sender sends the queue meanwhile
                        TimeUtil.safeSleep(1000L);
                    }
                }
            }catch (Exception e){
                // The task has ended, so the next enqueue starts a new one.
                isRunning = false;
                ErrorHandler.getInstance().logError(new com.ctrip.ubt.mobilev2.common.Error("$.error.default", "SaveTask Exception", e));
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    
    private static int getQueueMaxMsgs(){
        try {
            return DispatcherContext.getInstance().getConfigInt("LOCALQUEUE_MAXMESSAGES", MAX_CAPACITY);
        }catch (Exception e){
            LogCatUtil.e(LOG_TAG, "QUEUE_MAX_MESSAGES config info cannot got.");
            return MAX_CAPACITY;
        }
    }

    /**
     * 把存储到数据库失败的数据添加到缓存
     */
    public void addSaveFailMessage(List<Message> requestData) {
        if (null != requestData && !requestData.isEmpty()) {
            try {
                saveFailMessageList.addAll(requestData);
            } catch (Exception e) {
                LogCatUtil.e(LOG_TAG,"addSaveFailMessage exception", e);
            }
        }
    }

    /**
     * 获取所有的存储失败的数据
     */
    public List<Message> getAllSaveFailMessage() {
        // Returns null, not an empty list, when nothing is queued. Each call returns at most MAX
        // messages; the rest stay for the next call.
        if (saveFailMessageList.isEmpty()) {
            return null;
        }
        int max = MAX;
        List<Message> tempList = new ArrayList<Message>(max + 1);
        if(!saveFailMessageList.isEmpty()){
            saveFailMessageList.drainTo(tempList,max);
        }
        return tempList;
    }
}
