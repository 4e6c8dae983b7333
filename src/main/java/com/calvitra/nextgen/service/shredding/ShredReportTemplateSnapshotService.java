/*
 * Copies a shredding template into a report's template snapshot in two steps that must be called
 * in order. loadTemplate runs outside any transaction and reads the template in its own read-only
 * REPEATABLE READ transaction, so the columns and values come from one database snapshot. The
 * caller then opens its shred transaction and calls snapshot, which requires that transaction to
 * be active and inserts the copy within it, so the snapshot rolls back with the report.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads a shredding template and stores a copy of it as a report's template snapshot. The read runs
 * in its own read-only {@code REPEATABLE READ} transaction so the template is taken from one database
 * snapshot; a missing template throws {@link ShredTemplateNotFoundException}.
 */
@Service
public class ShredReportTemplateSnapshotService {

    private final ShreddingTemplateRepository shreddingTemplateRepository;
    private final ShredReportTemplateRepository shredReportTemplateRepository;
    private final TransactionTemplate consistentReadTransaction;

    public ShredReportTemplateSnapshotService(
            ShreddingTemplateRepository shreddingTemplateRepository,
            ShredReportTemplateRepository shredReportTemplateRepository,
            PlatformTransactionManager transactionManager) {
        this.shreddingTemplateRepository = shreddingTemplateRepository;
        this.shredReportTemplateRepository = shredReportTemplateRepository;
        // A separate TransactionTemplate configured only for this read, so its isolation and
        // read-only settings do not affect other transactions.
        this.consistentReadTransaction = new TransactionTemplate(transactionManager);
        this.consistentReadTransaction.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
        this.consistentReadTransaction.setReadOnly(true);
    }

    public ShreddingTemplateResponse loadTemplate(int workspaceId, int templateId)
            throws ShredTemplateNotFoundException {
        // An active transaction would be joined under the default propagation and its isolation
        // level would not apply, so the call is refused instead of silently reading without the
        // snapshot guarantee.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException(
                    "loadTemplate must run before the shred transaction starts: its REPEATABLE READ"
                            + " snapshot cannot be taken inside an existing transaction");
        }
        // An empty result for this template id in this workspace becomes
        // ShredTemplateNotFoundException carrying the template id.
        return consistentReadTransaction
                .execute(status -> shreddingTemplateRepository.findById(templateId, workspaceId))
                .orElseThrow(() -> new ShredTemplateNotFoundException(templateId));
    }

    /** Writes the snapshot in the caller's transaction, which must already be active. */
    @Transactional(propagation = Propagation.MANDATORY, rollbackFor = Exception.class)
    public void snapshot(int reportId, ShreddingTemplateResponse template) {
        shredReportTemplateRepository.insertSnapshot(reportId, template);
    }
}
