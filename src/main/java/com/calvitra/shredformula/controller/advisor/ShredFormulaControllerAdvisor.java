/*
 * Turns a refused formula request from the shred-formula controller into a 400 with the
 * ShredFormula error envelope: the INVALID_REQUEST code, its user message, and the reason as details.
 */
package com.calvitra.shredformula.controller.advisor;

import com.calvitra.shredformula.dto.ShredFormulaErrorResponse;
import com.calvitra.shredformula.exception.InvalidFormulaCheckRequestException;
import com.calvitra.shredformula.exception.ShredFormulaErrorCode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Order(0)
@ControllerAdvice("com.calvitra.shredformula.controller")
@Slf4j
public class ShredFormulaControllerAdvisor {

    @ExceptionHandler(InvalidFormulaCheckRequestException.class)
    public ResponseEntity<ShredFormulaErrorResponse> handleInvalidRequest(InvalidFormulaCheckRequestException e) {
        log.warn("Formula request refused: {}", e.getMessage());
        return ResponseEntity.badRequest()
                .body(ShredFormulaErrorResponse.from(ShredFormulaErrorCode.INVALID_REQUEST, e.getMessage()));
    }
}
