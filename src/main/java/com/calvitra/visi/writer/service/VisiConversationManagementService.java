/*
 * Routes generic conversation actions to the Writer or Everywhere history by the row's stored
 * surface. Each id-addressed action first calls isWriter, which looks the surface up in the Writer
 * history and checks that the surface's feature flag is on. An unknown id and a hidden surface
 * therefore throw the same WriterConversationUnavailableException. Everywhere's not-found
 * exception is also translated to that exception, so callers handle a single unavailable error
 * whichever surface was tried.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.conversation.exception.VisiConversationNotFoundException;
import com.calvitra.visi.everywhere.service.VisiEverywhereService;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Surface-switching fan-out for generic conversation management. Id-addressed actions
 * have no explicit {@code page}: the row's own {@code surface} decides, so the generic UI
 * can address either surface uniformly.
 */
@Service
@RequiredArgsConstructor
public class VisiConversationManagementService {

    private final VisiWriterHistoryService writerHistory;
    private final VisiEverywhereService everywhere;
    private final VisiConversationHistoryQueryService historyQuery;

    /** {@code thisPage} null lists Visi History; present lists that page only. */
    public List<VisiConversationSummary> list(WriterSubject thisPage) {
        // A page request goes straight to the Writer history, without the surface-visibility check
        // that the merged list applies.
        if (thisPage != null) return writerHistory.list(thisPage);
        return historyQuery.listOwn(historyQuery.visibleSurfaces());
    }

    public Object detail(int conversationId) {
        if (isWriter(conversationId)) return writerHistory.detail(conversationId);
        try {
            return everywhere.conversation(conversationId);
        } catch (VisiConversationNotFoundException e) {
            throw new WriterConversationUnavailableException();
        }
    }

    public void rename(int conversationId, String title) {
        // Validation runs before the surface lookup, so the same normalized title is used for
        // either surface.
        String normalized = VisiWriterHistoryService.validTitle(title);
        if (isWriter(conversationId)) {
            writerHistory.rename(conversationId, normalized);
            return;
        }
        try {
            everywhere.renameConversation(conversationId, normalized);
        } catch (VisiConversationNotFoundException e) {
            throw new WriterConversationUnavailableException();
        }
    }

    public void delete(int conversationId) {
        if (isWriter(conversationId)) {
            writerHistory.delete(conversationId);
            return;
        }
        try {
            everywhere.deleteConversation(conversationId);
        } catch (VisiConversationNotFoundException e) {
            throw new WriterConversationUnavailableException();
        }
    }

    /**
     * {@code true} for a writer row. A surface counts only when its flag is on, so a
     * hidden surface fails closed exactly like an unknown id.
     */
    private boolean isWriter(int conversationId) {
        // Every id, including Everywhere ones, is resolved through writerHistory.surfaceOf. A
        // missing row or a surface whose flag is off throws here.
        String surface = writerHistory.surfaceOf(conversationId)
                .filter(this::isVisible)
                .orElseThrow(WriterConversationUnavailableException::new);
        // The stored surface string is compared with the enum name, so any visible non-Writer
        // value is routed to Everywhere.
        return VisiConversationSurface.WRITER.name().equals(surface);
    }

    private boolean isVisible(String surface) {
        // The visible surfaces are recomputed from the flags on every call, so a flag change takes
        // effect right away.
        return historyQuery.visibleSurfaces().stream().anyMatch(visible -> visible.name().equals(surface));
    }
}
