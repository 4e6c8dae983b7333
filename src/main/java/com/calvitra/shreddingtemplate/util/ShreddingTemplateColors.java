/*
 * Validates colour strings for a layout: a value-cell colour may be a palette name or a short or
 * long hex code, while a group or column header colour may be a palette name with an optional @
 * shade suffix, or the empty string meaning unset. Both checks are static, share the one palette
 * set, and are case-sensitive, so "Red" fails.
 */
package com.calvitra.shreddingtemplate.util;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules for the colour a column's values, or a named group, carries.
 */
public final class ShreddingTemplateColors {

    private static final Set<String> HEADER_SHADES = Set.of("1", "2");
    private static final String SHADE_SEPARATOR = "@";

    private ShreddingTemplateColors() {
        // can't instantiate
    }

    /** The preset palette a colour may use; a value colour may also be a hex value. */
    public static final Set<String> COLORS = Set.of("gray", "dark-gray", "red", "pink", "plum", "purple", "blue", "sky", "teal",
            "green", "lime", "yellow", "brown");

    /** The empty value — a header colour left unset. */
    public static final String INHERIT_GROUP_COLOR = "";

    private static final Pattern HEX_COLOR = Pattern.compile("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$");

    /**
     * Whether a value-cell colour is permitted: one of {@link #COLORS}, or a hex of {@code #RGB} or {@code #RRGGBB}. An alpha hex
     * and a functional colour (rgb(), hsl(), var()) are not accepted.
     */
    public static boolean isValidValueColor(String valueColor) {
        if (valueColor == null) {
            return false;
        }
        // "#abc" and "#A1B2C3" match the hex pattern, while "#abcd" and "abc" without the # don't.
        return COLORS.contains(valueColor) || HEX_COLOR.matcher(valueColor).matches();
    }

    /**
     * Whether a group or column colour is permitted: unset (empty), or one of the {@link #COLORS} with no, a {@code @1}, or a
     * {@code @2} suffix.
     */
    public static boolean isValidHeaderColor(String headerColor) {
        if (headerColor == null) {
            return false;
        }
        if (headerColor.equals(INHERIT_GROUP_COLOR)) {
            return true;
        }
        // The limit of -1 keeps a trailing empty part: "red@" splits to ["red", ""] and fails the
        // shade check, "red@1" passes, and "red@1@2", with three parts, fails.
        String[] parts = headerColor.split(SHADE_SEPARATOR, -1);
        boolean validShade = parts.length == 1 || (parts.length == 2 && HEADER_SHADES.contains(parts[1]));
        return COLORS.contains(parts[0]) && validShade;
    }
}
