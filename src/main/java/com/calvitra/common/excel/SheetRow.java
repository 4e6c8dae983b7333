/*
 * One data row read from a sheet: its row number as Excel shows it (1-based) and the text of its
 * cells, one entry per expected column ("" for an empty cell).
 */
package com.calvitra.common.excel;

import java.util.List;

public record SheetRow(int rowNumber, List<String> cells) {
}
