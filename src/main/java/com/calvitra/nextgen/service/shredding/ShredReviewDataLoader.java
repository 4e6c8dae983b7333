/*
 * Assembles a report's saved review by reading its template and cell values inside one
 * repeatable-read, read-only transaction, then grouping the cells by row and column and resolving
 * people from those same cells. When no template is stored, the legacy fallback supplies the
 * result, both for a full review and for a template-only lookup. The transaction template is
 * configured once in the constructor and reused by every load call, so each call gets its own
 * snapshot.
 */
package com.calvitra.nextgen.service.shredding;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewData;
import com.calvitra.nextgen.repository.shredding.ShredReportCellValueRepository;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Loads the saved Shredding review for a report: the template (or the legacy fallback when none is stored) and its cell
 * values, read from one consistent snapshot, together with the resolved people context.
 */
@Service
public class ShredReviewDataLoader {

    private final ShredReportTemplateRepository shredReportTemplateRepository;
    private final ShredReportCellValueRepository shredReportCellValueRepository;
    private final ShredPeopleResolver shredPeopleResolver;
    private final ShredLegacyReviewFallback shredLegacyReviewFallback;
    // Repeatable-read, read-only transaction so the template and its cell values come from one database snapshot.
    private final TransactionTemplate consistentReadTransaction;

    public ShredReviewDataLoader(ShredReportTemplateRepository shredReportTemplateRepository,
                                 ShredReportCellValueRepository shredReportCellValueRepository,
                                 ShredPeopleResolver shredPeopleResolver,
                                 ShredLegacyReviewFallback shredLegacyReviewFallback,
                                 PlatformTransactionManager transactionManager) {
        this.shredReportTemplateRepository = shredReportTemplateRepository;
        this.shredReportCellValueRepository = shredReportCellValueRepository;
        this.shredPeopleResolver = shredPeopleResolver;
        this.shredLegacyReviewFallback = shredLegacyReviewFallback;
        // Built once and shared by all calls. The isolation, propagation and read-only settings
        // below apply to every execute() made through it.
        this.consistentReadTransaction = new TransactionTemplate(transactionManager);
        this.consistentReadTransaction.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
        // Always runs in its own transaction rather than joining an enclosing one.
        this.consistentReadTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        // Read-only because readStored only queries. Together with repeatable read, the cell query
        // sees the same data state as the template query before it.
        this.consistentReadTransaction.setReadOnly(true);
    }

    /** The saved review for a report, read in one snapshot; legacy reports fall back to the derived report. */
    public ShredReviewData load(int workspaceId, int reportId) {
        // readStored always returns a record, so requireNonNull only turns execute's nullable
        // result into a non-null value and fails fast if that ever changes.
        StoredReviewData stored = Objects.requireNonNull(
                consistentReadTransaction.execute(status -> readStored(reportId)));
        // The fallback runs after the snapshot transaction has finished, so its reads are not part
        // of that snapshot.
        if (stored.template() == null) {
            return shredLegacyReviewFallback.build(workspaceId, reportId);
        }
        // The people resolver works on the cells already loaded, outside the transaction. The
        // grouped map and the resolved people therefore come from the same cell list.
        return new ShredReviewData(stored.template(),
                                   valuesByRow(stored.cells()),
                                   shredPeopleResolver.resolve(stored.template(), stored.cells(), workspaceId));
    }

    /** The saved template for a report, or the legacy template when none is stored. */
    public ShredReportTemplate loadTemplate(int workspaceId, int reportId) {
        // A plain read, not wrapped in consistentReadTransaction. orElseGet calls the fallback
        // only when no template is stored.
        return shredReportTemplateRepository.findByReportId(reportId)
                                            .orElseGet(() -> shredLegacyReviewFallback.template(workspaceId, reportId));
    }

    // The stored reads, gathered so load() receives them from one transaction.
    private record StoredReviewData(ShredReportTemplate template, List<ShredCellValue> cells) {
    }

    private StoredReviewData readStored(int reportId) {
        ShredReportTemplate template = shredReportTemplateRepository.findByReportId(reportId).orElse(null);
        // Without a template, load() ignores the cells, so the cell query is skipped and an empty
        // list stands in.
        if (template == null) {
            return new StoredReviewData(null, List.of());
        }
        return new StoredReviewData(template, shredReportCellValueRepository.findByReportId(reportId));
    }

    // Group the flat cell list by row key, then by column id.
    private static Map<ShredItemKey, Map<Integer, JsonNode>> valuesByRow(List<ShredCellValue> cells) {
        Map<ShredItemKey, Map<Integer, JsonNode>> values = new HashMap<>();
        for (ShredCellValue cell : cells) {
            // Cells sharing a row key and column id overwrite each other, and the last one in list
            // order wins. For example, two cells for row K and column 5 leave only the second
            // value. An empty list yields an empty map.
            values.computeIfAbsent(cell.key(), key -> new HashMap<>()).put(cell.columnId(), cell.value());
        }
        return values;
    }

}
