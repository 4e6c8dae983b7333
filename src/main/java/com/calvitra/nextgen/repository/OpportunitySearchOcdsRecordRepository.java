/*
 * Stores the compiled OCDS records of the UK tender sources (one row per source and ocid, replaced
 * when a newer record is fetched) and searches them for a workspace: full-text keywords, title
 * words, buyer, CPV codes, dates, estimated value in the workspace currency, notice types, stages,
 * statuses and flags, with the workspace's business alignment score and tracked state of each hit.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchOcdsRecordRecord;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsCriteria;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.QueryUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.CaseValueStep;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOnConditionStep;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records are written by source and ocid, and read either raw for sync and scoring jobs or per
 * workspace for search. The workspace reads add that workspace's alignment score row through a
 * left join, and its tracked state through correlated subqueries on the record's ocid.
 */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchOcdsRecordRepository {

    /**
     * Short alias for the record table, so that the long query chains below stay readable.
     */
    private static final com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRecord R = OPPORTUNITY_SEARCH_OCDS_RECORD;
    /**
     * Alignment score table, joined on its ID equal to the record's ID and filtered by workspace,
     * so each row scores one record for one workspace.
     */
    private static final com.calvitra.documentstore.db.tables.OpportunitySearchBusinessAlignmentUkTender BA =
            OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;

    private final DSLContext dslContext;

    /** Replaces the stored record of the same source and ocid, or adds it; the search vector is generated. */
    @Transactional
    public void insertOrUpdate(OpportunitySearchOcdsRecord record) {
        // newRecord copies every pojo property into an attached record and marks each one as
        // changed, including nulls, so the next two lines take columns back out.
        OpportunitySearchOcdsRecordRecord row = dslContext.newRecord(R, record);
        // Unmarking keeps the search vector out of both the INSERT from store() and the UPDATE
        // from set(row), which only writes changed fields, so the database value is never
        // overwritten by the pojo's.
        row.changed(R.SEARCH_VECTOR, false);
        // Without this the INSERT would send the pojo's id, usually null, instead of letting the
        // database assign one, and the UPDATE would rewrite the primary key.
        row.changed(R.ID, false);
        // The limit keeps fetchOne from throwing when duplicate source/ocid rows exist; the first
        // match is then the one updated.
        Integer existingId = dslContext.select(R.ID).from(R)
                .where(R.SOURCE_CODE.eq(record.getSourceCode())).and(R.OCID.eq(record.getOcid()))
                .limit(1).fetchOne(R.ID);
        // New row: createdAt is filled only when the caller left it null, and the generated id is
        // copied back into the caller's pojo so it can be used straight after the call.
        if (existingId == null) {
            if (row.getCreatedAt() == null) {
                row.setCreatedAt(OffsetDateTime.now());
            }
            row.store();
            record.setId(row.getId());
        } else {
            // On replace the original creation time stays, because this column is left out of the
            // UPDATE while every other property overwrites the stored row.
            row.changed(R.CREATED_AT, false);
            dslContext.update(R).set(row).where(R.ID.eq(existingId)).execute();
            record.setId(existingId);
        }
    }

    /**
     * The enum name is what is stored as SOURCE_CODE, and the limit keeps a duplicate from raising
     * an error.
     */
    public Optional<OpportunitySearchOcdsRecord> getBySourceAndOcid(OcdsDataSource source, String ocid) {
        return dslContext.selectFrom(R)
                .where(R.SOURCE_CODE.eq(source.name())).and(R.OCID.eq(ocid))
                .limit(1)
                .fetchOptionalInto(OpportunitySearchOcdsRecord.class);
    }

    /** Stored records of the source for the given ocids, keyed by ocid. */
    public Map<String, OpportunitySearchOcdsRecord> getMapBySourceAndOcids(OcdsDataSource source, Collection<String> ocids) {
        // Insertion order follows the fetch; if two rows share an ocid, the later one replaces the
        // earlier in the map.
        Map<String, OpportunitySearchOcdsRecord> byOcid = new LinkedHashMap<>();
        // A null or empty list returns the empty map without a query, so no IN with no values is
        // ever rendered.
        if (ocids == null || ocids.isEmpty()) {
            return byOcid;
        }
        dslContext.selectFrom(R)
                .where(R.SOURCE_CODE.eq(source.name())).and(R.OCID.in(ocids))
                .fetchInto(OpportunitySearchOcdsRecord.class)
                .forEach(rec -> byOcid.put(rec.getOcid(), rec));
        return byOcid;
    }

    /** One page of the source's records in id order, for batch scoring. */
    public List<OpportunitySearchOcdsRecord> getAllBatchBySource(OcdsDataSource source, int offset, int limit) {
        // Pages are stable because they are ordered by id; for example offset 200 with limit 100
        // returns the 201st to 300th records of the source.
        return dslContext.selectFrom(R)
                .where(R.SOURCE_CODE.eq(source.name()))
                .orderBy(R.ID)
                .limit(limit).offset(offset)
                .fetchInto(OpportunitySearchOcdsRecord.class);
    }

    /** The record with the workspace's score and tracked state, for the detail page. */
    public Optional<OpportunitySearchOcdsDetail> getBySourceAndOcidExtended(OcdsDataSource source, String ocid, int workspaceId) {
        // Both fields are correlated subqueries on this row's ocid, so tracked and archived are
        // worked out in the same round trip as the record.
        Field<Integer> trackedId = trackedOpportunityId(workspaceId);
        Field<OffsetDateTime> trackedArchivedAt = trackedArchivedAt(workspaceId);
        return dslContext.select(R.fields()).select(trackedId, trackedArchivedAt)
                .from(R)
                .where(R.SOURCE_CODE.eq(source.name())).and(R.OCID.eq(ocid))
                .limit(1)
                .fetchOptional(r -> {
                    // into(R) keeps only the record's own columns before mapping, so the two extra
                    // subquery columns cannot clash with DTO properties.
                    OpportunitySearchOcdsDetail detail = r.into(R).into(OpportunitySearchOcdsDetail.class);
                    detail.setTracked(r.get(trackedId) != null);
                    // Archived is true only when the tracked opportunity has an archive time; an
                    // untracked record gets false for both flags.
                    detail.setArchived(r.get(trackedArchivedAt) != null);
                    return detail;
                });
    }

    public List<OpportunitySearchOcdsCompact> findLatestOpportunitySearch(OpportunitySearchOcdsCriteria criteria) {
        Field<Integer> trackedId = trackedOpportunityId(criteria.getWorkspaceId());
        Field<OffsetDateTime> trackedArchivedAt = trackedArchivedAt(criteria.getWorkspaceId());
        // The left join keeps records that have no score for this workspace, and BA.fields() is
        // selected so score() can build the breakdown.
        var query = fromWithScores(criteria.getWorkspaceId(),
                        dslContext.select(R.ID, R.SOURCE_CODE, R.OCID, R.TITLE, R.BUYER_NAME, R.CPV_CODE, R.NOTICE_TYPE,
                                R.STATUS, R.PUBLISHED_DATE, R.SUBMISSION_DEADLINE, R.LATEST_RELEASE_DATE,
                                R.ESTIMATED_VALUE, R.CURRENCY, trackedId, trackedArchivedAt)
                                .select(BA.fields()))
                .where(condition(criteria))
                .orderBy(sort(criteria));
        // Missing paging values default to the first 1000 rows.
        int pageSize = criteria.getPageSize() == null ? 1000 : criteria.getPageSize();
        int offset = criteria.getOffset() == null ? 0 : criteria.getOffset();
        // Published date and deadline are returned as OffsetDateTime.toString() text, keeping
        // their offset, while updatedAt comes from the latest release date with its offset
        // dropped.
        return query.limit(pageSize).offset(offset).fetch(r -> OpportunitySearchOcdsCompact.builder()
                .id(r.get(R.ID))
                .sourceCode(r.get(R.SOURCE_CODE))
                .ocid(r.get(R.OCID))
                .title(r.get(R.TITLE))
                .buyerName(r.get(R.BUYER_NAME))
                .cpvCode(r.get(R.CPV_CODE))
                .noticeType(r.get(R.NOTICE_TYPE))
                .status(r.get(R.STATUS))
                .publishedDate(text(r.get(R.PUBLISHED_DATE)))
                .submissionDeadline(text(r.get(R.SUBMISSION_DEADLINE)))
                .updatedAt(r.get(R.LATEST_RELEASE_DATE) == null ? null : r.get(R.LATEST_RELEASE_DATE).toLocalDateTime())
                .estimatedValue(r.get(R.ESTIMATED_VALUE))
                .currency(r.get(R.CURRENCY))
                .score(score(r))
                .tracked(r.get(trackedId) != null)
                .archivedAt(r.get(trackedArchivedAt))
                .build());
    }

    /**
     * Uses the same join and filter as findLatestOpportunitySearch, without sort or paging, so the
     * total matches the rows that method pages through.
     */
    public Integer countLatestOpportunitySearch(OpportunitySearchOcdsCriteria criteria) {
        return fromWithScores(criteria.getWorkspaceId(), dslContext.select(DSL.count()))
                .where(condition(criteria))
                .fetchOne(0, Integer.class);
    }

    /**
     * The workspace test sits in the ON clause rather than WHERE, so records not scored for this
     * workspace come back with null BA columns instead of being dropped.
     */
    private <T extends Record> SelectOnConditionStep<T> fromWithScores(int workspaceId, org.jooq.SelectSelectStep<T> select) {
        return select.from(R)
                .leftJoin(BA).on(BA.ID.eq(R.ID)).and(BA.WORKSPACE_ID.eq(workspaceId));
    }

    /** Id of the workspace's tracked opportunity of the record, if any. */
    private static Field<Integer> trackedOpportunityId(int workspaceId) {
        // A scalar subquery with limit 1 yields null when the workspace has no tracked opportunity
        // whose OCDS details carry this row's ocid; non-null means tracked.
        return DSL.field(DSL.select(OPPORTUNITY.ID)
                .from(OPPORTUNITY_DETAILS_OCDS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY_DETAILS_OCDS.OCID.eq(R.OCID))
                .limit(1)).as("tracked_opportunity_id");
    }

    /**
     * Same lookup as trackedOpportunityId but returns the archive time. A null here means either
     * not tracked or not archived, so callers read both fields to tell them apart.
     */
    private static Field<OffsetDateTime> trackedArchivedAt(int workspaceId) {
        return DSL.field(DSL.select(OPPORTUNITY.ARCHIVED_AT)
                .from(OPPORTUNITY_DETAILS_OCDS)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY_DETAILS_OCDS.OCID.eq(R.OCID))
                .limit(1)).as("tracked_archived_at");
    }

    /**
     * Returns null when the left join found no score row, or when its total is null; the partial
     * scores are copied as stored and may each be null.
     */
    private static UkTenderBusinessAlignmentScore score(Record r) {
        if (r.get(BA.SCORE) == null) {
            return null;
        }
        return UkTenderBusinessAlignmentScore.builder()
                .totalScore(r.get(BA.SCORE))
                .contractingAuthorityScore(r.get(BA.CONTRACTING_AUTHORITY_SCORE))
                .cpvCodeScore(r.get(BA.CPV_CODE_SCORE))
                .noticeTypeScore(r.get(BA.NOTICE_TYPE_SCORE))
                .suitabilityScore(r.get(BA.SUITABILITY_SCORE))
                .estimatedValueScore(r.get(BA.ESTIMATED_VALUE_SCORE))
                .deliveryRegionScore(r.get(BA.DELIVERY_REGION_SCORE))
                .localityScore(r.get(BA.LOCALITY_SCORE))
                .countryScore(r.get(BA.COUNTRY_SCORE))
                .buyerTypeScore(r.get(BA.BUYER_TYPE_SCORE))
                .procedureTypeScore(r.get(BA.PROCEDURE_TYPE_SCORE))
                .build();
    }

    /**
     * Every criterion adds a predicate only when it is present and non-empty, and all predicates
     * are ANDed; with none, noCondition renders no WHERE filter at all.
     */
    private static Condition condition(OpportunitySearchOcdsCriteria c) {
        List<Condition> parts = new ArrayList<>();
        if (c.getSourceCode() != null && !c.getSourceCode().isBlank()) {
            parts.add(R.SOURCE_CODE.eq(c.getSourceCode()));
        }
        // QueryUtils returns raw SQL text that names the columns with this table prefix, or null
        // when there is nothing to search, which skips the filter.
        String keywords = QueryUtils.buildKeywordSearchCondition("opportunity_search_ocds_record.", c.getKeywords());
        if (keywords != null) {
            parts.add(DSL.condition(keywords));
        }
        String titles = QueryUtils.buildTitleSearchCondition("opportunity_search_ocds_record.", c.getTitles());
        if (titles != null) {
            parts.add(DSL.condition(titles));
        }
        if (c.getBuyerName() != null && !c.getBuyerName().isBlank()) {
            parts.add(R.BUYER_NAME.containsIgnoreCase(c.getBuyerName().trim()));
        }
        // Each code matches as a prefix of the main CPV code or of any additional code, and codes
        // are ORed; for example "4521" matches a record whose main code is "45210000" or whose
        // additional codes include it.
        if (c.getCpvCodes() != null && !c.getCpvCodes().isEmpty()) {
            parts.add(DSL.or(c.getCpvCodes().stream()
                    .map(code -> R.CPV_CODE.startsWith(code.trim())
                            .or(DSL.condition("exists (select 1 from unnest({0}) as cpv where cpv like {1})",
                                    R.ADDITIONAL_CPV_CODES, DSL.val(code.trim() + "%"))))
                    .toList()));
        }
        // Each bound is inclusive and optional, so giving only the lower bound leaves the range
        // open-ended.
        range(parts, R.PUBLISHED_DATE, c.getPublishedFrom(), c.getPublishedTo());
        range(parts, R.LATEST_RELEASE_DATE, c.getLastUpdatedFrom(), c.getLastUpdatedTo());
        range(parts, R.SUBMISSION_DEADLINE, c.getSubmissionDeadlineFrom(), c.getSubmissionDeadlineTo());
        // The bounds are compared with the converted value, so they are in the workspace currency.
        // A null estimated value makes both comparisons null, so such records drop out whenever a
        // bound is set.
        Field<BigDecimal> value = convertedValue(c.getConversionRates());
        if (c.getEstimatedValueFrom() != null) {
            parts.add(value.ge(c.getEstimatedValueFrom()));
        }
        if (c.getEstimatedValueTo() != null) {
            parts.add(value.le(c.getEstimatedValueTo()));
        }
        if (c.getNoticeTypeCodes() != null && !c.getNoticeTypeCodes().isEmpty()) {
            parts.add(R.NOTICE_TYPE.in(c.getNoticeTypeCodes()));
        }
        if (c.getProcurementStages() != null && !c.getProcurementStages().isEmpty()) {
            parts.add(R.PROCUREMENT_STAGE.in(c.getProcurementStages()));
        }
        if (c.getStatuses() != null && !c.getStatuses().isEmpty()) {
            parts.add(R.STATUS.in(c.getStatuses()));
        }
        // The criteria hold comma-separated text, which CSVUtils splits into values for the IN
        // lists.
        List<String> buyerTypes = CSVUtils.getCsvValues(c.getBuyerTypes());
        if (buyerTypes != null && !buyerTypes.isEmpty()) {
            parts.add(R.BUYER_TYPE.in(buyerTypes));
        }
        List<String> buyerRegions = CSVUtils.getCsvValues(c.getBuyerRegions());
        if (buyerRegions != null && !buyerRegions.isEmpty()) {
            parts.add(R.BUYER_REGION.in(buyerRegions));
        }
        List<String> deliveryRegions = CSVUtils.getCsvValues(c.getDeliveryRegions());
        if (deliveryRegions != null && !deliveryRegions.isEmpty()) {
            // PostgreSQL array overlap: the record matches when any of its delivery regions is in
            // the list, e.g. regions {A,B} against the list "B,C" matches.
            parts.add(DSL.condition("{0} && {1}::text[]", R.DELIVERY_REGION, DSL.val(deliveryRegions.toArray(String[]::new))));
        }
        if (c.getProcedureType() != null && !c.getProcedureType().isBlank()) {
            parts.add(R.PROCEDURE_TYPE.eq(c.getProcedureType()));
        }
        // Case-insensitive substring match on the main reference, or on any entry of the
        // references array via ILIKE, with the trimmed text wrapped in %.
        if (c.getTenderReference() != null && !c.getTenderReference().isBlank()) {
            parts.add(R.TENDER_REFERENCE.containsIgnoreCase(c.getTenderReference().trim())
                    .or(DSL.condition("exists (select 1 from unnest({0}) as ref where ref ilike {1})",
                            R.ALL_TENDER_REFERENCES, DSL.val("%" + c.getTenderReference().trim() + "%"))));
        }
        // The flag is stored as text. True matches "true" in any case, while false matches null or
        // any other text, so unknown rows count as not above threshold.
        if (c.getAboveThreshold() != null) {
            parts.add(c.getAboveThreshold() ? R.ABOVE_THRESHOLD.equalIgnoreCase("true")
                    : R.ABOVE_THRESHOLD.isNull().or(R.ABOVE_THRESHOLD.notEqualIgnoreCase("true")));
        }
        // Null counts as no framework agreement, so false returns both false and null rows.
        if (c.getFrameworkAgreement() != null) {
            parts.add(c.getFrameworkAgreement() ? R.FRAMEWORK_AGREEMENT.isTrue()
                    : R.FRAMEWORK_AGREEMENT.isNull().or(R.FRAMEWORK_AGREEMENT.isFalse()));
        }
        return parts.isEmpty() ? DSL.noCondition() : DSL.and(parts);
    }

    private static void range(List<Condition> parts, Field<OffsetDateTime> field, OffsetDateTime from, OffsetDateTime to) {
        if (from != null) {
            parts.add(field.ge(from));
        }
        if (to != null) {
            parts.add(field.le(to));
        }
    }

    /** The estimated value in the workspace currency: times the rate of its currency (1 when unknown). */
    private static Field<BigDecimal> convertedValue(Map<String, BigDecimal> rates) {
        // Without rates the raw value is compared and sorted, so mixed currencies are treated as
        // one.
        if (rates == null || rates.isEmpty()) {
            return R.ESTIMATED_VALUE;
        }
        // Keys and currency are both upper-cased, so matching ignores case. For example, rates
        // {usd: 0.8} turn 1000 USD into 800, while a currency missing from the map, or null, keeps
        // its value.
        CaseValueStep<String> byCurrency = DSL.case_(DSL.upper(R.CURRENCY));
        org.jooq.CaseWhenStep<String, BigDecimal> cases = null;
        for (Map.Entry<String, BigDecimal> rate : rates.entrySet()) {
            cases = cases == null ? byCurrency.when(rate.getKey().toUpperCase(), DSL.val(rate.getValue()))
                    : cases.when(rate.getKey().toUpperCase(), DSL.val(rate.getValue()));
        }
        // cases is non-null here because the map is non-empty; the otherwise branch multiplies
        // unmatched currencies by one.
        return R.ESTIMATED_VALUE.mul(cases.otherwise(BigDecimal.ONE));
    }

    private static List<SortField<?>> sort(OpportunitySearchOcdsCriteria c) {
        // Any order other than DESC, including null, sorts ascending.
        boolean desc = c.getSortOrder() == SortDirection.DESC;
        // A null or unrecognised column falls back to published date.
        String column = c.getSortColumn() == null ? "publishedDate" : c.getSortColumn();
        Field<?> field = switch (column) {
            case "title" -> R.TITLE;
            case "buyerName" -> R.BUYER_NAME;
            case "cpvCode" -> R.CPV_CODE;
            case "noticeType" -> R.NOTICE_TYPE;
            case "status" -> R.STATUS;
            case "submissionDeadline" -> R.SUBMISSION_DEADLINE;
            case "updatedAt" -> R.LATEST_RELEASE_DATE;
            // Sorting uses the same converted value as the filter, so the order agrees with the
            // value bounds.
            case "estimatedValue" -> convertedValue(c.getConversionRates());
            case "businessAlignmentScore", "strongestMatch" -> BA.SCORE;
            default -> R.PUBLISHED_DATE;
        };
        // strongestMatch always sorts descending whatever the requested order, while
        // businessAlignmentScore follows it. In both directions unscored records go last.
        boolean strongest = "strongestMatch".equals(column);
        SortField<?> primary = strongest || desc ? field.desc().nullsLast() : field.asc().nullsLast();
        // Descending id breaks ties so that equal sort values keep a fixed order across pages.
        return List.of(primary, R.ID.desc());
    }

    private static String text(OffsetDateTime value) {
        return value == null ? null : value.toString();
    }
}
