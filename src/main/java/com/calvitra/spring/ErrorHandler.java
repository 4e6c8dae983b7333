/*
 * Handles requests forwarded to /error-handler. It logs the status and the original URI, then
 * sends browser requests to a client-side exception page chosen by the response status. Ajax calls
 * get no redirect and keep the error response as it is.
 */
package com.calvitra.spring;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Plain servlet for the error page: redirects non-ajax requests to the client's exception pages
 * according to the response status.
 */
@WebServlet (urlPatterns = {"/error-handler"})
@Slf4j
public class ErrorHandler extends SpringAwareHttpServlet {

    private static final String EXCEPTION_PAGE = "/#/exception";
    private static final String ACCESS_DENIED_PAGE = EXCEPTION_PAGE + "/access-denied";
    private static final String NOT_FOUND_PAGE = EXCEPTION_PAGE + "/not-found";

    private boolean isAjaxRequest(HttpServletRequest req) {
        var xRequestedWith = req.getHeader("X-Requested-With");
        // Only an X-Requested-With header equal to "ajax", ignoring case, counts; a missing header
        // gives false.
        return "ajax".equalsIgnoreCase(xRequestedWith);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.info("ErrorHandler, status: {}, uri: {}", resp.getStatus(), req.getAttribute("jakarta.servlet.error.request_uri"));
        if( isAjaxRequest(req) ) {
            return;
        }
        try {
            switch(resp.getStatus()){
                // 401 and 403 share the access-denied page, 404 has its own, and every other
                // status goes to the generic page.
                case 401, 403 ->  resp.sendRedirect(ACCESS_DENIED_PAGE);
                case 404 -> resp.sendRedirect(NOT_FOUND_PAGE);
                default -> resp.sendRedirect(EXCEPTION_PAGE);
            }
        }catch(IOException exception) {
            // A failed redirect is only logged; nothing else is sent.
            log.error("IOException detected in ErrorHandler: ", exception);
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        // POST requests get the same handling, so an error on a form submit also redirects.
        doGet(req, resp);
    }
}
