/*
 * Signals a collections settings change that conflicts with the current state. VISI_OFF_MESSAGE is
 * shared text for a change attempted while Visi is off.
 */
package com.calvitra.llmconfig.exception;

public class CollectionsSettingsConflictException extends RuntimeException {

    public static final String VISI_OFF_MESSAGE =
            "Collections and Document Analysis can only be changed while Visi is switched on.";

    public CollectionsSettingsConflictException(String message) {
        super(message);
    }
}
