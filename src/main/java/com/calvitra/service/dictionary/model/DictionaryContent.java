package com.calvitra.service.dictionary.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The groups (categories) and terms of a dictionary, stored as JSON with it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryContent {
    @Builder.Default
    private List<DictionaryGroup> dictionaryGroups = new ArrayList<>();
}
