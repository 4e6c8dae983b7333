/*
 * Exposes two POST endpoints under /api/shred-formulas. Each hands a validated JSON body straight
 * to its service and wraps the result in a 200 response. Bean validation, including the nested
 * element constraints on the request records, runs before either handler body executes. Any
 * InvalidFormulaCheckRequestException thrown by a service propagates out of the handler unchanged.
 */
package com.calvitra.shredformula.controller;

import com.calvitra.shredformula.dto.FormulaCheckRequest;
import com.calvitra.shredformula.dto.FormulaCheckResponse;
import com.calvitra.shredformula.dto.FormulaEvaluateRequest;
import com.calvitra.shredformula.dto.FormulaEvaluateResponse;
import com.calvitra.shredformula.exception.InvalidFormulaCheckRequestException;
import com.calvitra.shredformula.service.FormulaCheckService;
import com.calvitra.shredformula.service.FormulaEvaluateService;

import jakarta.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping(path = "/api/shred-formulas")
public class ShredFormulaController {

  /**
   * Both services arrive through the Lombok-generated all-args constructor, which Spring uses for
   * injection; the handlers never touch any other state.
   */
  private final FormulaCheckService formulaCheckService;
  private final FormulaEvaluateService formulaEvaluateService;

  @PostMapping("/check")
  public ResponseEntity<FormulaCheckResponse> checkFormula(@RequestBody @Valid FormulaCheckRequest request) throws InvalidFormulaCheckRequestException {
    return ResponseEntity.ok(formulaCheckService.check(request));
  }

  @PostMapping("/evaluate")
  public ResponseEntity<FormulaEvaluateResponse> evaluateFormulas(@RequestBody @Valid FormulaEvaluateRequest request) throws InvalidFormulaCheckRequestException {
    return ResponseEntity.ok(formulaEvaluateService.evaluate(request));
  }
}
