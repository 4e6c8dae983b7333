/*
 * Where a browser goes after signing in or switching workspace: the start page of the web app.
 */
package com.calvitra.common.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class RedirectService {

    static final String START_PAGE = "/";

    /** The start page, relative to the application's context path. */
    public String getUrl() {
        return START_PAGE;
    }

    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(request.getContextPath() + getUrl());
    }
}
