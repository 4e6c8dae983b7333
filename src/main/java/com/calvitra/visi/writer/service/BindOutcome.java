/*
 * Labels the three ways an explicit-login bind can end.
 */
package com.calvitra.visi.writer.service;

/**
 * Result of an explicit-login bind.
 */
public enum BindOutcome {
    BOUND,
    ALREADY_BOUND,
    /**
     * Nothing was bound, but the intent was recorded.
     */
    INTENT_RECORDED
}
