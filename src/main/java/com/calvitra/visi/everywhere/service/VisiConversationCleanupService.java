/*
 * Deletes the Visi conversations tied to a removed owner record, report, matrix shred, outline,
 * NextGen document or dictionary. Most public methods give a page id and identity params to
 * deleteByPageParams. The cascade methods first resolve report ids, then delete by the values of
 * one reportId param. Writer chats are handed to VisiWriterRecordCleanup. Every deletion goes
 * through run, so a failed step inside deleteForOwner is logged and the later steps still execute.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAcronymReportRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.visi.conversation.repository.VisiConversationRepository;
import com.calvitra.visi.writer.service.VisiWriterRecordCleanup;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Cleans up the Visi conversation threads a deleted entity or report leaves behind.
 *
 * <p>Threads are matched through the opening page's id and its page params (owner type, owner
 * id and report id), or, for Writer chats, through the owning record.</p>
 *
 * <p>Each write runs in its own nested transaction, and a failure is logged rather than
 * propagated, so the deletion that triggered the cleanup carries on.</p>
 */
@Slf4j
@Service
public class VisiConversationCleanupService {

    private final VisiConversationRepository repository;
    private final VisiShredReportLookup shredReportLookup;
    private final AcronymReportRepository acronymReportRepository;
    private final MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository;
    private final VisiWriterRecordCleanup writerRecordCleanup;
    /**
     * A single template, configured once in the constructor, wraps every cleanup write.
     */
    private final TransactionTemplate savepoint;

    public VisiConversationCleanupService(VisiConversationRepository repository,
                                          VisiShredReportLookup shredReportLookup,
                                          AcronymReportRepository acronymReportRepository,
                                          MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository,
                                          VisiWriterRecordCleanup writerRecordCleanup,
                                          PlatformTransactionManager transactionManager) {
        this.repository = repository;
        this.shredReportLookup = shredReportLookup;
        this.acronymReportRepository = acronymReportRepository;
        this.miscAnalysisAcronymReportRepository = miscAnalysisAcronymReportRepository;
        this.writerRecordCleanup = writerRecordCleanup;
        // Under Spring's NESTED propagation, a call made with no surrounding transaction runs in a
        // new transaction of its own.
        this.savepoint = new TransactionTemplate(transactionManager);
        // NESTED → a savepoint inside the caller's transaction, so a failed cleanup
        // rolls back to the savepoint instead of dooming the deleting transaction.
        this.savepoint.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
    }

