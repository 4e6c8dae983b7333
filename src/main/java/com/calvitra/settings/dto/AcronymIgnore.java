package com.calvitra.settings.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One acronym-ignore rule: a word (with an optional leading or trailing * wildcard), or a regular
 * expression when regex is set. Stored as one JSON element of an acronym ignore list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcronymIgnore {

    private String ignoreWord;
    private boolean regex;
}
