/*
 * Serves the chat history listing as JSON and the same listing as a CSV download, both gated by
 * the writer history feature flag. Each endpoint passes the optional q, area and sort parameters
 * unchanged to VisiChatHistoryService, together with the surfaces historyQuery reports as visible,
 * so export rows follow the same filters as the listing. A disabled flag throws before any work is
 * done. This package is covered by the writer controller advice, so the caller then gets that
 * advice's JSON refusal.
 */
package com.calvitra.visi.writer.controller;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.visi.everywhere.dto.VisiChatHistoryPage;
import com.calvitra.visi.everywhere.service.VisiChatHistoryService;
import com.calvitra.visi.writer.service.VisiConversationHistoryQueryService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Chat history listing with search, area filter, sorting, and CSV export.
 */
@RestController
@RequestMapping("/api/visi/chat-history")
@RequiredArgsConstructor
public class VisiChatsUsageController {

    private final FeatureFlagService featureFlagService;
    private final VisiChatHistoryService chatHistoryService;
    /**
     * Supplies visibleSurfaces(), which is asked afresh on every request rather than held here.
     */
    private final VisiConversationHistoryQueryService historyQuery;

    @GetMapping
    public ResponseEntity<VisiChatHistoryPage> list(@RequestParam(required = false) String q,
                                                    @RequestParam(required = false) String area,
                                                    @RequestParam(required = false) String sort) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        // no-store keeps browsers and proxies from reusing a filtered listing for a later request.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(chatHistoryService.list(q, area, sort, historyQuery.visibleSurfaces()));
    }

    @GetMapping("/export")
    public void export(@RequestParam(required = false) String q,
                       @RequestParam(required = false) String area,
                       @RequestParam(required = false) String sort,
                       HttpServletResponse response) throws IOException {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        response.setContentType("text/csv;charset=UTF-8");
        // Content type and disposition are set before the output stream is fetched, because
        // headers cannot change once body bytes have been committed.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"visi-chat-history.csv\"");
        chatHistoryService.writeCsv(q, area, sort, historyQuery.visibleSurfaces(),
                response.getOutputStream());
    }
}
