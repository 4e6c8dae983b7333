package com.calvitra.docx;

/** Builds a report's table(s) of type R, as wide as the page allows, from the data provider D. */
public interface AcronymWordTable<D, R> {

    R fill(Integer writableWidthTwips, D dataProvider);
}
