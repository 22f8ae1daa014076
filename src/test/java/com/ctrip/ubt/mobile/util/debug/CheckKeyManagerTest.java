/*
 * Registers one key per type on the server. With debug warnings off, getAllKeys sends nothing and
 * lookups return the string "null". After warnings are turned on, one request per type loads the
 * lists, lookups return the type or "" for an unknown key, and the keys are written to
 * all_keys_file_ubt. A later fetch with changed lists leaves the loaded lookups as they were.
 */
package com.ctrip.ubt.mobile.util.debug;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** CheckKeyManager.getAllKeys / getKeyTopic against the stand-in's key lists. */
@RunWith(RobolectricTestRunner.class)
public class CheckKeyManagerTest {

    @Test
    public void keyListsAreFetchedSavedAndLookedUp() throws Exception {
        StandInServer s = TestApp.server();
        for (String type : new String[] {"DEV_TRACE", "METRIC", "MONITOR", "EXPOSURE", "ACTION", "TRACE"}) {
            s.setKeyList(type, "k_" + type);
        }
        CheckKeyManager m = CheckKeyManager.getInstance();
        m.getAllKeys();
        assertTrue(s.requests().isEmpty());
        // With debug warnings off, a lookup returns the text "null" and not an empty string.
        assertEquals("null", m.getKeyTopic("k_METRIC"));

        UBTInitiator.getInstance().setNeedDebugLogWarning(true);
        m.getAllKeys();
        // Six requests, one for each of the six types.
        assertEquals(6, s.requests().size());
        assertEquals("METRIC", m.getKeyTopic("k_METRIC"));
        assertEquals("", m.getKeyTopic("unknown"));
        // The empty key returns "null" rather than "", even with lists loaded.
        assertEquals("null", m.getKeyTopic(""));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "all_keys_file_ubt");
        assertTrue(Files.readString(saved.toPath()).contains("\"k_TRACE\""));

        // No keys are given, which leaves the TRACE list empty.
        s.setKeyList("TRACE");
        s.setKeyList("METRIC", "k_new");
        m.getAllKeys();
        assertEquals("METRIC", m.getKeyTopic("k_METRIC"));
        // k_METRIC still resolves and k_new does not, so the second fetch did not replace the
        // loaded lists.
        assertEquals("", m.getKeyTopic("k_new"));
    }
}
