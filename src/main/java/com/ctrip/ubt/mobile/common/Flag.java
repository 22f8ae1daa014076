/*
 * A plain enum whose constants mark a package's outcome and carry no data.
 */
package com.ctrip.ubt.mobile.common;

/**
 * State of a UBTPackage: OK is sent, FAIL is over the packet limit and split, Delete is dropped
 * unsent.
 */
public enum Flag {
    OK,
    FAIL,
    Delete
}
