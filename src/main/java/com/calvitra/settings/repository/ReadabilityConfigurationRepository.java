/*
 * Reads readability configuration rows linked to a workspace's default style guides and turns them
 * into one merged ReadabilityConfiguration. It can also return the combined hash of those same
 * rows, or clear the lock flag on every row. The default-guide subquery is shared by both reads,
 * so the merged whitelist and the hash always cover the same set of lists.
 */
package com.calvitra.settings.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.ReadabilityConfigurationRecord;
import com.calvitra.settings.dto.ReadabilityConfiguration;
import com.calvitra.styleguide.repository.CombinedListHash;
import com.calvitra.styleguide.repository.StyleGuideListLinkTable;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ReadabilityConfigurationRepository {

    private final DSLContext dslContext;

    public ReadabilityConfigurationRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Returns the readability configuration merged from the lists of the workspace's default style guides.
     * @param workspaceId workspace whose default style guides are used
     * @return Readability Configuration, or null on error
     */
    public ReadabilityConfiguration getReadabilityConfiguration(int workspaceId) {
        // Stays null if the query or the merge throws; the exception is logged and not passed on.
        ReadabilityConfiguration readabilityConfiguration = null;
        try {
            // The id ordering matters because the lowest-id record supplies the metadata in
            // recordsIntoReadabilityConfiguration; no matching rows gives an empty configuration,
            // not null.
            List<ReadabilityConfigurationRecord> records = dslContext.selectFrom(Tables.READABILITY_CONFIGURATION)
                    .where(Tables.READABILITY_CONFIGURATION.ID.in(defaultGuideListIds(workspaceId)))
                    .orderBy(Tables.READABILITY_CONFIGURATION.ID)
                    .fetch()
                    .into(ReadabilityConfigurationRecord.class);
            readabilityConfiguration = ReadabilityConfiguration.recordsIntoReadabilityConfiguration(records);
        } catch (Exception e) {
            log.info(CommonUtils.getStackTrace(e));
        }
        return readabilityConfiguration;
    }

    /**
     * Returns combined hashes of readability configuration lists assigned to default style guides of given workspace.
     * @param workspaceId workspace whose default style guides are used
     * @throws SQLException
     */
    public String getReadabilityHash(int workspaceId) throws SQLException {
        // Uses the same filter and id ordering as getReadabilityConfiguration, so the hash matches
        // the set of lists that method merges.
        try {
            List<String> hashes = dslContext.select(Tables.READABILITY_CONFIGURATION.HASH)
                    .from(Tables.READABILITY_CONFIGURATION)
                    .where(Tables.READABILITY_CONFIGURATION.ID.in(defaultGuideListIds(workspaceId)))
                    .orderBy(Tables.READABILITY_CONFIGURATION.ID)
                    .fetch(Tables.READABILITY_CONFIGURATION.HASH);
            return CombinedListHash.of(hashes);
        } catch(Exception e) {
            log.info(CommonUtils.getStackTrace(e));
            throw new SQLException("Error getting readability hash for workspace");
        }
    }

    /**
     * Has no workspace filter, so every readability configuration row is unlocked.
     */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(Tables.READABILITY_CONFIGURATION)
                    .set(Tables.READABILITY_CONFIGURATION.LOCKED, false)
                    .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem resetting all readability configuration locks");
        }
    }

    /**
     * Uses the READABILITY_IGNORE link table to find list ids attached to the workspace's default
     * style guides; the result is embedded as an IN subquery.
     */
    private static Select<Record1<Integer>> defaultGuideListIds(int workspaceId) {
        var link = StyleGuideListLinkTable.READABILITY_IGNORE;
        return DSL.select(link.listId()).from(link.table())
            .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(link.styleGuideId()))
            .where(StyleGuideRepository.isDefaultFor(workspaceId));
    }
}
