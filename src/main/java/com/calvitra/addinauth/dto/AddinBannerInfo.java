package com.calvitra.addinauth.dto;

/** A workspace banner as the add-in shows it. */
public record AddinBannerInfo(String background, String colour, Boolean enabled, String message) {
}
