/*
 * Records one passive construction as its span, its verb and its text. A null verb or text is
 * omitted from the JSON, and unknown fields are ignored when reading.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A passive construction of an analysed paragraph. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Passive {
    private int start;
    private int end;
    private String verb;
    private String text;
}
