package com.calvitra.report.excel.impl;

import com.calvitra.report.excel.model.dto.context.ReportContext;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/** An Excel report being written, for the request in its context. */
@Getter
@Setter
public abstract class ExcelReport {

    @JsonIgnore
    private ReportContext reportContext;
}
