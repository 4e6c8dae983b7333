/*
 * SKELETON
 */
package com.calvitra.usagedashboard.workspace;

public enum Column {
    FILES_UPLOADED
}
