package com.calvitra.excel;

/** The type of the value in an .xlsx cell, from its "t" attribute. */
public enum xssfDataType {
    BOOL,
    ERROR,
    FORMULA,
    INLINESTR,
    SSTINDEX,
    NUMBER
}
