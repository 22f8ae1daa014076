/*
 * Enum of event kinds whose ordinal doubles as the numeric type id. valueOf(int) maps a stored id
 * back to its constant.
 */
package com.ctrip.ubt.mobile.common;

/**
 * Event kinds. The ordinal is the type id stored in the DB column type and switched on when the
 * upload packet is built, so the order must not change.
 */
public enum UBTDataType {
    m_pv,
    m_action,
    m_metric,
    m_trace,
    m_monitor,
    m_hybrid,
    m_malfunction,
    m_private,
    m_exposure;

    /**
     * The constant whose ordinal is typeId, or null when typeId is out of range.
     */
    public static UBTDataType valueOf(int typeId) {
        UBTDataType[] types = values();
        // With nine constants, valid ids are 0 to 8. An id such as -1 or 9 gives null instead of
        // an index exception, so callers must handle null.
        return (typeId >= 0 && typeId < types.length) ? types[typeId] : null;
    }
}
