/*
 * Holds the metadata shared by settings objects: who last changed them, when, and whether they are
 * locked.
 */
package com.calvitra.settings.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Settings {

    @JsonProperty("updatedBy")
    private String updatedBy;

    /**
     * Serialised as day, English month abbreviation, year, then 24-hour time, for example "dd MMM
     * yyyy, HH:mm".
     */
    @JsonProperty("lastUpdated")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd MMM yyyy, HH:mm", locale = "en")
    private LocalDateTime lastUpdated;

    private boolean locked;

}
