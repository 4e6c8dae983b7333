/*
 * Writes the rows of a worksheet as plain CSV text, the form in which two versions of an Excel
 * document are compared. Cells are written as they are (no formula neutralising): the text is
 * only compared, never opened in a spreadsheet.
 */
package com.calvitra.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;

public class CSVWriter {

    public String csvStringForExcelCompare(List<String[]> lines) {
        try (StringWriter text = new StringWriter();
             au.com.bytecode.opencsv.CSVWriter writer = new au.com.bytecode.opencsv.CSVWriter(text)) {
            writer.writeAll(lines);
            writer.flush();
            return text.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
