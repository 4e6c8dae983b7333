/*
 * Installation-wide settings stored in the system_props table; toString gives the prop_name.
 */
package com.calvitra.enums;

public enum SystemProperties {
    /** Days after which a password expires (empty or 0: never). */
    PASSWORD_EXPIRY("password_expiry");

    private final String text;

    SystemProperties(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
