/*
 * The dictionary terms found in one document, by category, with the total number of occurrences.
 */
package com.calvitra.response;

import com.calvitra.dictionarysearch.dto.DictionaryResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentResponse {

    private Integer docId;

    private String docName;

    private long occurrences;

    private DictionaryResponse dictionaryResponse;
}
