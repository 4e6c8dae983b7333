/*
 * What identifies an acronym table row: its acronym name, paragraph index and location.
 */
package com.calvitra.comment.anchor;

public record AcronymRowKey(String name, Integer paragraphIndex, String location) {
}
