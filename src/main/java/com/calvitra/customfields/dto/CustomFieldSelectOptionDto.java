/*
 * Option of a select field as returned, ordered by optionOrder.
 */
package com.calvitra.customfields.dto;

public record CustomFieldSelectOptionDto(long id, String name, String color, int optionOrder) {}
