/*
 * Who is editing a document right now: each open editor instance sends heartbeats, a closed one
 * releases its presence, and an instance counts as editing while its last heartbeat is younger
 * than the presence timeout. Rows older than the timeout are purged periodically.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentEditingPresence;
import com.calvitra.nextgen.repository.NextgenDocumentEditingPresenceRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentEditingPresenceService {

    private final NextgenDocumentEditingPresenceRepository presenceRepository;

    /** How long an editor instance counts as present after its last heartbeat. */
    @Value("${nextgen.document-editing.presence-timeout-seconds:60}")
    private long presenceTimeoutSeconds;

    public void recordHeartbeat(int workspaceId, int documentId, String username, UUID instanceId) {
        presenceRepository.recordHeartbeat(workspaceId, documentId, username, instanceId);
    }

    public void releasePresence(int documentId, String username, UUID instanceId) {
        presenceRepository.release(documentId, username, instanceId);
    }

    /** Editor instances of other users that are present on the document. */
    public List<NextgenDocumentEditingPresence> getActiveEditors(int documentId, String username) {
        return presenceRepository.fetchActive(documentId, username, cutoff());
    }

    @Scheduled(fixedDelayString = "${nextgen.document-editing.presence-purge-interval:300000}")
    public void purgeExpiredPresence() {
        int deleted = presenceRepository.deleteExpired(cutoff());
        if (deleted > 0) {
            log.debug("Purged {} expired document editing presence rows", deleted);
        }
    }

    private OffsetDateTime cutoff() {
        return OffsetDateTime.now().minusSeconds(presenceTimeoutSeconds);
    }
}
