/*
 * Result of streaming and classifying an outline's documents: the organized content by section
 * label, and for each document the section labels its content went into.
 */
package com.calvitra.proposaloutline.dto;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ClassificationResult {
    private final Map<String, String> sections;
    private final Map<Integer, Set<String>> documentMapping;
}
