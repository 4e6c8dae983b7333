/*
 * Pairs a section's linked requirements with its free-text notes and offers a shared empty value.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

/**
 * Writer's notes for a section: its linked requirements and free-text notes.
 *
 * @param requirements the section's linked requirements
 * @param notes        free-text writing notes
 */
public record SectionWritersNotes(
	List<LinkedRequirement> requirements,
	List<String> notes
) {
	/**
	 * Shared instance with immutable lists; isEmpty is true for it.
	 */
	public static final SectionWritersNotes EMPTY = new SectionWritersNotes(List.of(), List.of());

	/** True when there are neither requirements nor notes. */
	public boolean isEmpty() {
		// A list passed in as null makes this throw NullPointerException, because the record does
		// not replace null with an empty list.
		return requirements.isEmpty() && notes.isEmpty();
	}

	/**
	 * One linked requirement.
	 *
	 * @param refLabel outline reference label
	 * @param type     requirement type name
	 * @param detail   the requirement's detail text
	 */
	public record LinkedRequirement(
		String refLabel,
		String type,
		String detail
	) {}
}
