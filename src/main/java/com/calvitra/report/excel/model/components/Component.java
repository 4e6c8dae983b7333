package com.calvitra.report.excel.model.components;

/** A part of a sheet that draws itself through a visitor bound to the sheet. */
public interface Component {

    void display(ExcelComponentVisitor visitor);
}
