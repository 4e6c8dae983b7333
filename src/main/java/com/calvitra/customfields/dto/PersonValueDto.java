/*
 * Person inside a returned value, carrying a display name and an active flag.
 */
package com.calvitra.customfields.dto;

public record PersonValueDto(int userId, String displayName, boolean active) {}
