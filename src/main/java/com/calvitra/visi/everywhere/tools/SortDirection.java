/*
 * Holds only the two constants; no sorting logic lives in this type.
 */
package com.calvitra.visi.everywhere.tools;

/** The direction rows are sorted in. */
public enum SortDirection {
  ASC,
  DESC
}
