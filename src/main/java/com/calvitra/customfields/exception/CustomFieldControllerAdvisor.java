/*
 * Turns the custom-field exceptions thrown by handlers in the controller package into HTTP
 * responses. A missing field becomes a 404, a duplicate name a 409, and a bad field order or link
 * value a 400. The 409 and 400 responses carry the exception message under a single "message" key.
 */
package com.calvitra.customfields.exception;

import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Highest precedence makes these handlers win over any other advice that also matches these
 * exception types.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice(basePackages = "com.calvitra.customfields.controller")
public class CustomFieldControllerAdvisor {

    @ExceptionHandler(CustomFieldNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleNotFound() {
        // 404, no body
    }

    @ExceptionHandler(DuplicateCustomFieldNameException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public Map<String, String> handleDuplicate(DuplicateCustomFieldNameException ex) {
        return Map.of("message", ex.getMessage());
    }

    @ExceptionHandler(InvalidCustomFieldOrderException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public Map<String, String> handleInvalidOrder(InvalidCustomFieldOrderException ex) {
        return Map.of("message", ex.getMessage());
    }

    @ExceptionHandler(InvalidLinkValueException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public Map<String, String> handleInvalidLink(InvalidLinkValueException ex) {
        return Map.of("message", ex.getMessage());
    }
}
