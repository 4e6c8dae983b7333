/*
 * Reads acronym ignore lists through the link rows between lists and style guides, scoped either
 * to a workspace's default guides or to one guide. Matching lists are fetched in id order and
 * merged into one result, or only their stored hashes are combined into one value. It also clears
 * the lock flag on every list.
 */
package com.calvitra.settings.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.settings.dto.AcronymIgnoreList;
import com.calvitra.styleguide.repository.CombinedListHash;
import com.calvitra.styleguide.repository.StyleGuideListLinkTable;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class AcronymIgnoreListRepository {

    private final DSLContext dslContext;

    public AcronymIgnoreListRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Returns null both when no lists match and when any error occurs; errors are logged, not
     * thrown.
     */
    public AcronymIgnoreList getAcronymIgnoreList(int workspaceId) {
        try {
            List<AcronymIgnoreList> lists = dslContext.selectFrom(Tables.ACRONYM_IGNORE)
                .where(Tables.ACRONYM_IGNORE.ID.in(defaultGuideListIds(workspaceId)))
                .orderBy(Tables.ACRONYM_IGNORE.ID)
                .fetchInto(AcronymIgnoreList.class);
            return mergeLists(lists);
        } catch (Exception e) {
            log.info(CommonUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * The lowest-id list object is reused and changed, so its metadata is kept and its ignore list
     * is replaced by all lists' entries joined in id order. A null list counts as empty and
     * duplicates stay; for ids 3 [X], 7 null and 9 [Y, X], list 3 ends with [X, Y, X].
     */
    private static AcronymIgnoreList mergeLists(List<AcronymIgnoreList> lists) {
        if (lists.isEmpty()) {
            return null;
        }
        AcronymIgnoreList merged = lists.get(0);
        merged.setIgnoreList(
            lists.stream().flatMap(list -> Objects.requireNonNullElse(list.getIgnoreList(), List.of()).stream()).toList());
        return merged;
    }

    /**
     * Has no workspace filter, so every acronym ignore list row is unlocked.
     */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(Tables.ACRONYM_IGNORE)
                .set(Tables.ACRONYM_IGNORE.LOCKED, false)
                .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem resetting all acronym ignore list locks");
        }
    }

    public String getAcronymIgnoreListHash(int workspaceId) throws SQLException {
        return combinedHashOf(defaultGuideListIds(workspaceId));
    }

    public String getStyleGuideAcronymIgnoreListHash(int styleGuideId) throws SQLException {
        return combinedHashOf(styleGuideListIds(styleGuideId));
    }

    /**
     * Ordering by id gives CombinedListHash.of the hashes in the same order on every call for the
     * same set of lists.
     */
    private String combinedHashOf(Select<Record1<Integer>> listIds) throws SQLException {
        try {
            List<String> hashes = dslContext.select(Tables.ACRONYM_IGNORE.HASH)
                .from(Tables.ACRONYM_IGNORE)
                .where(Tables.ACRONYM_IGNORE.ID.in(listIds))
                .orderBy(Tables.ACRONYM_IGNORE.ID)
                .fetch(Tables.ACRONYM_IGNORE.HASH);
            return CombinedListHash.of(hashes);
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem getting acronym ignore list hash");
        }
    }

    /**
     * Returns an unexecuted subquery, embedded in the caller's IN clause, that selects list ids
     * linked to style guides which StyleGuideRepository.isDefaultFor marks as defaults of the
     * workspace.
     */
    private static Select<Record1<Integer>> defaultGuideListIds(int workspaceId) {
        var link = StyleGuideListLinkTable.ACRONYM_IGNORE;
        return DSL.select(link.listId()).from(link.table())
            .join(Tables.STYLE_GUIDE).on(Tables.STYLE_GUIDE.ID.eq(link.styleGuideId()))
            .where(StyleGuideRepository.isDefaultFor(workspaceId));
    }

    /**
     * No style guide join is needed here, because the link rows are filtered on the guide id
     * directly.
     */
    private static Select<Record1<Integer>> styleGuideListIds(int styleGuideId) {
        var link = StyleGuideListLinkTable.ACRONYM_IGNORE;
        return DSL.select(link.listId()).from(link.table())
            .where(link.styleGuideId().eq(styleGuideId));
    }
}
