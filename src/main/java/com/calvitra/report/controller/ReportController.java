/*
 * The legacy report routes. POST /report asks for the report its reportType parameter names: a PDF
 * is written straight into the response, every other report runs as a background job whose result
 * is a /report?filename=...&downloadFilename=... link. GET /report downloads the file such a link
 * names from the report directory. Both hand the request to ReportService.
 */
package com.calvitra.report.controller;

import com.calvitra.report.service.ReportService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/report")
@RequiredArgsConstructor
public class ReportController {

    private final ReportService reportService;

    @PostMapping
    public void saveDocument(HttpServletRequest request, HttpServletResponse response) {
        reportService.saveDocument(request, response);
    }

    @GetMapping
    public void getDocument(HttpServletRequest request, HttpServletResponse response) {
        reportService.getDocument(request, response);
    }
}
