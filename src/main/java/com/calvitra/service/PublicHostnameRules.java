/*
 * Pure string checks that decide whether a configured or login host may be stored, and whether it
 * should replace the stored one. Callers normalize first, because the patterns accept lowercase
 * only. Validation accepts an optional port, and ranking and the loopback test strip that port
 * before judging the host.
 */
package com.calvitra.service;

import java.util.Locale;
import java.util.regex.Pattern;

/** Pure hostname/IP decisions used by {@link PublicHostnameStore}. */
final class PublicHostnameRules {

    /** DNS limit on the length of a hostname. */
    private static final int MAX_LENGTH = 253;

    /**
     * One DNS label of 1 to 63 lowercase letters, digits or hyphens, never starting or ending with
     * a hyphen.
     */
    private static final String LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    private static final String OPTIONAL_PORT = "(?::\\d{1,5})?";

    private static final Pattern HOSTNAME = Pattern.compile(LABEL + "(?:\\." + LABEL + ")*" + OPTIONAL_PORT);
    private static final Pattern IPV4_ADDRESS = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}" + OPTIONAL_PORT);

    private static final String LOCALHOST = "localhost";
    private static final String LOOPBACK_IPV4_PREFIX = "127.";
    private static final String UNSPECIFIED_IPV4 = "0.0.0.0";

    /** Comparable rank of a stored host; {@link #outranks} compares them. Higher is better. */
    private static final int IP_ADDRESS_RANK = 0;
    private static final int SINGLE_LABEL_NAME_RANK = 1;
    private static final int DOTTED_NAME_RANK = 2;

    private PublicHostnameRules() {
    }

    /**
     * Null becomes the empty string, which then fails isValid because a label needs at least one
     * character.
     */
    static String normalize(String hostname) {
        return hostname == null ? "" : hostname.trim().toLowerCase(Locale.ROOT);
    }

    static boolean isValid(String normalizedHostname) {
        return normalizedHostname.length() <= MAX_LENGTH && HOSTNAME.matcher(normalizedHostname).matches();
    }

    static boolean isIpAddress(String normalizedHostname) {
        return IPV4_ADDRESS.matcher(normalizedHostname).matches();
    }

    /** A valid host that is not a loopback or unspecified address. */
    static boolean isLearnable(String normalizedHostname) {
        return isValid(normalizedHostname) && !isLoopback(normalizedHostname);
    }

    /** Whether {@code candidate} is a better stored value than {@code current}. */
    static boolean outranks(String candidate, String current) {
        // The comparison is strict, so an equal rank never replaces the stored host.
        return rank(candidate) > rank(current);
    }

    private static int rank(String normalizedHostname) {
        String host = withoutPort(normalizedHostname);
        if (isIpAddress(host)) {
            return IP_ADDRESS_RANK;
        }
        return host.contains(".") ? DOTTED_NAME_RANK : SINGLE_LABEL_NAME_RANK;
    }

    private static boolean isLoopback(String normalizedHostname) {
        String host = withoutPort(normalizedHostname);
        if (isIpAddress(host)) {
            // Every 127.x address is refused, and so is the unspecified address; localhost and its
            // subdomains are refused below.
            return host.startsWith(LOOPBACK_IPV4_PREFIX) || host.equals(UNSPECIFIED_IPV4);
        }
        return host.equals(LOCALHOST) || host.endsWith("." + LOCALHOST);
    }

    private static String withoutPort(String normalizedHostname) {
        // Cuts at the first colon, since a port suffix is the only colon the hostname patterns
        // allow.
        int portSeparator = normalizedHostname.indexOf(':');
        return portSeparator < 0 ? normalizedHostname : normalizedHostname.substring(0, portSeparator);
    }
}
