/*
 * Data access for PROMPT_CATEGORY_SHARES, which records who owns a prompt category and whom it is
 * shared with. Every row names the category and the workspace user who created it (the owner).
 * The owner's own row has no target user (SHARED_WITH_USER_ID null) and is what makes a category
 * the owner's; every other row shares the category with one workspace user.
 */
package com.calvitra.prompts.repository;

import static com.calvitra.documentstore.db.Tables.PROMPT_CATEGORIES;
import static com.calvitra.documentstore.db.Tables.PROMPT_CATEGORY_SHARES;

import com.calvitra.prompts.dto.PromptCategoryShare;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class PromptsShareRepository {

    private final DSLContext dslContext;

    /** Records {@code ownerUserId} as the owner of the category. */
    public void insertShare(int ownerUserId, int categoryId) {
        dslContext.insertInto(PROMPT_CATEGORY_SHARES,
                        PROMPT_CATEGORY_SHARES.CATEGORY_ID,
                        PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID,
                        PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID,
                        PROMPT_CATEGORY_SHARES.CREATED_AT)
                .values(categoryId, ownerUserId, null, OffsetDateTime.now())
                .execute();
    }

    /** Shares the owner's category with one workspace user. */
    public void insertShareWithUser(int ownerUserId, int categoryId, int sharedWithUserId) {
        dslContext.insertInto(PROMPT_CATEGORY_SHARES,
                        PROMPT_CATEGORY_SHARES.CATEGORY_ID,
                        PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID,
                        PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID,
                        PROMPT_CATEGORY_SHARES.CREATED_AT)
                .values(categoryId, ownerUserId, sharedWithUserId, OffsetDateTime.now())
                .execute();
    }

    /** Ids of the categories the workspace user owns. */
    public List<Integer> getAllUserOwnedCategoryIds(int workspaceUserId) {
        return dslContext.selectDistinct(PROMPT_CATEGORY_SHARES.CATEGORY_ID)
                .from(PROMPT_CATEGORY_SHARES)
                .where(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.eq(workspaceUserId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNull())
                .fetchInto(Integer.class);
    }

    /** Ids of the categories other users shared with the workspace user. */
    public List<Integer> getAllCategoryIdsSharedWithUser(int workspaceUserId) {
        return dslContext.selectDistinct(PROMPT_CATEGORY_SHARES.CATEGORY_ID)
                .from(PROMPT_CATEGORY_SHARES)
                .where(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.eq(workspaceUserId))
                .and(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.ne(workspaceUserId))
                .fetchInto(Integer.class);
    }

    /** The shares (not the owner row) of a category of the workspace, oldest first. */
    public List<PromptCategoryShare> getAllSharesForCategoryId(int categoryId, int workspaceId) {
        return dslContext.select(PROMPT_CATEGORY_SHARES.CATEGORY_ID, PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID,
                        PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID, PROMPT_CATEGORY_SHARES.CREATED_AT)
                .from(PROMPT_CATEGORY_SHARES)
                .join(PROMPT_CATEGORIES).on(PROMPT_CATEGORIES.ID.eq(PROMPT_CATEGORY_SHARES.CATEGORY_ID))
                .where(PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(categoryId))
                .and(PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNotNull())
                .orderBy(PROMPT_CATEGORY_SHARES.CREATED_AT)
                .fetch(r -> new PromptCategoryShare(null, r.value1(), r.value2(), r.value3(), r.value4()));
    }

    /** The shares an owner made of one category, oldest first. */
    public List<PromptCategoryShare> getAllSharesForUserAndCategoryId(int categoryId, int ownerUserId) {
        return dslContext.select(PROMPT_CATEGORY_SHARES.CATEGORY_ID, PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID,
                        PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID, PROMPT_CATEGORY_SHARES.CREATED_AT)
                .from(PROMPT_CATEGORY_SHARES)
                .where(PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(categoryId))
                .and(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.eq(ownerUserId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNotNull())
                .orderBy(PROMPT_CATEGORY_SHARES.CREATED_AT)
                .fetch(r -> new PromptCategoryShare(null, r.value1(), r.value2(), r.value3(), r.value4()));
    }

    /** The workspace users an owner shared one category with. */
    public List<Integer> getAllSharedWithIdsForUserAndCategory(int categoryId, int ownerUserId) {
        return dslContext.select(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID)
                .from(PROMPT_CATEGORY_SHARES)
                .where(PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(categoryId))
                .and(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.eq(ownerUserId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNotNull())
                .fetchInto(Integer.class);
    }

    /** The owner of a category of the workspace; null when it has none or is not in the workspace. */
    public Integer getCategoryOwner(int categoryId, int workspaceId) {
        return dslContext.select(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID)
                .from(PROMPT_CATEGORY_SHARES)
                .join(PROMPT_CATEGORIES).on(PROMPT_CATEGORIES.ID.eq(PROMPT_CATEGORY_SHARES.CATEGORY_ID))
                .where(PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(categoryId))
                .and(PROMPT_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.isNull())
                .limit(1)
                .fetchOptionalInto(Integer.class)
                .orElse(null);
    }

    /** Stops sharing the owner's category with one user. */
    public void deleteShareForOwnerAndCategory(int ownerUserId, int categoryId, int sharedWithUserId) {
        dslContext.deleteFrom(PROMPT_CATEGORY_SHARES)
                .where(PROMPT_CATEGORY_SHARES.CATEGORY_ID.eq(categoryId))
                .and(PROMPT_CATEGORY_SHARES.CREATED_BY_USER_ID.eq(ownerUserId))
                .and(PROMPT_CATEGORY_SHARES.SHARED_WITH_USER_ID.eq(sharedWithUserId))
                .execute();
    }
}