    /** Deletes everything an owning record leaves behind — its scoped pages' threads, including
     * every matrix-shred chat it owns, and its Writer chats. */
    public void deleteForOwner(int workspaceId, EntityTypeEnum ownerType, int ownerId) {
        // Only ownerType and ownerId are given here, whereas the per-report methods add reportId
        // or matrixShredId, so these calls are the owner-wide form. Values are compared as
        // strings: the enum constant's name and the decimal id.
        deleteFromPage(workspaceId, "shred-detail", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId)));
        deleteFromPage(workspaceId, "compare-detail", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId)));
        // Reuses the public outline method so that both paths match outline chats the same way.
        deleteForOutline(workspaceId, ownerType, ownerId);
        deleteFromPage(workspaceId, "acronym-report", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId)));
        deleteFromPage(workspaceId, "matrix-shred-result", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId)));
        // Writer chats are found by their record, not by page params.
        deleteWriterChats(workspaceId, ownerType, ownerId);
    }

    /** Deletes the chats about one matrix shred of {@code ownerId}. */
    public void deleteForMatrixShred(int workspaceId, EntityTypeEnum ownerType, int ownerId, int shredId) {
        // matrixShredId narrows the match to one shred; deleteForOwner sends the same page without
        // it.
        deleteFromPage(workspaceId, "matrix-shred-result", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId),
                "matrixShredId", String.valueOf(shredId)));
    }

    /** Deletes an owner's outline chats. */
    public void deleteForOutline(int workspaceId, EntityTypeEnum ownerType, int ownerId) {
        deleteFromPage(workspaceId, "outline-detail", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId)));
    }

    /** Deletes the chats about the acronym report {@code reportId} of an owner. */
    public void deleteForAcronymReport(int workspaceId, EntityTypeEnum ownerType, int ownerId, int reportId) {
        deleteFromPage(workspaceId, "acronym-report", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId),
                "reportId", String.valueOf(reportId)));
    }

    /** Deletes every acronym report chat whose report is backed by the given NextGen document.
     * Both proposal and misc-analysis reports are matched. */
    public void deleteForAcronymReportsCascadingFromNextgenDocument(int workspaceId, int nextgenDocumentId) {
        // The report-id lookups run inside run as well, so a failing lookup is logged like a
        // failing delete instead of propagating.
        run(workspaceId, "acronym nextgenDocumentId=" + nextgenDocumentId, () -> {
            // Ids from proposal and misc-analysis acronym reports are merged because this delete
            // matches on reportId alone, with no owner type.
            List<String> ids = ownedByEitherType(
                    acronymReportRepository.fetchAcronymReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId),
                    miscAnalysisAcronymReportRepository.fetchAcronymReportIdsByNextgenDocumentId(workspaceId, nextgenDocumentId)).stream()
                    .map(String::valueOf).toList();
            // Deletes acronym-report chats whose reportId param equals any of the merged ids.
            return repository.deleteByPageParamValues(workspaceId, "acronym-report", "reportId", ids);
        });
    }

    /** Deletes the chats about the compare report {@code reportId} of an owner. */
    public void deleteForCompareReport(int workspaceId, EntityTypeEnum ownerType, int ownerId, int reportId) {
        deleteFromPage(workspaceId, "compare-detail", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId),
                "reportId", String.valueOf(reportId)));
    }

    /** Deletes the chats about the shred report {@code reportId} of an owner. */
    public void deleteForShredReport(int workspaceId, EntityTypeEnum ownerType, int ownerId, int reportId) {
        deleteFromPage(workspaceId, "shred-detail", Map.of(
                "ownerType", ownerType.name(),
                "ownerId", String.valueOf(ownerId),
                "reportId", String.valueOf(reportId)));
    }

    /**
     * Deletes the shred chats whose report is backed by the given NextGen document.
     */
    public void deleteForReportsCascadingFromNextgenDocument(int workspaceId, int nextgenDocumentId) {
        deleteForCascade(workspaceId, "nextgenDocumentId=" + nextgenDocumentId,
                () -> shredReportLookup.idsCascadingFromNextgenDocument(workspaceId, nextgenDocumentId));
    }

    /**
     * Deletes the shred chats whose report is backed by the given dictionary.
     */
    public void deleteForReportsCascadingFromDictionary(int workspaceId, int dictionaryId) {
        deleteForCascade(workspaceId, "dictionaryId=" + dictionaryId,
                () -> shredReportLookup.idsCascadingFromDictionary(workspaceId, dictionaryId));
    }

    /** The union of the proposal and misc-analysis report ids, in order and without duplicates. */
    private static Collection<Integer> ownedByEitherType(Collection<Integer> proposalRecords,
                                                         Collection<Integer> miscAnalysisRecords) {
        // The LinkedHashSet keeps proposal ids first, then adds misc-analysis ids that are not
        // already present: [3, 5] and [5, 8] give [3, 5, 8].
        Set<Integer> owned = new LinkedHashSet<>(proposalRecords);
        owned.addAll(miscAnalysisRecords);
        return owned;
    }

    /**
     * The supplier is evaluated inside run, so the report lookup shares the savepoint and the
     * catch-and-log handling.
     */
    private void deleteForCascade(int workspaceId, String cause, Supplier<Collection<Integer>> reportIds) {
        run(workspaceId, cause, () -> {
            List<String> ids = reportIds.get().stream().map(String::valueOf).toList();
            // Only shred-detail chats are matched, by reportId alone.
            return repository.deleteByPageParamValues(workspaceId, "shred-detail", "reportId", ids);
        });
    }

    /** Deletes every Writer chat of the owner; owner types with no Writer document type have none. */
    private void deleteWriterChats(int workspaceId, EntityTypeEnum ownerType, int ownerId) {
        // The owner type's enum name is looked up as a Writer document type. A null result means
        // there are no Writer chats to remove, so no transaction is opened and nothing is logged.
        DocumentEntityType docOwnerType = DocumentEntityType.lookupLiteral(ownerType.name());
        if (docOwnerType == null) {
            return;
        }
        run(workspaceId, "writer " + ownerType + " " + ownerId,
                () -> writerRecordCleanup.deleteForRecord(workspaceId, docOwnerType, ownerId));
    }

    private void deleteFromPage(int workspaceId, String pageId, Map<String, String> identityParams) {
        // The scope text includes the identity params, so a log line shows exactly which match was
        // attempted.
        run(workspaceId, pageId + " " + identityParams,
                () -> repository.deleteByPageParams(workspaceId, pageId, identityParams));
    }

    /**
     * Quarantines a cleanup write: it commits or rolls back on its own savepoint, and a failure
     * is logged rather than propagated.
     */
    private void run(int workspaceId, String scope, IntSupplier delete) {
        try {
            // execute returns the callback's count boxed, so null is checked before comparing.
            // Only positive counts are logged, which keeps no-op cleanups quiet.
            Integer deleted = savepoint.execute(status -> delete.getAsInt());
            if (deleted != null && deleted > 0) {
                log.info("Deleted {} Visi conversation(s) in workspace {} for {}",
                        deleted, workspaceId, scope);
            }
        } catch (Exception e) {
            log.error("Could not delete the Visi conversations in workspace {} for {}",
                    workspaceId, scope, e);
        }
    }
}
