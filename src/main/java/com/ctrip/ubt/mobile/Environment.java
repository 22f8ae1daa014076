/*
 * Passed to UBTAgent.init to choose which of the four environments the agent runs against.
 */
package com.ctrip.ubt.mobile;

/**
 * Where the SDK sends its data: DEV - SIT - UAT - PRD.
 */
public enum Environment {
    DEV,
    SIT,
    UAT,
    PRD
}
