/*
 * Holds one workspace dictionary as a Lombok bean with a builder and both constructors; its groups
 * and terms travel in the nested dictionaryContent object.
 */
package com.calvitra.service.dictionary.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A dictionary of a workspace with its content. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Dictionary {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String description;
    private String hash;
    private DictionaryContent dictionaryContent;
}
