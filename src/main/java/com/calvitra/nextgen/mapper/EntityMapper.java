/*
 * Maps stored rows to the nextgen DTOs: SAM.gov search records to search results, and document
 * rows to document DTOs.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;

import org.jooq.Record;
import org.springframework.beans.BeanUtils;

public final class EntityMapper {

    private EntityMapper() {
    }

    public static OpportunitySearch opportunitySearchRecordToOpportunitySearchDTO(Record record) {
        // Reads the total score first. When it is null, no score object is built at all, even if
        // the per-category score columns hold values.
        Integer score = intOf(record, "score");
        // Reads most columns through fieldOrNull, so a query that leaves a column out yields null.
        // The exception is active, which is read directly and must be present in the record. Date
        // columns are passed on as text.
        return OpportunitySearch.builder()
                .externalId(textOf(record, "sol_number"))
                .noticeId(textOf(record, "notice_id"))
                .title(textOf(record, "title"))
                .departmentAgency(textOf(record, "department_agency"))
                .subTier(textOf(record, "sub_tier"))
                .office(textOf(record, "office"))
                .naics(textOf(record, "naics_code"))
                .classificationCode(textOf(record, "classification_code"))
                .setAside(textOf(record, "set_aside"))
                .noticeType(textOf(record, "type"))
                .createdDate(textOf(record, "created_date"))
                .postedDate(textOf(record, "posted_date"))
                .responseDeadline(textOf(record, "response_deadline"))
                .active(Boolean.TRUE.equals(record.get("active", Boolean.class)))
                .tracked(Boolean.TRUE.equals(fieldOrNull(record, "tracked", Boolean.class)))
                .archived(fieldOrNull(record, "archived_at", Object.class) != null)
                .opportunityId(intOf(record, "opportunity_id"))
                .origin(textOf(record, "origin"))
                .score(score == null ? null : SamGovBusinessAlignmentScore.builder()
                        .totalScore(score)
                        .classificationScore(intOf(record, "classification_code_score"))
                        .contractTypeScore(intOf(record, "type_score"))
                        .setAsideScore(intOf(record, "set_aside_score"))
                        .naicsScore(intOf(record, "naics_code_score"))
                        .departmentAgencyScore(intOf(record, "department_agency_score"))
                        .subTierScore(intOf(record, "sub_tier_score"))
                        .officeScore(intOf(record, "office_score"))
                        .officeLocationScore(intOf(record, "office_location_score"))
                        .placeOfPerformanceScore(intOf(record, "pop_score"))
                        .build())
                .build();
    }

    /**
     * Returns null for a column the record does not contain. jOOQ's record.get by name throws
     * IllegalArgumentException for an unknown field, so this check is needed.
     */
    private static <T> T fieldOrNull(Record record, String name, Class<T> type) {
        return record.field(name) == null ? null : record.get(name, type);
    }

    private static String textOf(Record record, String name) {
        Object value = fieldOrNull(record, name, Object.class);
        // Uses toString so that a column of any type, such as a number or a timestamp, comes back
        // as text. A SQL null stays null.
        return value == null ? null : value.toString();
    }

    private static Integer intOf(Record record, String name) {
        // Leaves the conversion to Integer to jOOQ. An absent column gives null.
        return fieldOrNull(record, name, Integer.class);
    }

    /** Copies every column of the same name; the document content is not carried. */
    public static NextgenDocument nextgenDocumentToNextgenDocumentDTO(
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument document) {
        // A null row maps to null rather than to an empty DTO.
        if (document == null) {
            return null;
        }
        NextgenDocument dto = new NextgenDocument();
        // Spring's copyProperties copies each property whose name matches and that is readable on
        // the source and writable on the target. Target properties with no match keep their
        // constructed values.
        BeanUtils.copyProperties(document, dto);
        return dto;
    }
}
