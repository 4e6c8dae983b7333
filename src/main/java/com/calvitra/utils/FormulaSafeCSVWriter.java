/*
 * A CSV writer that neutralises cells a spreadsheet would run as a formula (text starting with
 * =, +, -, @, tab or a line break gets a leading tick, CSVUtils.neutraliseFormula), so exported
 * text can never execute when the file is opened. CSVUtils.restoreFormula reverses it on import.
 */
package com.calvitra.utils;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.Writer;

public class FormulaSafeCSVWriter extends CSVWriter {

    public FormulaSafeCSVWriter(Writer writer) {
        super(writer);
    }

    @Override
    public void writeNext(String... nextLine) {
        if (nextLine == null) {
            super.writeNext(null);
            return;
        }
        String[] safe = new String[nextLine.length];
        for (int i = 0; i < nextLine.length; i++) {
            safe[i] = nextLine[i] == null ? null : CSVUtils.neutraliseFormula(nextLine[i]);
        }
        super.writeNext(safe);
    }
}
