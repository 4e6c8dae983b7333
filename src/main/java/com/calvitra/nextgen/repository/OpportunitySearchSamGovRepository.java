/*
 * Keeps the opportunity search table (SAM.gov and PIEE rows keyed by notice_id) loaded and answers
 * searches over it, using jOOQ and hand-built PostgreSQL SQL. On ingest, insertBatch copies
 * records as CSV into a session temp table and moves them into opportunity_search_sam_gov.
 * fillInPieeVersionsFromSamGov then runs ordered UPDATE steps under an advisory lock to line PIEE
 * rows up with their SAM.gov versions, and refreshOpportunitySearchAllSamGovView rebuilds the
 * materialized view that searches, filter lists and scoring batches read. The static SQL strings
 * are built at class initialisation in textual order, so a constant must stay declared above any
 * constant that formats it in.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.common.enums.SortDirection;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchSamGovRecord;
import com.calvitra.nextgen.domain.OpportunitySearchCriteria;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.enums.OpportunitySearchOrigin;
import com.calvitra.nextgen.enums.OpportunitySearchSourceScope;
import com.calvitra.nextgen.mapper.EntityMapper;
import com.calvitra.nextgen.util.PgCopyCsvWriter;
import com.calvitra.utils.QueryUtils;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.postgresql.PGConnection;
import org.springframework.stereotype.Repository;

/**
 * Holds no state besides the injected DSLContext; each method issues its own statements, so
 * transaction scope comes from the caller, which matters for the advisory lock and for the
 * concurrent index builds.
 */
@Slf4j
@Repository
public class OpportunitySearchSamGovRepository {

    /**
     * These names go straight into SQL: as sort columns in buildLatestOpportunitySearchSorter and
     * as derived-table aliases in the distinct-value queries. They must match column names
     * exactly.
     */
    public static final String TITLE = "title";
    public static final String DEPARTMENT_AGENCY = "department_agency";
    public static final String CREATED_DATE = "created_date";
    public static final String SET_ASIDE = "set_aside";

    /**
     * Compared case-insensitively after trimming, so any casing of this text is left out of the
     * set-aside list.
     */
    private static final String NO_SET_ASIDE_USED = "No Set aside used";

    /**
     * Appended to every search ORDER BY so that rows with equal sort keys still come back in a
     * fixed order. Without it, LIMIT/OFFSET paging could repeat or skip rows between pages.
     */
    private static final String SORT_TIE_BREAKER =
            ", " + QueryUtils.protect("notice_id") + ", " + QueryUtils.protect("sol_number");
    /**
     * Built once from the score and posted_date column names; used as-is, ignoring the requested
     * sort direction.
     */
    private static final String STRONGEST_MATCH_SORT =
            QueryUtils.strongestMatchSort("score", "posted_date") + SORT_TIE_BREAKER;

    // Columns selected from the joined CTE for the latest-search results.
    private static final String OPPORTUNITY_SEARCH_COLUMNS = """
        j.sol_number, j.title, j.naics_code, j.sub_tier, j.office, j.base_type, j.department_agency,
        j.posted_date, j.created_date, j.response_deadline_detail, j.set_aside, j.classification_code,
        j.type, j.active, j.tracked, j.bestfit, j.archived_at, j.opportunity_id, j.details_id, j.details_external_id,
        j.response_deadline, j.pop_street_address, j.pop_city, j.pop_state, j.pop_zip, j.awardee,
        j.primary_contact_title, j.primary_contact_fullname, j.primary_contact_email,
        j.secondary_contact_title, j.secondary_contact_fullname, j.secondary_contact_email,
        j.organization_type, j.state, j.city, j.zip_code, j.country_code, j.additional_info_link, j.link, j.description,
        j.origin, j.piee_notice_id,
        j.score, j.classification_code_score, j.type_score, j.set_aside_score,
        j.naics_code_score, j.department_agency_score, j.sub_tier_score, j.office_score,
        j.office_location_score, j.pop_score
        """;

    // Columns read by the scoring batches.
    private static final Field<?>[] SCORING_FIELDS = new Field<?>[] {
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, Tables.OPPORTUNITY_SEARCH_SAM_GOV.CLASSIFICATION_CODE,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.TYPE, Tables.OPPORTUNITY_SEARCH_SAM_GOV.SET_ASIDE,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE, Tables.OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.SUB_TIER, Tables.OPPORTUNITY_SEARCH_SAM_GOV.OFFICE,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.CITY, Tables.OPPORTUNITY_SEARCH_SAM_GOV.STATE,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.COUNTRY_CODE, Tables.OPPORTUNITY_SEARCH_SAM_GOV.ZIP_CODE,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.POP_STREET_ADDRESS, Tables.OPPORTUNITY_SEARCH_SAM_GOV.POP_CITY,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.POP_STATE, Tables.OPPORTUNITY_SEARCH_SAM_GOV.POP_ZIP,
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.POP_COUNTRY
    };

    /**
     * The only dependency; every query and statement, including the raw JDBC work in insertBatch,
     * goes through it.
     */
    private final DSLContext dslContext;

    public OpportunitySearchSamGovRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Builds a record attached to the context from the POJO and inserts one row. Unlike
     * insertBatch, it sets no default origin and has no conflict handling, so an existing
     * notice_id makes the insert fail on the unique key that the ON CONFLICT (notice_id)
     * statements below depend on.
     */
    public void insertOpportunitySearch(OpportunitySearchSamGov opportunitySearch) {
        OpportunitySearchSamGovRecord opportunitySearchRecord =
                dslContext.newRecord(Tables.OPPORTUNITY_SEARCH_SAM_GOV, opportunitySearch);
        opportunitySearchRecord.insert();
    }

    /**
     * TRUNCATE ... CASCADE also empties every table with a foreign key to this one. Any failure is
     * rethrown as a checked SQLException with the cause kept.
     */
    public void deleteAllOpportunitySearch() throws SQLException {
        try {
            dslContext.truncate(Tables.OPPORTUNITY_SEARCH_SAM_GOV).cascade().execute();
        } catch (Exception e) {
            throw new SQLException("Error deleting all opportunity search", e);
        }
    }

