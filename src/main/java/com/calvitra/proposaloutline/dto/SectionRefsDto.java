/*
 * Immutable pair of section reference lists, one by database id and one by client key, with
 * factories for the empty case and the single-kind cases.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

/**
 * Section reference for requirement mapping.
 * <ul>
 *   <li>{@code ids} — sections by database id.</li>
 *   <li>{@code clientKeys} — sections by client-supplied key.</li>
 * </ul>
 */
public record SectionRefsDto(
	List<@NotNull @Positive Integer> ids,
	List<@NotBlank String> clientKeys
) {
	public SectionRefsDto {
		// Null becomes empty and other lists are copied, so later changes to the caller's list
		// never show here; List.copyOf throws on null elements.
		ids = ids == null ? List.of() : List.copyOf(ids);
		clientKeys = clientKeys == null ? List.of() : List.copyOf(clientKeys);
	}

	public static SectionRefsDto none() {
		return new SectionRefsDto(List.of(), List.of());
	}

	/**
	 * List.of rejects null elements, so ofIds(1, null) throws NullPointerException.
	 */
	public static SectionRefsDto ofIds(Integer... sectionIds) {
		return new SectionRefsDto(List.of(sectionIds), List.of());
	}

	public static SectionRefsDto ofClientKeys(String... keys) {
		return new SectionRefsDto(List.of(), List.of(keys));
	}
}
