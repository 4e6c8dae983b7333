/*
 * Health of one dependency: working, failing, or not in use (never counted against the overall
 * status).
 */
package com.calvitra.systemhealth;

public enum ServiceStatus {
    UP,
    DOWN,
    DISABLED
}
