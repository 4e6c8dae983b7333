/*
 * The Find a Tender integration settings kept as JSON in find_a_tender_settings.settings.
 */
package com.calvitra.findatender.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson reads and writes this class under the single JSON key "enabled", and skips any unknown
 * keys in the stored JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindATenderSettings implements Serializable {

    /**
     * Builder.Default keeps the false default when the builder is not given a value, which is what
     * the mapper's fallbacks build.
     */
    @Builder.Default
    @JsonProperty("enabled")
    private Boolean enabled = Boolean.FALSE;
}
