package com.calvitra.dictionarysearch.dto;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One paragraph found by a dictionary term search, with where it is and what it matched. */
@Data
@NoArgsConstructor
public class DictionarySearchTermInstancesResponse {
    private int docId;
    private String docName;
    private int docSetId;
    private String paragraphIndex;
    private int paraNo;
    private String location;
    private String ref;
    private String text;
    private String plainText;
    private Set<String> legend;
    private Set<String> categories;
    private Set<String> description;
}
