/*
 * Holds one named, coloured group of a dictionary's terms as a Lombok bean. The builder defaults
 * dictionaryTerms to an empty list, and unknown JSON properties are ignored when reading.
 */
package com.calvitra.service.dictionary.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A category of a dictionary, with its colour and terms. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryGroup {
    private String name;
    private String colour;
    @Builder.Default
    private List<DictionaryTerm> dictionaryTerms = new ArrayList<>();
}
