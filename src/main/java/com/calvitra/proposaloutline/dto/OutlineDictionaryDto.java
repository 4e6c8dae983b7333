/*
 * Record naming the outline's dictionary and where it came from.
 */
package com.calvitra.proposaloutline.dto;

/** The outline's annotation dictionary (id null when none). */
public record OutlineDictionaryDto(Integer id, String name, OutlineDictionarySource source) {

    /**
     * Shared sentinel for "no dictionary": null id and name with source NONE.
     */
    public static final OutlineDictionaryDto NONE = new OutlineDictionaryDto(null, null, OutlineDictionarySource.NONE);
}
