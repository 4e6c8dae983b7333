package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The list numbering of a paragraph: its level and the numbering symbol it uses. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Numbering {
    @JsonProperty("ilvl")
    private int ilvl;
    @JsonProperty("iLvl")
    private int iLvl;
    @JsonProperty("symbolId")
    private int symbolId;
}
