/*
 * Exposes writer conversations over REST: a listing, binding a chat to a saved document, and
 * reading, renaming or deleting one conversation by id. Every handler checks the writer history
 * flag before touching a service, so a disabled flag never reaches
 * VisiConversationManagementService or VisiWriterHistoryService. Listing, reading, renaming and
 * deleting go through historyService, while binding alone goes through writerHistory. Exceptions
 * thrown here fall to the writer controller advice for this package, which turns them into JSON
 * refusals.
 */
package com.calvitra.visi.writer.controller;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.visi.conversation.dto.VisiConversationRenameRequest;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.writer.dto.VisiConversationBindRequest;
import com.calvitra.visi.writer.service.VisiConversationManagementService;
import com.calvitra.visi.writer.service.VisiWriterHistoryService;
import com.calvitra.visi.writer.service.WriterChatIdentity;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Writer conversation endpoints: list, bind, read, rename, and delete.
 * Every endpoint requires the writer history feature flag.
 */
@RestController
@RequestMapping("/api/visi/conversations")
@RequiredArgsConstructor
public class VisiConversationsController {

    /**
     * Compared with equalsIgnoreCase, so "ALL" or "All" also list everything; a missing or
     * different scope value falls through to page scoping.
     */
    static final String SCOPE_ALL = "all";

    private final FeatureFlagService featureFlagService;
    private final VisiConversationManagementService historyService;
    private final VisiWriterHistoryService writerHistory;

    @GetMapping
    public ResponseEntity<List<VisiConversationSummary>> list(@RequestParam(required = false) String scope,
                                                              @RequestParam(required = false) String entityType,
                                                              @RequestParam(required = false) Integer entityId,
                                                              @RequestParam(required = false) String documentId) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        // "all" lists without a page subject; otherwise the list is scoped to
        // the requesting page's identity.
        List<VisiConversationSummary> listed = SCOPE_ALL.equalsIgnoreCase(scope)
                ? historyService.list(null)
                : historyService.list(WriterChatIdentity.pageSubject(entityType, entityId, documentId));
        // no-store stops caches from serving one page's list for another page, or serving it after
        // a rename or delete.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(listed);
    }

    /**
     * Binds a chat to the document it was saved as.
     */
    @PostMapping("/bindings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void bind(@RequestBody VisiConversationBindRequest request) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);
        // The request carries no conversation id, so the chat is located by its conversationKey;
        // the handler answers 204 with no body.
        writerHistory.bindToSavedDocument(request);
    }

    @GetMapping("/{conversationId}")
    public ResponseEntity<Object> detail(@PathVariable int conversationId) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(historyService.detail(conversationId));
    }

    @PatchMapping("/{conversationId}")
    public void rename(@PathVariable int conversationId,
                       @RequestBody VisiConversationRenameRequest request) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        // Only the title is taken from the body; with no @ResponseStatus, success is Spring's
        // default 200 with an empty body.
        historyService.rename(conversationId, request.title());
    }

    @DeleteMapping("/{conversationId}")
    public void delete(@PathVariable int conversationId) {
        featureFlagService.requireEnabled(FeatureFlag.VISI_WRITER_HISTORY);

        historyService.delete(conversationId);
    }
}
