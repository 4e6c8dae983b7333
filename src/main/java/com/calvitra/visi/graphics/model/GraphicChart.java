/*
 * Immutable chart data for JSON. Unknown properties are ignored on read and null components are
 * dropped on write, at both the chart and the series level. Series values line up with categories
 * by position: categories [Q1, Q2] with values [3.0, 5.0] give Q1=3.0 and Q2=5.0. The record does
 * not enforce equal lengths.
 */
package com.calvitra.visi.graphics.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The data behind a {@link GraphicFamily#CHART} graphic: {@code chartKind}, aligned {@code categories} and
 * one or more named {@code series}. {@code unit} is the value suffix; {@code categoryAxisTitle} and
 * {@code valueAxisTitle} are optional axis titles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GraphicChart(String chartKind, String title, String unit, List<String> categories, List<Series> series,
                            String categoryAxisTitle, String valueAxisTitle) {

    /** A chart without axis titles. */
    public GraphicChart(String chartKind, String title, String unit, List<String> categories, List<Series> series) {
        // Both axis titles stay null, so NON_NULL leaves them out of the JSON.
        this(chartKind, title, unit, categories, series, null, null);
    }

    /** One named series of values. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Series(String name, List<Double> values) {}
}
