/*
 * Registers a usage callback that counts appUsageDuration calls, then sets up one activity.
 * AppStatus must report the app in the foreground with that activity as current. Recreating the
 * activity must keep the app in the foreground without a usage callback. Pausing and stopping the
 * only activity must move the app to the background, fire one usage callback, and send an
 * sdk_enter_background page view.
 */
package com.ctrip.ubt.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ctrip.ubt.mobile.UBTBusinessManager;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Foreground and background through AppStatus (sdk_enter_background, usage callback; not on rotation). */
@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {
    @Test
    public void lastActivityStoppedSendsBackgroundPageView() throws Exception {
        TestApp.start();
        AtomicInteger usage = new AtomicInteger();
        UBTBusinessManager.getInstance().setUsageStatisticsCallBack(new UBTBusinessManager.IUBTUsageStatisticsCallBack() {
            public void appUsageDuration() {
                usage.incrementAndGet();
            }

            // Page changes are not counted here.
            public void pageChangeTrigger(String pageId, Map<String, String> viewInfo) {
            }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        AppStatus status = AppStatus.getInstance();
        assertTrue(status.isAppOnForeground());
        assertSame(activity.get(), status.getCurrentActivity());
        // Destroys and recreates the activity, as on a rotation. The assertions require that this
        // never counts as leaving the foreground.
        activity.recreate();
        assertTrue(status.isAppOnForeground());
        assertEquals(0, usage.get());
        // Stopping the last started activity is what moves the app to the background.
        activity.pause().stop();
        assertFalse(status.isAppOnForeground());
        assertEquals(1, usage.get());
        assertNotNull(TestApp.await(p -> p.pv != null && "sdk_enter_background".equals(p.pv.page)));
    }
}
