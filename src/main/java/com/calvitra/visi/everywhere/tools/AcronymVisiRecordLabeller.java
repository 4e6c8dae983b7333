/*
 * Turns acronym-report records into display labels keyed by record. labelsFor splits the records
 * by owner type and collects each group's numeric report ids. It then fetches names with one
 * workspace-scoped repository query per owner type, skipping the query when a group is empty. Each
 * result row becomes an owner-and-report label, stored under the record key built from owner type,
 * owner id and report id. Callers can therefore find a label with the same key they derive from
 * their own record.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAcronymReportRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.visi.everywhere.service.VisiRecordLabeller;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Labels an acronym report by its owner: the proposal or misc analysis it belongs to. */
@Component
@RequiredArgsConstructor
public class AcronymVisiRecordLabeller implements VisiRecordLabeller {

    private static final String SEPARATOR = " \u00b7 ";

    private final AcronymReportRepository acronymReportRepository;
    private final MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository;

    @Override
    public String pageId() {
        return AcronymVisiPage.PAGE_ID;
    }

    @Override
    public Map<String, String> labelsFor(int workspaceId, Collection<Map<String, String>> records) {
        var labels = new HashMap<String, String>();
        // A record whose owner type is missing or unknown belongs to neither group and gets no
        // label.
        addProposalLabels(labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.PROPOSAL));
        addMiscAnalysisLabels(labels, workspaceId, reportIdsOwnedBy(records, EntityTypeEnum.MISC_ANALYSIS));
        return labels;
    }

    private void addProposalLabels(Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
        if (reportIds.isEmpty()) {
            return;
        }
        for (var name : acronymReportRepository.fetchProposalAcronymReportNames(workspaceId, reportIds)) {
            put(labels, EntityTypeEnum.PROPOSAL, name.proposalId(), name.reportId(),
                    name.proposalTitle(), name.reportName());
        }
    }

    private void addMiscAnalysisLabels(Map<String, String> labels, int workspaceId, Set<Integer> reportIds) {
        if (reportIds.isEmpty()) {
            return;
        }
        for (var name : miscAnalysisAcronymReportRepository
                .fetchMiscAnalysisAcronymReportNames(workspaceId, reportIds)) {
            put(labels, EntityTypeEnum.MISC_ANALYSIS, name.miscAnalysisId(), name.reportId(),
                    name.miscAnalysisName(), name.reportName());
        }
    }

    /** The report ids among {@code records} that are owned by {@code ownerType}. */
    private static Set<Integer> reportIdsOwnedBy(Collection<Map<String, String>> records, EntityTypeEnum ownerType) {
        Set<Integer> reportIds = new LinkedHashSet<>();
        for (var row : records) {
            // Skipped here are rows with another owner type and rows whose type is blank or
            // unknown, for which ownerTypeOf returns null. Report ids that are not integers are
            // dropped too, and the set collapses duplicates.
            if (ownerType != ownerTypeOf(row)) {
                continue;
            }
            Integer reportId = asId(row.get("reportId"));
            if (reportId != null) {
                reportIds.add(reportId);
            }
        }
        return reportIds;
    }

    private static void put(Map<String, String> labels, EntityTypeEnum ownerType,
            Integer ownerId, Integer reportId, String ownerName, String reportName) {
        String label = labelOf(ownerName, reportName);
        if (label != null) {
            // The key uses the owner id from the repository row, not from the caller's record. A
            // record whose ownerId differs from the report's stored owner therefore does not find
            // this label.
            labels.put(recordKeyOf(ownerType, ownerId, reportId), label);
        }
    }

    private static String recordKeyOf(EntityTypeEnum ownerType, Integer ownerId, Integer reportId) {
        return VisiRecordLabeller.recordKey(Map.of(
                AcronymVisiPage.OWNER_TYPE_PARAM, ownerType.name(),
                AcronymVisiPage.OWNER_ID_PARAM, String.valueOf(ownerId),
                AcronymVisiPage.REPORT_ID_PARAM, String.valueOf(reportId)));
    }

    private static EntityTypeEnum ownerTypeOf(Map<String, String> row) {
        String declared = StringUtils.trimToNull(row.get(AcronymVisiPage.OWNER_TYPE_PARAM));
        if (declared == null) {
            return null;
        }
        try {
            // Upper-casing with Locale.ROOT lets "proposal" or "Proposal" resolve, whatever the
            // server's default locale is.
            return EntityTypeEnum.valueOf(declared.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String labelOf(String ownerName, String reportName) {
        String owner = StringUtils.trimToEmpty(ownerName);
        String report = StringUtils.trimToEmpty(reportName);
        if (owner.isEmpty()) {
            // For example, owner "Bid A" with report "Draft" gives "Bid A · Draft", a report name
            // alone gives "Draft", and two blank names give null, in which case put stores
            // nothing.
            return report.isEmpty() ? null : report;
        }
        return report.isEmpty() ? owner : owner + SEPARATOR + report;
    }

    private static Integer asId(String raw) {
        try {
            // Surrounding spaces are trimmed, so " 42 " parses as 42. Text that is not numeric, or
            // is outside the int range, yields null instead of failing the whole batch.
            return raw == null ? null : Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
