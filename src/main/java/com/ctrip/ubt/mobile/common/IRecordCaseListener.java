/*
 * A callback contract. RecordCaseManager stores the single implementation that is registered.
 */
package com.ctrip.ubt.mobile.common;

import java.util.Map;

/**
 * Host hook for the JS log code "test_case_record".
 */
public interface IRecordCaseListener {
    void startHybridRecord(Map<String, Object> data);
}
