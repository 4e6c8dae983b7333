package com.calvitra.docx.impl;

import org.apache.poi.hssf.util.HSSFColor;

/** The status of an acronym as shown in a Word report, with the colour it is shown in. */
public class AcronymStatusStyle {

    private final AcronymStates state;
    private final HSSFColor color;

    public AcronymStatusStyle(AcronymStates state, HSSFColor color) {
        this.state = state;
        this.color = color;
    }

    /** The status text. */
    public String getStatus() {
        return state.getStatus();
    }

    /** The colour as six hex digits (no #), as Word run colours take it. */
    public String getHexColor() {
        short[] rgb = color.getTriplet();
        return String.format("%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }
}
