/*
 * Autosave settings handed to the add-in, bound from addin.autosave.*.
 */
package com.calvitra.addinauth.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "addin.autosave")
public class AddinAutosaveProperties {

    /** Seconds between autosaves of an open document. */
    private int intervalSeconds = 60;
}
