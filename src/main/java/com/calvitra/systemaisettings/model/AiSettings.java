/*
 * Contract shared by every provider settings class: framework type, model, validation and a
 * metered connection test, with everything except the model hidden from JSON.
 */
package com.calvitra.systemaisettings.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;

public interface AiSettings {

    @JsonIgnore
    AiFramework getFrameworkType();

    String getModel();

    @JsonIgnore
    default void validate() { // NOSONAR
        // default: no additional validation
    }

    @JsonIgnore
    void testSettings(ConnectionTestMeter usage);

    /**
     * Only IllegalArgumentException counts as invalid; any other exception from validate still
     * reaches the caller.
     */
    @JsonIgnore
    default boolean isValid() {
        try {
            this.validate();
            return true;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }
}
