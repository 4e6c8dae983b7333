/*
 * Stores and reads a per-scope SharePoint site policy row and the list of sites allowed under that
 * scope, both keyed by the same scope key. A policy is created with insertPolicyIfAbsent,
 * row-locked with lockPolicy, rewritten with updatePolicy, and its site list is changed with the
 * delete and insert methods. Because the lock is taken with SELECT ... FOR UPDATE, a
 * read-modify-write of one scope is only serialised when these calls share one surrounding
 * transaction.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.SharepointAllowedSites.SHAREPOINT_ALLOWED_SITES;
import static com.calvitra.documentstore.db.tables.SharepointSitePolicies.SHAREPOINT_SITE_POLICIES;

import com.calvitra.collection.domain.SharepointPolicyScope;
import com.calvitra.documentstore.db.tables.pojos.SharepointAllowedSites;
import com.calvitra.documentstore.db.tables.pojos.SharepointSitePolicies;
import com.calvitra.documentstore.db.tables.records.SharepointAllowedSitesRecord;
import com.calvitra.documentstore.db.tables.records.SharepointSitePoliciesRecord;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Result;
import org.springframework.stereotype.Repository;

/**
 * Persistence for admin policy state and SharePoint allowed sites.
 */
@Repository
@RequiredArgsConstructor
public class SharepointSitePolicyRepository {

    /**
     * Every query goes through this jOOQ context, so all methods join whatever transaction the
     * caller has open.
     */
    private final DSLContext dslContext;

    /**
     * Returns empty only when no policy row exists for the key; a policy with zero allowed sites
     * still yields a result with an empty list.
     */
    public Optional<PolicyWithSites> findPolicyWithSites(final String scopeKey) {
        // A left join returns one row per allowed site, or a single row with null site columns
        // when the policy has none, each row carrying the policy columns.
        final Result<?> rows = dslContext.select()
                .from(SHAREPOINT_SITE_POLICIES)
                .leftJoin(SHAREPOINT_ALLOWED_SITES)
                .on(SHAREPOINT_ALLOWED_SITES.SCOPE_KEY.eq(SHAREPOINT_SITE_POLICIES.SCOPE_KEY))
                .where(SHAREPOINT_SITE_POLICIES.SCOPE_KEY.eq(scopeKey))
                .orderBy(SHAREPOINT_ALLOWED_SITES.SITE_NAME.asc(), SHAREPOINT_ALLOWED_SITES.SITE_ID.asc())
                .fetch();
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        // Every row repeats the same policy columns, so the first row is enough to build the
        // policy.
        final var policy = rows.get(0)
                .into(SHAREPOINT_SITE_POLICIES)
                .into(SharepointSitePolicies.class);
        // Drops the null-site row that the left join produces for a policy with no sites; the
        // name-then-id ordering from the query is kept.
        final List<SharepointAllowedSites> sites = rows.stream()
                .filter(row -> row.get(SHAREPOINT_ALLOWED_SITES.SITE_ID) != null)
                .map(row -> row.into(SHAREPOINT_ALLOWED_SITES).into(SharepointAllowedSites.class))
                .toList();
        return Optional.of(new PolicyWithSites(policy, sites));
    }

    /**
     * Creates an unrestricted policy at revision 0 with both audit pairs set to the same user and
     * time. ON CONFLICT DO NOTHING on the scope key leaves an existing row, its revision and its
     * flags untouched, so repeated calls are harmless. Calling it before lockPolicy ensures there
     * is a row to lock.
     */
    @SuppressWarnings("unchecked")
    public void insertPolicyIfAbsent(final SharepointPolicyScope scope,
                                     final String username,
                                     final LocalDateTime now) {
        dslContext.insertInto(SHAREPOINT_SITE_POLICIES)
                .set(SHAREPOINT_SITE_POLICIES.SCOPE_KEY, scope.scopeKey())
                .set(SHAREPOINT_SITE_POLICIES.WORKSPACE_ID, scope.workspaceId())
                .set(SHAREPOINT_SITE_POLICIES.RESTRICTED, false)
                .set(SHAREPOINT_SITE_POLICIES.REQUIRES_RESELECTION, false)
                .set(SHAREPOINT_SITE_POLICIES.REVISION, 0L)
                .set(SHAREPOINT_SITE_POLICIES.CREATED_AT, now)
                .set(SHAREPOINT_SITE_POLICIES.CREATED_BY, username)
                .set(SHAREPOINT_SITE_POLICIES.UPDATED_AT, now)
                .set(SHAREPOINT_SITE_POLICIES.UPDATED_BY, username)
                .onConflict(SHAREPOINT_SITE_POLICIES.SCOPE_KEY)
                .doNothing()
                .execute();
    }

