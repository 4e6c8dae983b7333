/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

public enum ProfileSaveState {
    FAILED,
    RUNNING,
    SUCCEEDED
}
