/*
 * Seeds the bill database with 150 m_trace rows, one per minute window, plus a duplicate key and a
 * far-future row. It then runs uploadBill on a worker thread twice. The first run goes to a local
 * HttpServer that always answers code 0. The second goes to the normal server, with URLs switched
 * through StandInUrls. The checks show that a refusal leaves every row in place, while acceptance
 * sends merged rows in batches of 100 and removes them. The second test enqueues twenty counts
 * through BillQueue and checks that they are saved, with one BillSaveTask thread running.
 */
package com.ctrip.ubt.mobile.bill;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ctrip.ubt.mobile.bill.store.BillDBManager;
import com.ctrip.ubt.mobile.bill.store.BillQueue;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.StandInUrls;
import com.ctrip.ubt.testsupport.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Rows merged per key, uploaded 100 at a time from past minutes, removed only on code 1. */
@RunWith(RobolectricTestRunner.class)
public class UBTBillManagerUploadTest {

    @Test
    public void rowsLeaveOnlyWhenTheServerAccepts() throws Exception {
        StandInServer server = TestApp.server();
        BillDBManager db = BillDBManager.getInstance();
        // Windows run from 60000 to 9000000, one per minute, so each i gives a distinct key.
        for (int i = 1; i <= 150; i++) {
            db.saveBillItems(new BillModel("m_trace", "api", i * 60000L, i * 60000L, 1, "5001", "1.0"));
        }
        // Same key and window as the row for i = 1, with count 2. The save merges into that row,
        // which is why the table holds 151 rows and not 152, and why the first uploaded entry has
        // count 1 + 2 = 3.
        db.saveBillItems(new BillModel("m_trace", "api", 60000L, 60000L, 2, "5001", "1.0"));
        // This window is far beyond any past minute, so the upload never picks it. It is the one
        // row left at the end.
        db.saveBillItems(new BillModel("m_trace", "api", Long.MAX_VALUE / 2, 0, 1, "5001", "1.0"));
        assertEquals(151, db.query(1000, Long.MAX_VALUE).size());

        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port. Every request is counted and gets a 200 with
        // the 10-byte body {"code":0}.
        HttpServer reject = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reject.createContext("/", ex -> {
            posts.incrementAndGet();
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write("{\"code\":0}".getBytes());
            ex.close();
        });
        reject.start();
        // Points the upload URLs at the refusing server. The finally block reinstalls the normal
        // server even if upload() throws, so the second run reaches it.
        System.setProperty(StandInUrls.PORT_PROPERTY, String.valueOf(reject.getAddress().getPort()));
        try {
            upload();
        } finally {
            StandInUrls.install(server);
            reject.stop(0);
        }
        // Only one request was made, even though 150 rows would need two batches. The upload
        // therefore stops after the first refused batch.
        assertEquals(1, posts.get());
        assertEquals(151, db.query(1000, Long.MAX_VALUE).size());

        upload();
        List<String> bills = server.bills();
        // 150 past-minute keys at 100 per batch give one body of 100 entries and one of 50.
        assertEquals(2, bills.size());
        JSONArray first = JSON.parseObject(bills.get(0)).getJSONArray("ubtBills");
        assertEquals(100, first.size());
        assertEquals(3, first.getJSONObject(0).getIntValue("count"));
        assertEquals(50, JSON.parseObject(bills.get(1)).getJSONArray("ubtBills").size());
        assertEquals(1, db.query(1000, Long.MAX_VALUE).size());
    }

    @Test
    public void queuedCountsAreSavedByOneTask() throws Exception {
        TestApp.server();
        BillDBManager db = BillDBManager.getInstance();
        for (int i = 0; i < 20; i++) {
            // Twenty identical models share one key and one window.
            BillQueue.getInstance().enqueue(new BillModel("m_exposure", "send_ack", 60000L, 60000L, 1, "5001", "1.0"));
        }
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s until the saved counts add up to 20.
        while (queued(db).stream().mapToLong(BillModel::getCount).sum() < 20 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The extra 200 ms lets any late save land, so a sum above 20 would be caught.
        Thread.sleep(200);
        List<BillModel> rows = queued(db);
        // Rows are removed before the assertions, so the send_ack rows never stay in the table.
        db.remove(rows.stream().map(BillModel::getId).collect(Collectors.toList()));
        assertEquals(20, rows.stream().mapToLong(BillModel::getCount).sum());
        assertEquals(1, TestApp.threadsRunning("com.ctrip.ubt.mobile.bill.store.BillQueue$BillSaveTask"));
    }

    private static List<BillModel> queued(BillDBManager db) {
        // The send_ack step selects only rows that came from this test's enqueues.
        return db.query(1000, Long.MAX_VALUE).stream().filter(b -> "send_ack".equals(b.getEventStep())).collect(Collectors.toList());
    }

    private static void upload() throws Exception {
        // uploadBill runs off the test thread. get() waits up to 30 s and rethrows any failure or
        // timeout into the test.
        Executors.newSingleThreadExecutor().submit(() -> UBTBillManager.getInstance().uploadBill("background"))
                .get(30, TimeUnit.SECONDS);
    }
}
