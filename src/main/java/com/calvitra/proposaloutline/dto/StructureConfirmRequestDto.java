/*
 * Optional body of a gate confirm: the user's edited top-level structure (tier label and group
 * titles, in order).
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record StructureConfirmRequestDto(String tierLabel, List<Group> groups) {

    /** One top-level group the user kept, by title. */
    public record Group(String title) {
    }
}
