/*
 * Cell content for a nullable integer wrapped in a record. A null value counts as empty and has
 * length zero.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;

/** A whole number; null shows an empty cell. */
public class SimpleInteger implements CellContent {

    /** The number held. */
    public record IntegerContent(Integer value) {
        public Integer getValue() {
            return value;
        }
    }

    private final IntegerContent integerContent;

    public SimpleInteger(Integer value) {
        this.integerContent = new IntegerContent(value);
    }

    public IntegerContent getIntegerContent() {
        return integerContent;
    }

    @Override
    public boolean isEmpty() {
        return integerContent.value() == null;
    }

    @Override
    public int length() {
        // Counts the characters of the decimal text, minus sign included: -42 gives 3.
        return integerContent.value() == null ? 0 : String.valueOf(integerContent.value()).length();
    }
}
