/*
 * Buffers bill records in memory and hands them to BillDBManager on a background thread. The first
 * enqueue starts one long-running BillSaveTask, which blocks until a record arrives, drains up to
 * 301 records at once and saves them one by one. When the buffer already holds 299 or more
 * records, a new record is saved by its own pool task instead of being buffered.
 */
package com.ctrip.ubt.mobile.bill.store;

import com.ctrip.ubt.mobile.bill.BillModel;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class BillQueue {
    private static final String LOG_TAG = "BillQueue";
    private static final int MAX = 300;
    /**
     * Capacity 301, while enqueue stops offering at 299 buffered records, so offer never meets a
     * full queue.
     */
    private LinkedBlockingQueue<BillModel> mCacheList = new LinkedBlockingQueue<BillModel>(MAX + 1);

    /**
     * Volatile so the unlocked first check in enqueue sees a value set by another thread.
     */
    private static volatile boolean isRunning = false;
    /**
     * BillModel待持久化到数据库
     */
    public static BillQueue getInstance() {
        return BillQueueHolder.INSTANCE;
    }


    private static class BillQueueHolder {

        private static final BillQueue INSTANCE = new BillQueue();

    }

    public void enqueue(final BillModel msg) {

        // Starts the save task on the first enqueue, even for a null msg. isRunning is set here,
        // under the lock, so calls that come before the task runs start no second one.
        if (!isRunning) {
            synchronized (this) {
                if (!isRunning) {
                    isRunning = true;
                    UBTThreadPool.executeHighPriority(new BillSaveTask(), 7);
                    LogCatUtil.i(LOG_TAG, "enqueue is runing:" + isRunning);
                }
            }
        }

        if (msg == null) {
            return;
        }


        // Below 299 buffered records the item is queued; otherwise it skips the buffer and is
        // saved on a pool thread, so it may reach the DB before older queued items.
        if (mCacheList.size() < MAX - 1) {
            mCacheList.offer(msg);
        } else {
            UBTThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    BillDBManager.getInstance().saveBillItems(msg);
                }
            });

            LogCatUtil.i(LOG_TAG, "localQueue overflow,then save to db.");
        }
    }

    /**
     * Blocks until at least one record is present, then drains the rest; an interrupt returns null
     * and the task's loop simply tries again.
     */
    private List<BillModel> getAllBillQueueMessage() {
        List<BillModel> dataList = new ArrayList<>(MAX + 1);

        try {
            BillModel cacheMsg = mCacheList.take();// queue为空时一直阻塞，take方法不会返回null
            if (cacheMsg != null) {
                dataList.add(cacheMsg);
            }
        } catch (InterruptedException e) {
            return null;
        }

        if (!mCacheList.isEmpty()) {
            mCacheList.drainTo(dataList, MAX + 1);// 最多取MAX + 1个个数，保证数据的顺序性。在BlockingQueue的源码中hold了lock
        }

        return dataList;
    }


    private class BillSaveTask implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {

                    isRunning = true;
                    List<BillModel> dataList = getAllBillQueueMessage();

                    // Each record is saved separately, so records with the same key merge into one
                    // row in the DB.
                    if (dataList != null && dataList.size() > 0) {
                        for (int i = 0; i < dataList.size(); i++) {
                            BillDBManager.getInstance().saveBillItems(dataList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }

    }
}
