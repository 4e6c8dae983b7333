/*
 * States of a business-alignment profile save: the rescoring runs, then succeeds or fails; IDLE
 * means no save is known.
 */
package com.calvitra.nextgen.dto;

public enum ProfileSaveState {
    IDLE,
    RUNNING,
    SUCCEEDED,
    FAILED
}
