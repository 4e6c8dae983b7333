/*
 * A streaming workbook whose cells may hold rich text (runs in different fonts, e.g. highlighted
 * terms): text goes through the shared strings table, which keeps the formatting runs that plain
 * streamed inline strings would drop.
 */
package com.calvitra.common;

public class InlineRichTextStreamingWorkbook extends VTStreamingWorkbook {

    public InlineRichTextStreamingWorkbook(int rowAccessWindowSize) {
        super(null, rowAccessWindowSize, true, true);
    }
}
