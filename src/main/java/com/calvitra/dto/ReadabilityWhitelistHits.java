/*
 * How often the words of the readability whitelist occur in a document, in total and per word.
 */
package com.calvitra.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityWhitelistHits {

    private int totalOccurrences;

    private Map<String, Integer> wordsFound;
}
