package com.calvitra.addinauth.dto;

/** Installation settings the add-in needs. */
public record AddinSettingsInfo(int autosaveIntervalSeconds) {
}
