/*
 * Turns the comment exceptions thrown under /api/comments into HTTP answers with a message body:
 * unknown container, item or comment give 404, a malformed item reference or a comment that
 * breaks a rule gives 400, and changing someone else's comment gives 403.
 */
package com.calvitra.comment.controller.advisor;

import com.calvitra.comment.exception.CommentNotFoundException;
import com.calvitra.comment.exception.CommentValidationException;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.InvalidItemRefException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.exception.NotAuthorException;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(0)
@ControllerAdvice("com.calvitra.comment.controller")
public class CommentControllerAdvisor {

    /**
     * Each handler covers a fixed set of exception types, so a new comment exception answers with
     * its intended status only once it is listed here.
     */
    @ExceptionHandler({ContainerNotFoundException.class, ItemNotFoundException.class, CommentNotFoundException.class})
    public ResponseEntity<Map<String, String>> handleNotFound(Exception e) {
        // Only the message is logged, at warn level, with no stack trace.
        log.warn("Comment request: {}", e.getMessage());
        return body(HttpStatus.NOT_FOUND, e);
    }

    @ExceptionHandler({InvalidItemRefException.class, CommentValidationException.class})
    public ResponseEntity<Map<String, String>> handleBadRequest(Exception e) {
        log.warn("Comment request rejected: {}", e.getMessage());
        return body(HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(NotAuthorException.class)
    public ResponseEntity<Map<String, String>> handleNotAuthor(NotAuthorException e) {
        log.warn("Comment change refused: {}", e.getMessage());
        return body(HttpStatus.FORBIDDEN, e);
    }

    private static ResponseEntity<Map<String, String>> body(HttpStatus status, Exception e) {
        // Map.of rejects null values, so String.valueOf turns a null message into the text "null"
        // instead of failing. The message goes to the client as is.
        return ResponseEntity.status(status).body(Map.of("message", String.valueOf(e.getMessage())));
    }
}
