/*
 * Holds the persisted SAM.gov switch as a Serializable Jackson bean; unknown JSON properties are
 * ignored on read.
 */
package com.calvitra.samgov.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Persisted SAM.gov settings. {@code enabled} defaults to {@code false}, both for the builder and
 * for the no-argument constructor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamGovSettings implements Serializable {

    /**
     * Boxed, so a setter, the all-args constructor or a JSON null can still leave it null.
     */
    @Builder.Default
    @JsonProperty("enabled")
    private Boolean enabled = Boolean.FALSE;
}
