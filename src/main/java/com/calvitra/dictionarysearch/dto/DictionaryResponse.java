/*
 * Lombok data class that pairs a dictionary's id and name with its hit groups.
 */
package com.calvitra.dictionarysearch.dto;

import com.calvitra.response.GroupResponse;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A document's dictionary hits, grouped by dictionary category. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryResponse {
    private Integer dictionaryId;
    private String dictionaryName;
    /**
     * When the builder leaves categories unset, it starts as an empty list, not null.
     */
    @Builder.Default
    private List<GroupResponse> categories = new ArrayList<>();
}
