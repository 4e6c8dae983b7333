package com.calvitra.service.dictionary.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.enums.DictionaryTermType;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One stored term of a dictionary group: what is searched for, how, and what it means. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryTerm {
    private UUID id;
    private String name;
    private String description;
    private String colour;
    private boolean caseSensitive;
    private DictionaryTermType dictionaryTermType;
}
