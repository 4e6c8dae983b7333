/*
 * Lists the three source types an activity may carry: WEB_APP, ADD_IN and MCP.
 */
package com.calvitra.activitylog.enums;

public enum ActivitySourceType {
    WEB_APP, ADD_IN, MCP
}
