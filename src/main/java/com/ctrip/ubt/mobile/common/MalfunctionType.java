/*
 * An ordinal-based enum, so new kinds must be appended to keep the sent values unchanged.
 */
package com.ctrip.ubt.mobile.common;

/**
 * Malfunction kinds; the ordinal is the malfunction type sent. Type 0 is rejected by
 * UBTMobileAgent, so Unknown holds that slot and Error is 1.
 */
public enum MalfunctionType {
    Unknown,
    Error
}
