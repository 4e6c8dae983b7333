package com.calvitra.shredformula.dto;

import com.calvitra.shredformula.calc.FormulaResultDto;

import java.util.Map;

/** One row's evaluated values, each a {@link FormulaResultDto}. */
public record FormulaRowResult(String key, Map<String, FormulaResultDto> values) {
}