    /**
     * Deletes every row ingested from the given source file.
     */
    public void deleteBySourceFile(String sourceFile) throws SQLException {
        // Removes only rows whose source_file equals the argument. Errors are wrapped in
        // SQLException, with the file name in the message.
        try {
            dslContext.deleteFrom(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                .where(Tables.OPPORTUNITY_SEARCH_SAM_GOV.SOURCE_FILE.eq(sourceFile))
                .execute();
        } catch (Exception e) {
            throw new SQLException("Error deleting opportunity search for source file " + sourceFile, e);
        }
    }

    /**
     * Rebuilds the view without CONCURRENTLY, so PostgreSQL blocks reads of the view until the
     * refresh ends. Searches, filter lists and isDisplayableWinner see newly inserted or filled-in
     * rows only after this runs. The elapsed time is logged in milliseconds.
     */
    public void refreshOpportunitySearchAllSamGovView() {
        var startTime = Calendar.getInstance().getTimeInMillis();
        dslContext.execute("""
                REFRESH MATERIALIZED VIEW opportunity_search_all_sam_gov""");
        log.info("Refreshed materialized view opportunity_search_all_sam_gov: {}ms",
            Calendar.getInstance().getTimeInMillis() - startTime);
    }

    /**
     * Bulk-inserts {@code batch} via {@code COPY FROM STDIN}, skipping rows whose notice_id already exists.
     *
     * @return the number of rows inserted
     */
    public int insertBatch(List<OpportunitySearchSamGovRecord> batch) {
        // Defaults to keeping existing rows, so a re-sent notice_id is skipped and not counted.
        return insertBatch(batch, false);
    }

    /**
     * Bulk-inserts {@code batch} via {@code COPY FROM STDIN} into a temporary staging table, then moves the rows
     * into opportunity_search_sam_gov.
     *
     * @param overwriteOnConflict {@code true} overwrites existing rows with the same notice_id,
     *        {@code false} leaves them untouched
     * @return the number of rows affected
     */
    public int insertBatch(List<OpportunitySearchSamGovRecord> batch, boolean overwriteOnConflict) {
        // Returns before touching the database for a null or empty batch.
        if (batch == null || batch.isEmpty()) {
            return 0;
        }
        // Rows without an origin are treated as SAM.gov rows.
        batch.stream()
            .filter(opportunity -> opportunity.getOrigin() == null)
            .forEach(opportunity -> opportunity.setOrigin(SAM_GOV));
        // Origins are set before serialising so the default reaches the CSV. The records in the
        // caller's list are changed in place. Values are written in INSERT_FIELDS order, which is
        // the column order COPY_STAGING_SQL declares.
        String copyCsv = PgCopyCsvWriter.toCsv(batch, INSERT_FIELDS);
        // The DO UPDATE form keeps one staged row per notice_id because PostgreSQL rejects an ON
        // CONFLICT DO UPDATE that would update the same row twice in one statement. DO NOTHING has
        // no such limit.
        String insertSql = overwriteOnConflict ? INSERT_FROM_STAGING_DO_UPDATE : INSERT_FROM_STAGING_DO_NOTHING;
        // Every step runs on the same JDBC connection. That is required because a temp table
        // exists only in the session that created it, and another pooled connection would not see
        // it.
        return dslContext.connectionResult(connection -> {
            try (Statement statement = connection.createStatement()) {
                // Clears a staging table left in this session by an earlier call that failed
                // before its final drop, so CREATE does not fail on an existing name.
                statement.execute(DROP_STAGING_SQL);
                // LIKE copies column names, types and NOT NULL, but not the unique key, so the
                // staging table accepts duplicate notice_ids within one batch.
                statement.execute(CREATE_STAGING_SQL);
            }
            // Needs the pool's connection to wrap a PgJDBC connection. Otherwise unwrap throws,
            // and nothing has been copied yet.
            var copyManager = connection.unwrap(PGConnection.class).getCopyAPI();
            // Streams the whole CSV string built above, in one COPY, into the staging table.
            copyManager.copyIn(COPY_STAGING_SQL, new StringReader(copyCsv));
            int affected;
            try (Statement statement = connection.createStatement()) {
                // The update count is rows inserted, plus rows updated in the DO UPDATE form.
                // Example: 3 staged rows, 1 of them already present, give 2 with DO NOTHING and 3
                // with DO UPDATE.
                affected = statement.executeUpdate(insertSql);
            }
            try (Statement statement = connection.createStatement()) {
                // Reached only when every earlier step succeeded. After a failure the table stays
                // until the session ends or the next call's first drop.
                statement.execute(DROP_STAGING_SQL);
            }
            return affected;
        });
    }

    // Latest-version order: newest posting day in US Eastern time first, PIEE before SAM.gov on the same day,
    // then newest posting time, then highest notice_id.
    private static final Field<OffsetDateTime> VERSION_POSTED =
        DSL.coalesce(Tables.OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE, Tables.OPPORTUNITY_SEARCH_SAM_GOV.CREATED_DATE);
    /**
     * Converts the posting instant to New York local time before taking the date. Example: a
     * version posted at 02:00 UTC falls on the previous Eastern day (UTC-4 or UTC-5), so it ranks
     * with that earlier day's versions.
     */
    private static final Field<LocalDate> VERSION_EASTERN_DAY =
        DSL.field("(({0} AT TIME ZONE 'America/New_York')::date)", LocalDate.class, VERSION_POSTED);
    /**
     * Package-visible so other code can rank versions the same way. Example: on one Eastern day, a
     * PIEE version posted at 09:00 outranks a SAM.gov version posted at 15:00, because the origin
     * test comes before the time. The boolean sorts true first under DESC.
     */
    static final List<SortField<?>> LATEST_VERSION_ORDER = List.of(
        VERSION_EASTERN_DAY.desc().nullsLast(),
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN.eq(OpportunitySearchOrigin.PIEE.name()).desc(),
        VERSION_POSTED.desc().nullsLast(),
        Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.desc());

    /**
     * Advisory-lock key pair serializing PIEE fill-in runs.
     */
    private static final int PIEE_FILL_IN_LOCK_NAMESPACE = 1346979141;
    /**
     * Together with the namespace, forms the two-integer key pg_advisory_xact_lock takes. Any
     * other session using the same pair waits on the same lock.
     */
    private static final int PIEE_FILL_IN_LOCK_KEY = 1;

    /**
     * Stored in the origin column as the enum constant names. These must be declared above the SQL
     * constants below that format them in.
     */
    private static final String PIEE = OpportunitySearchOrigin.PIEE.name();
    private static final String SAM_GOV = OpportunitySearchOrigin.SAM_GOV.name();
    /**
     * source_file value of the rows from the active SAM.gov file. Only those rows are used when
     * choosing SAM.gov spellings and DoDAAC agencies.
     */
    private static final String ACTIVE_SAM_GOV_FILE = "sam_gov_active.csv";

    /** Runs the PIEE version fill-in when PIEE rows exist. */
    public void fillInPieeVersionsFromSamGovIfPresent() {
        // Skips the whole fill-in, lock included, when no row has PIEE origin.
        if (dslContext.fetchExists(
            Tables.OPPORTUNITY_SEARCH_SAM_GOV,
            Tables.OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN.eq(PIEE))) {
            fillInPieeVersionsFromSamGov();
        }
    }

    /**
     * Takes a transaction-scoped advisory lock so that PIEE fill-in runs do not overlap.
     */
    public void lockPieeFillIn() {
        // PostgreSQL holds this lock until the surrounding transaction ends, so callers must run
        // the fill-in inside one transaction. Under autocommit, the lock would be released as soon
        // as this statement finished.
        dslContext.execute("SELECT pg_advisory_xact_lock(?, ?)", PIEE_FILL_IN_LOCK_NAMESPACE, PIEE_FILL_IN_LOCK_KEY);
    }

    /**
     * Aligns PIEE rows with their SAM.gov counterparts: solicitation numbers, created dates, SAM.gov facts,
     * agency by DoDAAC, and finally stamps PIEE ids onto the SAM.gov versions.
     */
    public void fillInPieeVersionsFromSamGov() {
        // The order matters. The lock comes first. Solicitation numbers are aligned before the
        // later steps because those steps match PIEE and SAM.gov rows by exact sol_number
        // equality. The agency step relies on the aligned numbers to tell which solicitations are
        // PIEE-only.
        lockPieeFillIn();
        // Refreshes planner statistics, which can be stale after bulk loading, before the heavy
        // joins. It reports no row count.
        runFillInStep("analyze", "ANALYZE opportunity_search_sam_gov");
        // Matching uppercases and removes hyphens, so "ab-12" and "AB12" both normalise to "AB12".
        // The PIEE row takes the spelling of the newest matching version in the active file. The
        // same statement also renames external_id on tracked SAM.gov opportunity and proposal
        // details that used the old spelling, but the logged count covers only the search rows.
        runFillInStep("align solicitation numbers", ALIGN_PIEE_SOL_NUMBERS_TO_SAM_GOV);
        // Each PIEE row gets the earliest COALESCE(created_date, posted_date) among SAM.gov
        // versions with its number. Example: versions created on day 3 and day 7 give day 3. With
        // no SAM.gov version, the row falls back to its own posted_date.
        runFillInStep("set created dates", SET_PIEE_CREATED_DATES);
        // For each PIEE row, picks one SAM.gov version: versions dated on or before the PIEE row
        // first, then the newest, then the highest notice_id. Example: a PIEE row on day 5 with
        // versions on days 2 and 8 takes day 2; with only day 8, it takes day 8. active becomes an
        // OR, NAICS and classification are replaced only when 'UNKNOWN', and the COALESCEd fields
        // keep PIEE values that are present.
        runFillInStep("copy SAM.gov facts", COPY_SAM_GOV_FACTS_ONTO_PIEE);
        // Touches only PIEE rows whose number has no SAM.gov version. Each takes the (sub_tier,
        // cgac, fpds_code) combination seen most often for its aac_code among active-file SAM.gov
        // rows with a sub_tier. Rows whose aac_code is absent from that file are left unchanged.
        runFillInStep("agency by DoDAAC", COPY_AGENCY_BY_DODAAC_ONTO_PIEE_ONLY);
        // Copies the piee_notice_id of the PIEE row with the highest notice_id for each number
        // onto every SAM.gov version. IS DISTINCT FROM skips rows that already carry that value,
        // so a rerun with no changes reports zero rows.
        runFillInStep("stamp PIEE ids", STAMP_PIEE_ID_ONTO_SAM_GOV_VERSIONS);
    }

    /**
     * Logs the update count the driver returns. For a WITH ... UPDATE statement, PostgreSQL
     * reports only rows changed by the final UPDATE, not by data-modifying CTEs. Time is taken
     * with nanoTime and shown in whole milliseconds.
     */
    private void runFillInStep(String step, String sql) {
        long started = System.nanoTime();
        int rows = dslContext.execute(sql);
        log.info("PIEE fill-in '{}' updated {} row(s) in {} ms",
            step, rows, (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Renames PIEE solicitation numbers that differ from the active SAM.gov file's only by case or hyphens to the
     * SAM.gov spelling, and updates the tracked opportunity and proposal details that refer to the old number.
     */
    private static final String ALIGN_PIEE_SOL_NUMBERS_TO_SAM_GOV = """
            WITH piee AS MATERIALIZED (
                SELECT notice_id, sol_number, upper(replace(sol_number, '-', '')) AS normalised
                  FROM opportunity_search_sam_gov
                 WHERE origin = '%2$s'),
            sam AS MATERIALIZED (
                SELECT DISTINCT ON (normalised) normalised, sol_number
                  FROM (SELECT sol_number, COALESCE(posted_date, created_date) AS version_date,
                               upper(replace(sol_number, '-', '')) AS normalised
                          FROM opportunity_search_sam_gov
                         WHERE origin = '%1$s' AND source_file = '%3$s') candidates
                 WHERE normalised IN (SELECT normalised FROM piee)
                 ORDER BY normalised, version_date DESC NULLS LAST),
            renames AS MATERIALIZED (
                SELECT piee.notice_id, piee.sol_number AS old_sol, sam.sol_number AS new_sol
                  FROM piee
                  JOIN sam ON sam.normalised = piee.normalised
                 WHERE piee.sol_number <> sam.sol_number),
            tracked_opportunities AS (
                UPDATE opportunity_details_sam_gov d
                   SET external_id = r.new_sol
                  FROM (SELECT DISTINCT old_sol, new_sol FROM renames) r, opportunity o
                 WHERE d.external_id = r.old_sol
                   AND o.id = d.opportunity_id
                   AND o.opportunity_source = '%1$s'
                RETURNING d.id),
            tracked_proposals AS (
                UPDATE proposal_details_sam_gov pd
                   SET external_id = r.new_sol
                  FROM (SELECT DISTINCT old_sol, new_sol FROM renames) r, proposal pr, opportunity o
                 WHERE pd.external_id = r.old_sol
                   AND pr.id = pd.proposal_id
                   AND o.id = pr.opportunity_id
                   AND o.opportunity_source = '%1$s'
                RETURNING pd.id)
            UPDATE opportunity_search_sam_gov p
               SET sol_number = r.new_sol
              FROM renames r
             WHERE p.notice_id = r.notice_id
            """.formatted(SAM_GOV, PIEE, ACTIVE_SAM_GOV_FILE);

    /**
     * Shared CTEs: the solicitation numbers PIEE published, and every SAM.gov version of them.
     */
    private static final String PIEE_SOLICITATIONS_CTE = """
            piee_sols AS MATERIALIZED (
                SELECT DISTINCT sol_number FROM opportunity_search_sam_gov WHERE origin = '%2$s'),
            sam_versions AS MATERIALIZED (
                SELECT s.notice_id, s.sol_number, s.posted_date, s.created_date, s.active, s.naics_code,
                       s.classification_code, s.department_agency, s.cgac, s.sub_tier, s.fpds_code, s.link,
                       s.additional_info_link, s.award_number, s.award_date, s.award_amount, s.awardee,
                       s.archive_date, s.office, s.archive_type,
                       s.pop_street_address, s.pop_city, s.pop_state, s.pop_zip, s.pop_country,
                       s.primary_contact_title, s.primary_contact_fullname, s.primary_contact_email,
                       s.primary_contact_phone, s.primary_contact_fax, s.secondary_contact_title,
                       s.secondary_contact_fullname, s.secondary_contact_email, s.secondary_contact_phone,
                       s.secondary_contact_fax, s.state, s.city, s.zip_code, s.country_code
                  FROM opportunity_search_sam_gov s
                  JOIN piee_sols ps ON ps.sol_number = s.sol_number
                 WHERE s.origin = '%1$s')""".formatted(SAM_GOV, PIEE);

    /**
     * PIEE rows take the earliest created date of their SAM.gov versions, falling back to their own posted date.
     */
    private static final String SET_PIEE_CREATED_DATES = """
            WITH %3$s,
            oldest AS MATERIALIZED (
                SELECT sol_number, MIN(COALESCE(created_date, posted_date)) AS created
                  FROM sam_versions
                 GROUP BY sol_number)
            UPDATE opportunity_search_sam_gov p
               SET created_date = COALESCE((SELECT o.created FROM oldest o WHERE o.sol_number = p.sol_number),
                                           p.posted_date)
             WHERE p.origin = '%2$s'
            """.formatted(SAM_GOV, PIEE, PIEE_SOLICITATIONS_CTE);

    /**
     * Each PIEE row takes its facts from the latest SAM.gov version posted on or before it (otherwise the latest
     * one); some PIEE values are kept where they are present.
     */
    private static final String COPY_SAM_GOV_FACTS_ONTO_PIEE = """
            WITH %3$s,
            source AS MATERIALIZED (
                SELECT p.notice_id AS target_notice_id, s.*
                  FROM opportunity_search_sam_gov p
                 CROSS JOIN LATERAL (
                       SELECT *
                         FROM sam_versions v
                        WHERE v.sol_number = p.sol_number
                        ORDER BY (COALESCE(v.posted_date, v.created_date) <= COALESCE(p.posted_date, p.created_date)) DESC,
                                 COALESCE(v.posted_date, v.created_date) DESC NULLS LAST,
                                 v.notice_id DESC
                        LIMIT 1) s
                 WHERE p.origin = '%2$s')
            UPDATE opportunity_search_sam_gov p
               SET active = p.active OR s.active,
                   naics_code = CASE WHEN p.naics_code = 'UNKNOWN' THEN s.naics_code ELSE p.naics_code END,
                   classification_code = CASE WHEN p.classification_code = 'UNKNOWN' THEN s.classification_code
                                              ELSE p.classification_code END,
                   department_agency = s.department_agency,
                   cgac = s.cgac,
                   sub_tier = s.sub_tier,
                   fpds_code = s.fpds_code,
                   link = s.link,
                   additional_info_link = s.additional_info_link,
                   award_number = s.award_number,
                   award_date = s.award_date,
                   award_amount = s.award_amount,
                   awardee = s.awardee,
                   archive_type = s.archive_type,
                   primary_contact_title = s.primary_contact_title,
                   secondary_contact_title = s.secondary_contact_title,
                   secondary_contact_fullname = s.secondary_contact_fullname,
                   secondary_contact_email = s.secondary_contact_email,
                   secondary_contact_phone = s.secondary_contact_phone,
                   secondary_contact_fax = s.secondary_contact_fax,
                   state = s.state,
                   city = s.city,
                   zip_code = s.zip_code,
                   country_code = s.country_code,
                   pop_city = s.pop_city,
                   pop_state = s.pop_state,
                   pop_country = s.pop_country,
                   archive_date = COALESCE(p.archive_date, s.archive_date),
                   office = COALESCE(p.office, s.office),
                   pop_street_address = COALESCE(p.pop_street_address, s.pop_street_address),
                   pop_zip = COALESCE(p.pop_zip, s.pop_zip),
                   primary_contact_fullname = COALESCE(p.primary_contact_fullname, s.primary_contact_fullname),
                   primary_contact_email = COALESCE(p.primary_contact_email, s.primary_contact_email),
                   primary_contact_phone = COALESCE(p.primary_contact_phone, s.primary_contact_phone),
                   primary_contact_fax = COALESCE(p.primary_contact_fax, s.primary_contact_fax)
              FROM source s
             WHERE p.notice_id = s.target_notice_id
            """.formatted(SAM_GOV, PIEE, PIEE_SOLICITATIONS_CTE);

    /**
     * PIEE-only solicitations take sub tier, CGAC and FPDS code from the most common combination for their
     * DoDAAC in the active SAM.gov file.
     */
    private static final String COPY_AGENCY_BY_DODAAC_ONTO_PIEE_ONLY = """
            WITH %4$s,
            piee_only AS MATERIALIZED (
                SELECT p.notice_id, p.aac_code
                  FROM opportunity_search_sam_gov p
                 WHERE p.origin = '%2$s'
                   AND p.sol_number NOT IN (SELECT sol_number FROM sam_versions)),
            agency AS MATERIALIZED (
                SELECT DISTINCT ON (aac_code) aac_code, sub_tier, cgac, fpds_code
                  FROM opportunity_search_sam_gov
                 WHERE origin = '%1$s'
                   AND source_file = '%3$s'
                   AND sub_tier IS NOT NULL
                   AND aac_code IN (SELECT aac_code FROM piee_only)
                 GROUP BY aac_code, sub_tier, cgac, fpds_code
                 ORDER BY aac_code, count(*) DESC)
            UPDATE opportunity_search_sam_gov p
               SET sub_tier = a.sub_tier, cgac = a.cgac, fpds_code = a.fpds_code
              FROM piee_only po
              JOIN agency a ON a.aac_code = po.aac_code
             WHERE p.notice_id = po.notice_id
            """.formatted(SAM_GOV, PIEE, ACTIVE_SAM_GOV_FILE, PIEE_SOLICITATIONS_CTE);

    /**
     * Stamps the PIEE notice id of each solicitation's newest PIEE row onto its SAM.gov versions.
     */
    private static final String STAMP_PIEE_ID_ONTO_SAM_GOV_VERSIONS = """
            WITH %3$s,
            piee_ids AS MATERIALIZED (
                SELECT DISTINCT ON (sol_number) sol_number, piee_notice_id
                  FROM opportunity_search_sam_gov
                 WHERE origin = '%2$s'
                 ORDER BY sol_number, notice_id DESC)
            UPDATE opportunity_search_sam_gov s
               SET piee_notice_id = pi.piee_notice_id
              FROM sam_versions sv
              JOIN piee_ids pi ON pi.sol_number = sv.sol_number
             WHERE s.notice_id = sv.notice_id
               AND s.piee_notice_id IS DISTINCT FROM pi.piee_notice_id
            """.formatted(SAM_GOV, PIEE, PIEE_SOLICITATIONS_CTE);

    // Columns written on insert: every table column except search_vector.
    private static final Field<?>[] INSERT_FIELDS = Arrays.stream(Tables.OPPORTUNITY_SEARCH_SAM_GOV.fields())
        .filter(f -> !Tables.OPPORTUNITY_SEARCH_SAM_GOV.SEARCH_VECTOR.equals(f))
        .toArray(Field[]::new);

    // Temporary staging table the CSV is copied into before moving rows into the real table.
    private static final String STAGING_TABLE = "opp_search_sam_gov_ingest_stg";
    /**
     * Quoted names in table field order, minus search_vector. The same list is used by COPY and by
     * both INSERT ... SELECT forms, so CSV positions and target columns always line up.
     */
    private static final String INSERT_COLUMN_LIST =
        Arrays.stream(INSERT_FIELDS).map(Field::getName).map(n -> "\"" + n + "\"").collect(Collectors.joining(", "));
    /**
     * IF EXISTS lets the first drop in insertBatch succeed when no staging table is left over.
     */
    private static final String DROP_STAGING_SQL = "DROP TABLE IF EXISTS " + STAGING_TABLE;
    /**
     * A TEMP table belongs to the session, so concurrent insertBatch calls on different
     * connections never share staging rows.
     */
    private static final String CREATE_STAGING_SQL =
        "CREATE TEMP TABLE " + STAGING_TABLE + " (LIKE opportunity_search_sam_gov)";
    /**
     * FORMAT csv takes no header row unless HEADER is given. An empty unquoted field loads as
     * NULL, and the explicit column list fixes the order the values must follow.
     */
    private static final String COPY_STAGING_SQL =
        "COPY " + STAGING_TABLE + " (" + INSERT_COLUMN_LIST + ") FROM STDIN WITH (FORMAT csv)";
    /**
     * Rows whose notice_id already exists are skipped. When a batch repeats a notice_id, only one
     * of its copies is inserted, and the rest are skipped without error.
     */
    private static final String INSERT_FROM_STAGING_DO_NOTHING =
        "INSERT INTO opportunity_search_sam_gov (" + INSERT_COLUMN_LIST + ") SELECT " + INSERT_COLUMN_LIST
            + " FROM " + STAGING_TABLE + " ON CONFLICT (notice_id) DO NOTHING";
    // Overwrites existing rows on a notice_id conflict; DISTINCT ON keeps one staged row per notice_id.
    private static final String INSERT_FROM_STAGING_DO_UPDATE =
        "INSERT INTO opportunity_search_sam_gov (" + INSERT_COLUMN_LIST + ") SELECT DISTINCT ON (notice_id) "
            + INSERT_COLUMN_LIST + " FROM " + STAGING_TABLE + " ORDER BY notice_id ON CONFLICT (notice_id) DO UPDATE SET "
            + Arrays.stream(INSERT_FIELDS).map(Field::getName)
                .filter(name -> !"notice_id".equals(name))
                .map(name -> "\"" + name + "\" = EXCLUDED.\"" + name + "\"")
                .collect(Collectors.joining(", "));

    // Full-text GIN indexes.
    private static final String DROP_VECTOR_GIN = "DROP INDEX IF EXISTS idx_opp_search_sam_gov_vector";
    /**
     * Both names use IF EXISTS, so dropping is a no-op when an index is already gone.
     */
    private static final String DROP_TITLE_GIN = "DROP INDEX IF EXISTS idx_opportunity_search_sam_gov_title";
    /**
     * IF NOT EXISTS lets a rerun skip an index that is already present, and CONCURRENTLY lets
     * writes continue during the build.
     */
    private static final String CREATE_VECTOR_GIN = "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_opp_search_sam_gov_vector"
        + " ON opportunity_search_sam_gov USING GIN(search_vector)";
    /**
     * Indexes the English tsvector of title directly. A query benefits from it only if it uses the
     * same to_tsvector('english', title) expression.
     */
    private static final String CREATE_TITLE_GIN = "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_opportunity_search_sam_gov_title"
        + " ON opportunity_search_sam_gov USING GIN(to_tsvector('english', title))";

    /**
     * Counterpart of recreateFullTextGinIndexesConcurrently. Until that runs, full-text conditions
     * on search_vector or title have no GIN index to use.
     */
    public void dropFullTextGinIndexes() {
        // The two drops run as separate statements, so if the second fails the first has already
        // taken effect.
        dslContext.execute(DROP_VECTOR_GIN);
        dslContext.execute(DROP_TITLE_GIN);
    }

    /**
     * Recreates the full-text GIN indexes without blocking writes.
     */
    public void recreateFullTextGinIndexesConcurrently() {
        // CREATE INDEX CONCURRENTLY cannot run inside a transaction block, so each statement is executed on its own.
        dslContext.execute(CREATE_VECTOR_GIN);
        // Starts after the first build finishes. A concurrent build also waits for transactions
        // already using the table, so these calls can take a long time on a busy table.
        dslContext.execute(CREATE_TITLE_GIN);
    }

    /**
     * The od CTE gathers this workspace's tracked details. joined LEFT JOINs view rows to them by
     * sol_number and to this workspace's alignment scores by notice_id, then applies the search
     * filters with the os. prefix. The outer query selects either the column list or COUNT(*).
     * Find and count share this text, so a page and its total come from the same filters.
     */
    private String buildLatestOpportunityBaseQuery(OpportunitySearchCriteria criteria, boolean isCount) {
        // The count variant keeps the same CTEs and WHERE clauses, changing only what the outer
        // SELECT returns.
        String selectClause =
                isCount
                        ? "COUNT(*)"
                        : OPPORTUNITY_SEARCH_COLUMNS;
        // Arguments fill the placeholders in order: workspace id for the od filter, workspace id
        // for the score join, the row filter, the select clause, then the score filter. Filter
        // text is passed as an argument, so a % inside it is not read as a format code.
        return String.format(
                """
                         WITH od AS (
                             SELECT
                                 od.id AS details_id,
                                 o.id AS opportunity_id,
                                 o.tracked,
                                 o.bestfit,
                                 o.archived_at,
                                 od.external_id,
                                 od.department_agency,
                                 od.response_deadline
                             FROM opportunity_details_sam_gov od
                             JOIN opportunity o ON o.id = od.opportunity_id
                             WHERE o.workspace_id = %d
                         ),
                         joined AS (
                             SELECT
                                 os.title AS title,
                                 os.sol_number AS sol_number,
                                 os.notice_id AS notice_id,
                                 os.naics_code AS naics_code,
                                 os.department_agency AS department_agency,
                                 os.sub_tier AS sub_tier,
                                 os.office AS office,
                                 os.base_type AS base_type,
                                 os.posted_date AS posted_date,
                                 os.created_date AS created_date,
                                 os.response_deadline AS response_deadline,
                                 os.set_aside AS set_aside,
                                 os.classification_code AS classification_code,
                                 os.type AS type,
                                 os.active AS active,
                                 od.tracked AS tracked,
                                 od.bestfit AS bestfit,
                                 od.archived_at AS archived_at,
                                 od.opportunity_id AS opportunity_id,
                                 os.pop_street_address AS pop_street_address,
                                 os.pop_city AS pop_city,
                                 os.pop_state AS pop_state,
                                 os.pop_zip AS pop_zip,
                                 os.awardee AS awardee,
                                 os.primary_contact_title AS primary_contact_title,
                                 os.primary_contact_fullname AS primary_contact_fullname,
                                 os.primary_contact_email AS primary_contact_email,
                                 os.secondary_contact_title AS secondary_contact_title,
                                 os.secondary_contact_fullname AS secondary_contact_fullname,
                                 os.secondary_contact_email AS secondary_contact_email,
                                 os.organization_type AS organization_type,
                                 os.state AS state,
                                 os.city AS city,
                                 os.zip_code AS zip_code,
                                 os.country_code AS country_code,
                                 os.additional_info_link AS additional_info_link,
                                 os.link AS link,
                                 os.description AS description,
                                 os.origin AS origin,
                                 os.piee_notice_id AS piee_notice_id,
                                 od.details_id AS details_id,
                                 od.external_id AS details_external_id,
                                 od.department_agency AS department_agency_detail,
                                 od.response_deadline AS response_deadline_detail,
                                osba.score,
                                osba.classification_code_score,
                                osba.type_score,
                                osba.set_aside_score,
                                osba.naics_code_score,
                                osba.department_agency_score,
                                osba.sub_tier_score,
                                osba.office_score,
                                osba.office_location_score,
                                osba.pop_score
                             FROM opportunity_search_all_sam_gov os
                             LEFT JOIN od ON od.external_id = os.sol_number
                            LEFT JOIN public.opportunity_search_business_alignment_sam_gov osba
                                ON os.notice_id = osba.notice_id
                                AND osba.workspace_id = %s
                             WHERE %s
                         )
                         SELECT
                             %s
                             FROM joined j
                         WHERE %s
                        """,
                criteria.getWorkspaceId(),
                criteria.getWorkspaceId(),
                buildLatestOpportunitySearchCondition(criteria, "os."),
                selectClause,
                buildLatestBusinessAlignmentSearchCondition(criteria, "j."));
    }

    /**
     * Appends ORDER BY, LIMIT and OFFSET to the shared query. Example: page size 20 with offset 40
     * returns rows 41 to 60 in sorter order. Each record is mapped through EntityMapper, and any
     * failure, including SQL errors, is rethrown as SQLException.
     */
    public List<OpportunitySearch> findLatestOpportunitySearch(OpportunitySearchCriteria criteria)
            throws SQLException {
        try {
            String sql =
                    buildLatestOpportunityBaseQuery(criteria, false)
                            + String.format(
                                    " ORDER BY %s LIMIT %d OFFSET %d",
                                    buildLatestOpportunitySearchSorter(criteria),
                                    criteria.getPageSize(),
                                    criteria.getOffset());
            return dslContext.fetch(sql).stream()
                    .map(EntityMapper::opportunitySearchRecordToOpportunitySearchDTO)
                    .toList();
        } catch (Exception e) {
            throw new SQLException("Error getting latest opportunity search results", e);
        }
    }

    /**
     * The count query returns a single row with one column, which is converted to Integer. No
     * sorting or paging applies. Failures are wrapped like the search.
     */
    public Integer countLatestOpportunitySearch(OpportunitySearchCriteria criteria) throws SQLException {
        try {
            String sql = buildLatestOpportunityBaseQuery(criteria, true);
            return dslContext.fetchOne(sql).into(Integer.class);
        } catch (Exception e) {
            throw new SQLException("Error counting latest opportunity search results", e);
        }
    }

    /**
     * Restricts results by the origins that published the solicitation; {@code null} for ALL.
     */
    private static String buildSourceCondition(OpportunitySearchSourceScope source, String columnPrefix) {
        // Tests origins across every row of the raw table that shares the solicitation number, not
        // just the displayed row. Example: a number with both SAM_GOV and PIEE rows passes ALL and
        // BOTH and fails SAM_ONLY and PIEE_ONLY. SAM_ONLY means only "never published on PIEE".
        String onPiee = publishedOn(PIEE, columnPrefix);
        String onSamGov = publishedOn(SAM_GOV, columnPrefix);
        // A null scope is read as ALL, which returns null, so the caller adds no condition.
        return switch (source == null ? OpportunitySearchSourceScope.ALL : source) {
            case ALL -> null;
            case SAM_ONLY -> "NOT " + onPiee;
            case PIEE_ONLY -> onPiee + " AND NOT " + onSamGov;
            case BOTH -> onPiee + " AND " + onSamGov;
        };
    }

    /**
     * The alias published keeps the subquery's columns apart from the outer row, and the prefix
     * ties sol_number back to that row.
     */
    private static String publishedOn(String origin, String columnPrefix) {
        return ("EXISTS (SELECT 1 FROM public.opportunity_search_sam_gov published "
                + "WHERE published.origin = '%1$s' AND published.sol_number = %2$ssol_number)")
                .formatted(origin, columnPrefix);
    }

    /**
     * The score is rendered as a quoted literal with single quotes doubled. With no score
     * requested, "true" keeps the outer WHERE valid.
     */
    private String buildLatestBusinessAlignmentSearchCondition(OpportunitySearchCriteria criteria, String columnPrefix) {
        List<String> parts = new ArrayList<>();
        if (criteria.getBusinessAlignmentScore() != null) {
            parts.add(columnPrefix + "score = '"
                    + String.valueOf(criteria.getBusinessAlignmentScore()).replace("'", "''") + "'");
        }
        if (parts.isEmpty()) {
            return "true";
        }
        return String.join(" AND ", parts);
    }

    /**
     * Each QueryUtils helper used with a null check returns null when its criterion is unset, and
     * only non-null parts are ANDed. With no criteria at all, the result is "true", so the WHERE
     * clause always has something to hold.
     */
    private String buildLatestOpportunitySearchCondition(OpportunitySearchCriteria criteria, String columnPrefix) {
        List<String> parts = new ArrayList<>();

        String part = QueryUtils.buildLikeCondition(columnPrefix + "naics_code", criteria.getNaicsCodes());
        if (part != null) parts.add(part);

        part = QueryUtils.buildLikeCondition(columnPrefix + "classification_code", criteria.getClassificationCodes());
        if (part != null) parts.add(part);

        part = QueryUtils.buildExactMatchCondition(columnPrefix + "department_agency", criteria.getDepartmentAgencies());
        if (part != null) {
            parts.add(part);
        }
        part = QueryUtils.buildExactMatchConditionSetAside(columnPrefix + "set_aside", criteria.getSetAsides());
        if (part != null) {
            parts.add(part);
        }

        part = QueryUtils.buildExactMatchCondition(columnPrefix + "type", criteria.getTypes());
        if (part != null) parts.add(part);

        part = buildSourceCondition(criteria.getSource(), columnPrefix);
        if (part != null) parts.add(part);

        // Renders a literal true or false, so only rows with exactly that flag pass.
        if (criteria.getActive() != null) {
            parts.add(columnPrefix + "active = " + (criteria.getActive() ? "true" : "false"));
        }

        // concat_ws skips NULL parts, so a missing city still leaves state, zip and country
        // searchable in one string.
        if (criteria.getOfficeLocation() != null) {
            String addressField =
                    "concat_ws(' ', "
                            + columnPrefix
                            + "state, "
                            + columnPrefix
                            + "city, "
                            + columnPrefix
                            + "zip_code, "
                            + columnPrefix
                            + "country_code)";
            parts.add(QueryUtils.buildAnyTermLikeCondition(addressField, criteria.getOfficeLocation()));
        }

        // The same combined-string matching as office location, over the five place-of-performance
        // columns.
        if (criteria.getPlaceOfPerformance() != null) {
            String placeOfPerformanceField =
                    "concat_ws(' ', "
                            + columnPrefix
                            + "pop_street_address, "
                            + columnPrefix
                            + "pop_city, "
                            + columnPrefix
                            + "pop_state, "
                            + columnPrefix
                            + "pop_zip, "
                            + columnPrefix
                            + "pop_country)";
            parts.add(QueryUtils.buildAnyTermLikeCondition(placeOfPerformanceField, criteria.getPlaceOfPerformance()));
        }

        // Office and sub tier are each matched as one whole string, not split into terms.
        if (criteria.getOffice() != null) {
            var field = columnPrefix + "office";
            parts.add(QueryUtils.buildWholeStringLikeCondition(field, criteria.getOffice()));
        }

        if (criteria.getSubTier() != null) {
            var field = columnPrefix + "sub_tier";
            parts.add(QueryUtils.buildWholeStringLikeCondition(field, criteria.getSubTier()));
        }

        // Each range helper gets both bounds as given and returns null when it adds no condition.
        part =
                QueryUtils.buildOffsetDateTimeRangeCondition(
                        columnPrefix + "posted_date", criteria.getPostedFrom(), criteria.getPostedTo());
        if (part != null) parts.add(part);

        part =
                QueryUtils.buildOffsetDateTimeRangeCondition(
                        columnPrefix + "response_deadline",
                        criteria.getResponseDeadlineFrom(),
                        criteria.getResponseDeadlineTo());
        if (part != null) parts.add(part);

        part =
                QueryUtils.buildOffsetDateTimeRangeCondition(
                        columnPrefix + "created_date", criteria.getCreatedFrom(), criteria.getCreatedTo());
        if (part != null) parts.add(part);

        // Builds a window from now to now plus the given number of days on the JVM's clock.
        // Example: 7 keeps deadlines from this moment through the same time seven days later. It
        // is ANDed with any explicit deadline range above.
        if (criteria.getRelativeDueDate() != null) {
            var days = criteria.getRelativeDueDate();
            OffsetDateTime from = OffsetDateTime.now();
            OffsetDateTime to = from.plusDays(days);
            parts.add(
                    QueryUtils.buildOffsetDateTimeRangeCondition(columnPrefix + "response_deadline", from, to));
        }

        // Keyword and title conditions receive the bare prefix rather than a column, so the
        // helpers choose which columns to match.
        part = QueryUtils.buildKeywordSearchCondition(columnPrefix, criteria.getKeywords());
        if (part != null) {
            parts.add(part);
        }

        part = QueryUtils.buildTitleSearchCondition(columnPrefix, criteria.getTitles());
        if (part != null) {
            parts.add(part);
        }

        // Reached when every criterion was unset.
        if (parts.isEmpty()) {
            return "true";
        }
        return String.join(" AND ", parts);
    }

    /**
     * Only fixed column names reach the SQL. An unknown or null sort name falls back to
     * created_date, and strongestMatch returns its prebuilt order. Example: "naics" with DESC
     * gives the protected naics_code plus " DESC NULLS LAST", followed by the tie breaker. The
     * names resolve against the outer query over joined.
     */
    private String buildLatestOpportunitySearchSorter(OpportunitySearchCriteria criteria) {
        String sortBy = criteria.getSortColumn() == null ? "createdDate" : criteria.getSortColumn();
        if ("strongestMatch".equals(sortBy)) {
            return STRONGEST_MATCH_SORT;
        }
        String actualSortColumn =
                switch (sortBy) {
                    case "title" -> TITLE;
                    case "solNumber" -> "sol_number";
                    case "naics" -> "naics_code";
                    case "departmentAgency" -> DEPARTMENT_AGENCY;
                    case "responseDeadline" -> "response_deadline";
                    case "active" -> "active";
                    case "businessAlignmentScore" -> "score";
                    case "setAside" -> SET_ASIDE;
                    case "postedDate" -> "posted_date";
                    case "noticeType" -> "type";
                    default -> CREATED_DATE;
                };
        // A null sort order counts as ascending, and PostgreSQL already puts nulls last in
        // ascending order.
        boolean isDesc = SortDirection.DESC.equals(criteria.getSortOrder());
        return QueryUtils.protect(actualSortColumn)
                + (isDesc ? " DESC NULLS LAST" : "")
                + SORT_TIE_BREAKER;
    }

    /**
     * The newest version of a solicitation by the latest-version order; empty when none is found or the query fails.
     */
    public Optional<OpportunitySearchSamGov> findOpportunitySearchBySolNumberMostRecent(String solNumber) {
        // Reads the raw table, so it can return versions the view has not picked up yet. Any
        // failure, not only a missing row, turns into an empty result.
        try {
            return dslContext
                    .selectFrom(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                    .where(Tables.OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER.eq(solNumber))
                    .orderBy(LATEST_VERSION_ORDER)
                    .limit(1)
                    .fetchOptionalInto(OpportunitySearchSamGov.class);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * The PIEE notice id of a solicitation's newest PIEE-origin row.
     */
    public Optional<String> findPieeNoticeIdOfSolicitation(String solNumber) {
        // Picks the row by highest notice_id, not by the latest-version order, and only among
        // PIEE-origin rows. Errors propagate to the caller.
        return dslContext
                .select(Tables.OPPORTUNITY_SEARCH_SAM_GOV.PIEE_NOTICE_ID)
                .from(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                .where(Tables.OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER.eq(solNumber))
                .and(Tables.OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN.eq(PIEE))
                .orderBy(Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.desc())
                .limit(1)
                .fetchOptional(Tables.OPPORTUNITY_SEARCH_SAM_GOV.PIEE_NOTICE_ID);
    }

    /**
     * Versions of a solicitation, newest first by the latest-version order.
     */
    public List<OpportunitySearchSamGov> findVersionsBySolNumberNewestFirst(String solNumber, int limit) {
        // Uses the same order as the single-row lookup, so the first element matches
        // findOpportunitySearchBySolNumberMostRecent when that lookup succeeds.
        return dslContext
                .selectFrom(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                .where(Tables.OPPORTUNITY_SEARCH_SAM_GOV.SOL_NUMBER.eq(solNumber))
                .orderBy(LATEST_VERSION_ORDER)
                .limit(limit)
                .fetchInto(OpportunitySearchSamGov.class);
    }

    /**
     * One keyset batch of scoring columns for displayable rows, ordered by notice_id after {@code afterNoticeId}.
     */
    public List<OpportunitySearchSamGov> getScorableBatch(String afterNoticeId, int limit) {
        // Keyset paging: pass null first, then the last notice_id of each batch, and stop when a
        // batch comes back shorter than limit. notice_id is compared as text. Only SCORING_FIELDS
        // are filled in, and every other POJO field is null.
        return dslContext.select(SCORING_FIELDS)
                .from(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                .where(afterNoticeId == null ? DSL.noCondition() :
                        Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.gt(afterNoticeId))
                .and(isDisplayableWinner())
                .orderBy(Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID)
                .limit(limit)
                .fetchInto(OpportunitySearchSamGov.class);
    }

    /**
     * Number of displayable rows eligible for scoring.
     */
    public int countScorable() {
        // Uses the same view-membership test as the batches, so it equals the rows they yield when
        // no refresh or insert happens in between.
        return dslContext.fetchCount(Tables.OPPORTUNITY_SEARCH_SAM_GOV, isDisplayableWinner());
    }

    /**
     * True when the row appears in the opportunity_search_all_sam_gov view.
     */
    private Condition isDisplayableWinner() {
        // A correlated EXISTS against the materialized view, so eligibility follows the last
        // refresh and not the live table.
        return DSL.exists(DSL.selectOne()
                .from(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV)
                .where(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.NOTICE_ID.eq(Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID)));
    }

    // Same as getScorableBatch, limited to the rows of one source file.
    public List<OpportunitySearchSamGov> getBatchBySourceFile(String sourceFile, String afterNoticeId, int limit) {
        // The source-file filter is ANDed with the keyset and view tests. The same paging contract
        // applies.
        return dslContext.select(SCORING_FIELDS)
                .from(Tables.OPPORTUNITY_SEARCH_SAM_GOV)
                .where(Tables.OPPORTUNITY_SEARCH_SAM_GOV.SOURCE_FILE.eq(sourceFile))
                .and(afterNoticeId == null ? DSL.noCondition() :
                        Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.gt(afterNoticeId))
                .and(isDisplayableWinner())
                .orderBy(Tables.OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID)
                .limit(limit)
                .fetchInto(OpportunitySearchSamGov.class);
    }

    /**
     * Values are trimmed, and blanks or NULLs are dropped. The distinct set sits in a derived
     * table because PostgreSQL requires ORDER BY expressions of a SELECT DISTINCT to appear in its
     * select list, and lower(...) does not. Entries differing only in case stay separate.
     */
    public List<String> getAllUniqueDepartmentAgencies() {
        return dslContext
                .select(DSL.field(DEPARTMENT_AGENCY, String.class))
                .from(
                        dslContext
                                .selectDistinct(
                                        DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.DEPARTMENT_AGENCY)
                                                .as(DEPARTMENT_AGENCY))
                                .from(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV)
                                .where(DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.DEPARTMENT_AGENCY).ne(""))
                                .asTable("unique_agencies"))
                .orderBy(DSL.lower(DSL.field(DEPARTMENT_AGENCY, String.class)))
                .fetch(DSL.field(DEPARTMENT_AGENCY, String.class), String.class);
    }

    /**
     * Both fixed labels are removed from the queried values, in any casing, and then "Full and
     * Open" is prepended. It therefore appears once, first, even if no row uses it. Example:
     * values "Beta", "alpha" and "full and open" give ["Full and Open", "alpha", "Beta"].
     */
    public List<String> getAllUniqueSetAsides() {
        List<String> rawValues =
                dslContext
                        .select(DSL.field(SET_ASIDE, String.class))
                        .from(
                                dslContext
                                        .selectDistinct(DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.SET_ASIDE)
                                                .as(SET_ASIDE))
                                        .from(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV)
                                        .where(DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.SET_ASIDE).ne(""))
                                        .and(
                                                DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.SET_ASIDE)
                                                        .notEqualIgnoreCase(NO_SET_ASIDE_USED))
                                        .and(
                                                DSL.trim(Tables.OPPORTUNITY_SEARCH_ALL_SAM_GOV.SET_ASIDE)
                                                        .notEqualIgnoreCase("Full and Open"))
                                        .asTable("unique_set_asides"))
                        .orderBy(DSL.lower(DSL.field(SET_ASIDE, String.class)))
                        .fetch(DSL.field(SET_ASIDE, String.class), String.class);

        // "Full and Open" is always listed first
        List<String> result = new ArrayList<>();
        result.add("Full and Open");
        result.addAll(rawValues);
        return result;
    }
}
