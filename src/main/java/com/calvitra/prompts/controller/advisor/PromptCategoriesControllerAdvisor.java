/*
 * Turns three exceptions thrown from controllers in com.calvitra.prompts.controller into
 * plain-text HTTP responses whose body is the exception message. @Order(1) ranks this advice ahead
 * of advice with a higher order value, so these handlers win when another advisor also handles the
 * same type.
 */
package com.calvitra.prompts.controller.advisor;

import com.calvitra.exception.CSVReportException;
import com.calvitra.prompts.exceptions.InvalidPinnedPromptsException;
import com.calvitra.prompts.exceptions.PromptCategoryLockedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(1)
@ControllerAdvice("com.calvitra.prompts.controller")
public class PromptCategoriesControllerAdvisor {

    @ExceptionHandler(PromptCategoryLockedException.class)
    public ResponseEntity<String> handlePromptCategoriesLockedException(PromptCategoryLockedException e) {
        // 423 Locked signals that the category is currently locked by a user.
        return ResponseEntity.status(HttpStatus.LOCKED).body(e.getMessage());
    }

    @ExceptionHandler(InvalidPinnedPromptsException.class)
    public ResponseEntity<String> handleInvalidPinnedPromptsException(InvalidPinnedPromptsException e) {
        // Validation failures on pinned lists and CSV reports both map to 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    @ExceptionHandler(CSVReportException.class)
    public ResponseEntity<String> handleCsvReportException(CSVReportException e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

}
