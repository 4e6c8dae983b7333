/*
 * The archivable entity kinds that keep their own list of archive statuses (reasons). Each names
 * its URL slug, its default system statuses and the tables that hold its statuses and entities.
 */
package com.calvitra.archivestatus;

import static com.calvitra.documentstore.db.Tables.CONTRACT_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_ARCHIVE_STATUSES;

import com.calvitra.archivestatus.repository.ArchiveStatusTableDescriptor;
import com.calvitra.documentstore.db.Tables;

import java.util.List;

/**
 * Each constant overrides describe with the same thirteen-argument order: the status table and its
 * id, workspace, name, system-flag, creator, updater, last-update and lock columns, then the
 * entity table with its workspace, status-reference and archived-at columns. A new kind needs a
 * slug, a defaults list and its columns in that order.
 */
public enum ArchiveStatusEntityType {
    /**
     * Statuses live in their own table, while each archived entity row holds the chosen status id
     * and its archive time.
     */
    TRACKED_OPPORTUNITY("tracked-opportunity", ArchiveStatusDefaults.TRACKED_OPPORTUNITY) {
        @Override
        ArchiveStatusTableDescriptor describe() {
            return new ArchiveStatusTableDescriptor(
                    OPPORTUNITY_ARCHIVE_STATUSES, OPPORTUNITY_ARCHIVE_STATUSES.ID, OPPORTUNITY_ARCHIVE_STATUSES.WORKSPACE_ID, OPPORTUNITY_ARCHIVE_STATUSES.NAME,
                    OPPORTUNITY_ARCHIVE_STATUSES.IS_SYSTEM, OPPORTUNITY_ARCHIVE_STATUSES.CREATED_BY, OPPORTUNITY_ARCHIVE_STATUSES.UPDATED_BY,
                    OPPORTUNITY_ARCHIVE_STATUSES.LAST_UPDATED, OPPORTUNITY_ARCHIVE_STATUSES.LOCKED,
                    OPPORTUNITY, OPPORTUNITY.WORKSPACE_ID, OPPORTUNITY.ARCHIVE_STATUS_ID, OPPORTUNITY.ARCHIVED_AT);
        }
    },
    PROPOSAL("proposal", ArchiveStatusDefaults.PROPOSAL) {
        @Override
        ArchiveStatusTableDescriptor describe() {
            return new ArchiveStatusTableDescriptor(
                    PROPOSAL_ARCHIVE_STATUSES, PROPOSAL_ARCHIVE_STATUSES.ID, PROPOSAL_ARCHIVE_STATUSES.WORKSPACE_ID, PROPOSAL_ARCHIVE_STATUSES.NAME,
                    PROPOSAL_ARCHIVE_STATUSES.IS_SYSTEM, PROPOSAL_ARCHIVE_STATUSES.CREATED_BY, PROPOSAL_ARCHIVE_STATUSES.UPDATED_BY,
                    PROPOSAL_ARCHIVE_STATUSES.LAST_UPDATED, PROPOSAL_ARCHIVE_STATUSES.LOCKED,
                    Tables.PROPOSAL, Tables.PROPOSAL.WORKSPACE_ID, Tables.PROPOSAL.ARCHIVE_STATUS_ID, Tables.PROPOSAL.ARCHIVED_AT);
        }
    },
    CONTRACT("contract", ArchiveStatusDefaults.CONTRACT) {
        @Override
        ArchiveStatusTableDescriptor describe() {
            return new ArchiveStatusTableDescriptor(
                    CONTRACT_ARCHIVE_STATUSES, CONTRACT_ARCHIVE_STATUSES.ID, CONTRACT_ARCHIVE_STATUSES.WORKSPACE_ID, CONTRACT_ARCHIVE_STATUSES.NAME,
                    CONTRACT_ARCHIVE_STATUSES.IS_SYSTEM, CONTRACT_ARCHIVE_STATUSES.CREATED_BY, CONTRACT_ARCHIVE_STATUSES.UPDATED_BY,
                    CONTRACT_ARCHIVE_STATUSES.LAST_UPDATED, CONTRACT_ARCHIVE_STATUSES.LOCKED,
                    Tables.CONTRACT, Tables.CONTRACT.WORKSPACE_ID, Tables.CONTRACT.ARCHIVE_STATUS_ID, Tables.CONTRACT.ARCHIVED_AT);
        }
    },
    MISC_ANALYSIS("misc-analysis", ArchiveStatusDefaults.MISC_ANALYSIS) {
        @Override
        ArchiveStatusTableDescriptor describe() {
            return new ArchiveStatusTableDescriptor(
                    MISC_ANALYSIS_ARCHIVE_STATUSES, MISC_ANALYSIS_ARCHIVE_STATUSES.ID, MISC_ANALYSIS_ARCHIVE_STATUSES.WORKSPACE_ID, MISC_ANALYSIS_ARCHIVE_STATUSES.NAME,
                    MISC_ANALYSIS_ARCHIVE_STATUSES.IS_SYSTEM, MISC_ANALYSIS_ARCHIVE_STATUSES.CREATED_BY, MISC_ANALYSIS_ARCHIVE_STATUSES.UPDATED_BY,
                    MISC_ANALYSIS_ARCHIVE_STATUSES.LAST_UPDATED, MISC_ANALYSIS_ARCHIVE_STATUSES.LOCKED,
                    Tables.MISC_ANALYSIS, Tables.MISC_ANALYSIS.WORKSPACE_ID, Tables.MISC_ANALYSIS.ARCHIVE_STATUS_ID, Tables.MISC_ANALYSIS.ARCHIVED_AT);
        }
    };

    private final String slug;
    private final List<String> defaultNames;
    /**
     * Not final, because getDescriptor fills it on first use. Each constant is a single instance,
     * so every caller shares the value.
     */
    private ArchiveStatusTableDescriptor descriptor;

    /**
     * Enum constructors run when the type is initialised, before any descriptor exists.
     */
    ArchiveStatusEntityType(String slug, List<String> defaultNames) {
        this.slug = slug;
        this.defaultNames = defaultNames;
    }

    /**
     * Package-private. getDescriptor calls it and stores the result, so later calls on the same
     * thread reuse that one descriptor.
     */
    abstract ArchiveStatusTableDescriptor describe();

    /**
     * Returns the slug as given to the constructor, for example tracked-opportunity for
     * TRACKED_OPPORTUNITY.
     */
    public String getSlug() {
        return slug;
    }

    /**
     * Returns the list from ArchiveStatusDefaults as is; no copy is made here.
     */
    public List<String> getDefaultNames() {
        return defaultNames;
    }

    /**
     * Built on first use, so the jOOQ tables are only touched once a query needs them.
     */
    public ArchiveStatusTableDescriptor getDescriptor() {
        // No locking is used, so concurrent first calls may each run describe and store a
        // descriptor naming the same tables and columns.
        if (descriptor == null) {
            descriptor = describe();
        }
        return descriptor;
    }
}
