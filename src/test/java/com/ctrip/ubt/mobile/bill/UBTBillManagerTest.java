/*
 * Sends one action event after setting billIntervalMin to "1", then polls the reports that the
 * server from TestApp.server() has recorded until one holds an m_action bill at the api step. It
 * checks that bill's count and the appid in the report head. It then waits until the bill database
 * holds no m_action row at or before that bill's windowTs. The two waits must run in this order,
 * because the rows can only be expected gone once their report has been received.
 */
package com.ctrip.ubt.mobile.bill;

import static org.junit.Assert.*;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.bill.store.BillDBManager;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An event is billed in UBTBILLV2.db, uploaded by the startUploadBill timer and removed. */
@RunWith(RobolectricTestRunner.class)
public class UBTBillManagerTest {

    @Test
    public void eventCountedAndUploadedByTimer() throws Exception {
        StandInServer server = TestApp.server();
        // Written before TestApp.start(), so the value is already stored when the agent starts.
        DispatcherContext.getInstance().updateConfig("billIntervalMin", "1");
        TestApp.start();
        // Takes an Activity through create, start and resume, so an activity is on screen when the
        // event is sent.
        Robolectric.buildActivity(Activity.class).setup();
        UBTMobileAgent.getInstance().sendEvent("t6_bill_click", "buy", "shop", null);

        JSONObject report = null, bill = null;
        // The 180 s deadline ends the test if no bill arrives. The loop stops at the first pass
        // that finds a match. Within one pass, a later matching bill replaces an earlier one.
        long end = System.currentTimeMillis() + 180000;
        while (bill == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (String text : server.bills()) {
                // Each recorded body is a JSON object whose ubtBills array is scanned. The whole
                // body is kept in report so that its head can be checked.
                for (JSONObject b : JSON.parseObject(text).getJSONArray("ubtBills").toJavaList(JSONObject.class)) {
                    if ("m_action".equals(b.getString("eventType")) && "api".equals(b.getString("step"))) {
                        bill = b;
                        report = JSON.parseObject(text);
                    }
                }
            }
        }
        assertNotNull(bill);
        assertTrue(bill.getLongValue("count") >= 1);
        assertEquals("5001", report.getJSONObject("head").getString("appid"));
        // The window of the uploaded bill bounds which rows must disappear. Rows of later windows
        // belong to later uploads.
        long windowTs = bill.getLongValue("windowTs");
        // The stand-in keeps the report before it answers, and the rows go once the answer is read.
        end = System.currentTimeMillis() + 10000;
        while (billedRowsLeft(windowTs) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(billedRowsLeft(windowTs));
    }

    /**
     * True while any m_action row from this window or an earlier one is still stored.
     */
    private static boolean billedRowsLeft(long windowTs) {
        return BillDBManager.getInstance().query(1000, Long.MAX_VALUE).stream()
                .anyMatch(row -> "m_action".equals(row.getEventType()) && row.getWindowTs() <= windowTs);
    }
}
