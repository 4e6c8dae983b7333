package com.calvitra.visi.dto;

/** One selectable answer of a clarifying question. */
public record ClarificationOption(String id, String label) {
}
