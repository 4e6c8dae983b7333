package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One analysed workbook row: its index, its row in the workbook and its analysed cells. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelRow {
    @JsonProperty("index")
    private int index;
    @JsonProperty("sheetRowIndex")
    private int sheetRowIndex;
    @JsonProperty("cell")
    private List<ExcelCell> cells;
}
