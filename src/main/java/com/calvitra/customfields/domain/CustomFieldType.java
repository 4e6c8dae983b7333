/*
 * The fixed set of field kinds; set at creation and absent from update requests.
 */
package com.calvitra.customfields.domain;

public enum CustomFieldType {
    TEXT, LONG_TEXT, LINK, NUMBER, SINGLE_SELECT, MULTI_SELECT, PERSON, DATE, YES_NO
}
