/*
 * SKELETON
 */
package com.calvitra.usagedashboard.workspace;

public enum DateFilter {
    ALL_TIME
}
