/*
 * A profile save as seen by a poller: its state, and how many of how many opportunities have been
 * rescored (both null while unknown).
 */
package com.calvitra.nextgen.dto;

public record ProfileSaveStatus(ProfileSaveState state, Integer scored, Integer total) {

    /** No save running or remembered. */
    public static final ProfileSaveStatus IDLE = new ProfileSaveStatus(ProfileSaveState.IDLE, null, null);

    /** A save runs on another instance, so its progress is not known here. */
    public static final ProfileSaveStatus RUNNING_WITHOUT_PROGRESS =
            new ProfileSaveStatus(ProfileSaveState.RUNNING, null, null);
}
