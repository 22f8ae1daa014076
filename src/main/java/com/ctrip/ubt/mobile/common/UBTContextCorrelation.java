/*
 * Plain enum with no behavior. Only the constant names carry meaning, so renaming one breaks its
 * match with a ContextType string.
 */
package com.ctrip.ubt.mobile.common;

/**
 * How data is tied to a page view. The names match the "ContextType" values of extendedData.
 */
public enum UBTContextCorrelation {
    ContextTypeTime,
    ContextTypeSection,
    ContextTypeTargetPV,
    ContextTypeEndPV
}
