/*
 * Data access for the PROMPT_CATEGORIES table via jOOQ, covering reads, inserts, updates, deletes
 * and the lock columns. Prompts and display contexts are serialized to JSONB through
 * PromptCategoryUtil with the injected ObjectMapper before writing. System categories are the rows
 * flagged WORKSPACE_SHARED, and most queries are also filtered by workspace id. Locking sets
 * LOCKED together with UPDATED_BY and LAST_UPDATED, and the reset and per-user lock methods select
 * rows by those columns instead of by workspace.
 */
package com.calvitra.prompts.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.PromptCategoriesDao;
import com.calvitra.documentstore.db.tables.pojos.PromptCategories;
import com.calvitra.documentstore.db.tables.records.PromptCategoriesRecord;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.utils.PromptCategoryUtil;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class PromptCategoriesRepository {

    private final ObjectMapper objectMapper;
    private final DSLContext dslContext;
    /**
     * Built from the same jOOQ configuration as dslContext so both share connection and settings;
     * only updatePromptCategories uses it.
     */
    private final PromptCategoriesDao dao;

    public PromptCategoriesRepository(ObjectMapper objectMapper, DSLContext dslContext) {
        this.objectMapper = objectMapper;
        this.dslContext = dslContext;
        this.dao = new PromptCategoriesDao(dslContext.configuration());
    }

    /**
     * Sorted by ID rather than the ORDER column, and mapped into PromptCategory by matching column
     * names.
     */
    public List<PromptCategory> getAllSystemCategoriesForWorkspace(int workspaceId) {
        return dslContext.selectFrom(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROMPT_CATEGORIES.WORKSPACE_SHARED.eq(true)) // system categories are workspace-shared
                .orderBy(Tables.PROMPT_CATEGORIES.ID)
                .fetchInto(PromptCategory.class);
    }

    /**
     * Fetch categories by IDs, but ONLY if they belong to the given workspace.
     * SECURITY: Always pass workspaceId to prevent cross-tenant data access.
     */
    public List<PromptCategory> getCategoriesByIds(List<Integer> categoryIds, int workspaceId) {
        // There is no ORDER BY, so result order is unspecified, and ids belonging to another
        // workspace are silently dropped, so the result can be shorter than the input.
        return dslContext.selectFrom(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.ID.in(categoryIds))
                .and(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .fetchInto(PromptCategory.class);
    }

    /**
     * Get all system category IDs in a workspace.
     */
    public List<Integer> getAllSystemCategoryIdsForWorkspace(int workspaceId) {
        // Same filter as getAllSystemCategoriesForWorkspace but returns only ids, in no guaranteed
        // order.
        return dslContext.select(Tables.PROMPT_CATEGORIES.ID)
                .from(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROMPT_CATEGORIES.WORKSPACE_SHARED.eq(true))
                .fetchInto(Integer.class);
    }

    public void updateCategory(int workspaceId, PromptCategory promptCategory, boolean isSystemCategory) {
        // Prompts become a JSONB array with one element per prompt, while display contexts become
        // one JSONB value.
        JSONB[] promptsArray = PromptCategoryUtil.convertPromptsToJsonb(promptCategory.getPrompts(), objectMapper);
        JSONB displayContextsJson = PromptCategoryUtil.convertDisplayContextsToJson(promptCategory.getDisplayContexts(), objectMapper);

        // Rewrites all editable columns of the row whose id matches, including WORKSPACE_ID and
        // WORKSPACE_SHARED taken from the arguments; the match is by id alone and LAST_UPDATED is
        // left unchanged.
        dslContext.update(Tables.PROMPT_CATEGORIES)
                .set(Tables.PROMPT_CATEGORIES.NAME, promptCategory.getName())
                .set(Tables.PROMPT_CATEGORIES.WORKSPACE_ID, workspaceId)
                .set(Tables.PROMPT_CATEGORIES.WORKSPACE_SHARED, isSystemCategory)
                .set(Tables.PROMPT_CATEGORIES.PROMPTS, promptsArray)
                .set(Tables.PROMPT_CATEGORIES.DESCRIPTION, promptCategory.getDescription())
                .set(Tables.PROMPT_CATEGORIES.DISPLAY_CONTEXTS, displayContextsJson)
                .where(Tables.PROMPT_CATEGORIES.ID.eq(promptCategory.getId()))
                .execute();
    }

    public int insertCategory(int workspaceId, PromptCategory promptCategory) {
        JSONB[] promptsArray = PromptCategoryUtil.convertPromptsToJsonb(promptCategory.getPrompts(), objectMapper);
        JSONB displayContextsJson = PromptCategoryUtil.convertDisplayContextsToJson(promptCategory.getDisplayContexts(), objectMapper);

        // A new category always starts with WORKSPACE_SHARED false, and a null order is stored as
        // 0; the generated id comes back through RETURNING.
        PromptCategoriesRecord insertedRecord = dslContext.insertInto(Tables.PROMPT_CATEGORIES,
                        Tables.PROMPT_CATEGORIES.NAME,
                        Tables.PROMPT_CATEGORIES.WORKSPACE_ID,
                        Tables.PROMPT_CATEGORIES.WORKSPACE_SHARED,
                        Tables.PROMPT_CATEGORIES.PROMPTS,
                        Tables.PROMPT_CATEGORIES.DESCRIPTION,
                        Tables.PROMPT_CATEGORIES.DISPLAY_CONTEXTS,
                        Tables.PROMPT_CATEGORIES.ORDER)
                .values(promptCategory.getName(),
                        workspaceId,
                        false,
                        promptsArray,
                        promptCategory.getDescription(),
                        displayContextsJson,
                        promptCategory.getOrder() != null ? promptCategory.getOrder() : 0)
                .returning(Tables.PROMPT_CATEGORIES.ID)
                .fetchOne();

        return insertedRecord.getId();
    }

    /**
     * Takes MAX(ORDER) over the workspace's categories; with orders 0, 3 and 5 this gives 5.
     */
    public int getMaxCategoryOrderForWorkspace(int workspaceId) {
        Integer maxOrder = dslContext.select(DSL.max(Tables.PROMPT_CATEGORIES.ORDER))
                .from(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .fetchOneInto(Integer.class);

        // MAX over no rows yields null, so an empty workspace and one whose highest order is 0
        // both return 0.
        return maxOrder != null ? maxOrder : 0;
    }

    public Set<String> getCategoryNamesForWorkspace(int workspaceId) {
        // Collecting into a HashSet drops duplicate names and any order, which suits membership
        // checks.
        return new HashSet<>(dslContext.select(Tables.PROMPT_CATEGORIES.NAME)
                .from(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .fetchInto(String.class));
    }

    /**
     * Distinct names of the workspace's categories that are shared with all users
     * (a share row with no target user) and were shared by a user other than {@code userId}.
     */
    public Set<String> getCategoryNamesOwnedByOtherUsers(int workspaceId, int userId) {
        // The join can yield one row per qualifying share, so DISTINCT keeps each name once; a
        // null SHARED_WITH_USER_ID marks a share with all users, and rows with a null
        // CREATED_BY_USER_ID never match ne(userId) under SQL null rules.
        return new HashSet<>(dslContext.selectDistinct(Tables.PROMPT_CATEGORIES.NAME)
                .from(Tables.PROMPT_CATEGORIES)
                .join(Tables.PROMPT_CATEGORY_SHARES)
                .on(Tables.PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(Tables.PROMPT_CATEGORIES.ID))
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNull())
                .and(Tables.PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.ne(userId))
                .fetchInto(String.class));
    }

    public void deleteCategoriesByIds(int workspaceId, List<Integer> categoryIdsToDelete) {
        // Ids from other workspaces are ignored, and the affected-row count is discarded, so
        // missing ids raise no error.
        dslContext.deleteFrom(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROMPT_CATEGORIES.ID.in(categoryIdsToDelete))
                .execute();
    }

    public void deleteCategoryById(int workspaceId, int categoryId) {
        // Deleting an id that does not exist in this workspace changes nothing and throws nothing.
        dslContext.deleteFrom(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.PROMPT_CATEGORIES.ID.eq(categoryId))
                .execute();
    }

    public List<PromptCategories> getAllPromptCategoriesForWorkspace(int workspaceId) {
        // Returns generated POJOs sorted by ORDER, the same type that updatePromptCategories
        // writes back.
        return dslContext.selectFrom(Tables.PROMPT_CATEGORIES)
                .where(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .orderBy(Tables.PROMPT_CATEGORIES.ORDER)
                .fetchInto(PromptCategories.class);
    }

    public void updatePromptCategories(List<PromptCategories> promptCategories) {
        // The DAO updates each POJO's row by primary key, writing every field it holds, so pass
        // objects loaded in full rather than partly filled ones.
        dao.update(promptCategories);
    }

    public void lockPromptCategories(List<Integer> categoryIds, String username, int workspaceId, boolean lock) {
        // Records the username and a JVM-local timestamp both when locking and when unlocking, and
        // only touches ids inside the given workspace.
        dslContext.update(Tables.PROMPT_CATEGORIES)
                .set(Tables.PROMPT_CATEGORIES.LOCKED, lock)
                .set(Tables.PROMPT_CATEGORIES.UPDATED_BY, username)
                .set(Tables.PROMPT_CATEGORIES.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.PROMPT_CATEGORIES.ID.in(categoryIds))
                .and(Tables.PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    public void resetAllPromptCategoryLocks() {
        // Clears every lock in every workspace; the String cast picks the value overload of set
        // for the null UPDATED_BY.
        dslContext.update(Tables.PROMPT_CATEGORIES)
                .set(Tables.PROMPT_CATEGORIES.LOCKED, false)
                .set(Tables.PROMPT_CATEGORIES.UPDATED_BY, (String) null)
                .set(Tables.PROMPT_CATEGORIES.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.PROMPT_CATEGORIES.LOCKED.eq(true))
                .execute();
    }

    public void updateAllLocksForUser(boolean isLocked, String username) {
        // Matches every row last updated by this username in any workspace, whatever its current
        // lock state, so rows whose UPDATED_BY was nulled by resetAllPromptCategoryLocks are not
        // affected.
        dslContext.update(Tables.PROMPT_CATEGORIES)
                .set(Tables.PROMPT_CATEGORIES.LOCKED, isLocked)
                .set(Tables.PROMPT_CATEGORIES.UPDATED_BY, username)
                .set(Tables.PROMPT_CATEGORIES.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.PROMPT_CATEGORIES.UPDATED_BY.eq(username))
                .execute();
    }

}