    /**
     * SELECT ... FOR UPDATE makes concurrent callers for the same scope wait until the holding
     * transaction ends. Returns null when no policy row exists.
     */
    public SharepointSitePolicies lockPolicy(final String scopeKey) {
        final SharepointSitePoliciesRecord locked = dslContext.selectFrom(SHAREPOINT_SITE_POLICIES)
                .where(SHAREPOINT_SITE_POLICIES.SCOPE_KEY.eq(scopeKey))
                .forUpdate()
                .fetchOne();
        return locked == null ? null : locked.into(SharepointSitePolicies.class);
    }

    /**
     * Writes only the mutable columns, selected by scope key; workspace and creation fields stay
     * as inserted. The revision is stored exactly as given, so any increment is the caller's job.
     */
    @SuppressWarnings("unchecked")
    public void updatePolicy(final SharepointSitePolicies policy) {
        dslContext.update(SHAREPOINT_SITE_POLICIES)
                .set(SHAREPOINT_SITE_POLICIES.RESTRICTED, policy.getRestricted())
                .set(SHAREPOINT_SITE_POLICIES.REQUIRES_RESELECTION, policy.getRequiresReselection())
                .set(SHAREPOINT_SITE_POLICIES.REVISION, policy.getRevision())
                .set(SHAREPOINT_SITE_POLICIES.UPDATED_AT, policy.getUpdatedAt())
                .set(SHAREPOINT_SITE_POLICIES.UPDATED_BY, policy.getUpdatedBy())
                .where(SHAREPOINT_SITE_POLICIES.SCOPE_KEY.eq(policy.getScopeKey()))
                .execute();
    }

    /**
     * Same ordering as findPolicyWithSites: site name ascending, site id breaking ties.
     */
    public List<SharepointAllowedSites> findSites(final String scopeKey) {
        return dslContext.selectFrom(SHAREPOINT_ALLOWED_SITES)
                .where(SHAREPOINT_ALLOWED_SITES.SCOPE_KEY.eq(scopeKey))
                .orderBy(SHAREPOINT_ALLOWED_SITES.SITE_NAME.asc(), SHAREPOINT_ALLOWED_SITES.SITE_ID.asc())
                .fetchInto(SharepointAllowedSites.class);
    }

    /**
     * Returns the number of rows removed, 0 when the scope had no sites.
     */
    public int deleteAllSites(final String scopeKey) {
        return dslContext.deleteFrom(SHAREPOINT_ALLOWED_SITES)
                .where(SHAREPOINT_ALLOWED_SITES.SCOPE_KEY.eq(scopeKey))
                .execute();
    }

    public int deleteSites(final String scopeKey, final Collection<String> siteIds) {
        // An empty id set removes nothing, so the method returns 0 without running a query.
        if (siteIds.isEmpty()) {
            return 0;
        }
        return dslContext.deleteFrom(SHAREPOINT_ALLOWED_SITES)
                .where(SHAREPOINT_ALLOWED_SITES.SCOPE_KEY.eq(scopeKey)
                        .and(SHAREPOINT_ALLOWED_SITES.SITE_ID.in(siteIds)))
                .execute();
    }

    /**
     * Does nothing for an empty collection; otherwise sends one batch of inserts.
     */
    public void insertSites(final Collection<SharepointAllowedSites> sites) {
        if (sites.isEmpty()) {
            return;
        }
        final List<SharepointAllowedSitesRecord> records = sites.stream()
                .map(site -> {
                    final SharepointAllowedSitesRecord record =
                            dslContext.newRecord(SHAREPOINT_ALLOWED_SITES);
                    // Copies the pojo's values into a record attached to this context, which
                    // batchInsert needs to execute it.
                    record.from(site);
                    return record;
                })
                .toList();
        dslContext.batchInsert(records).execute();
    }

    public record PolicyWithSites(SharepointSitePolicies policy, List<SharepointAllowedSites> sites) {
    }
}
