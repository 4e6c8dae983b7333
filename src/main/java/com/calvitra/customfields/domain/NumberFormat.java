/*
 * Number display formats; optional in both the create and update requests.
 */
package com.calvitra.customfields.domain;

public enum NumberFormat {
    NUMBER, PERCENT, CURRENCY, CUSTOM_LABEL, NONE
}
