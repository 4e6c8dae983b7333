/*
 * After-commit notifications, on the collection-editor-added hook: new editors hear about it
 * only once the transaction commits (nothing on rollback), the actor never does, and a workspace
 * that switched the notification off gets none.
 */
package com.calvitra.notification.collectioneditor;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;
import com.calvitra.notification.settings.repository.NotificationSettingsRepository;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Wraps each notifier call in a TransactionTemplate on the application's transaction manager, so
 * the test decides whether it commits or rolls back, and then counts NOTIFICATION rows directly.
 */
class CollectionEditorAddedNotifierTest extends IntegrationTest {

    @Autowired
    private CollectionEditorAddedNotifier notifier;

    @Autowired
    private NotificationSettingsRepository settingsRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void editorsAreNotifiedAfterCommitOnly() {
        // Actor and editor are workspace user ids, the same ids collectionNotices matches against
        // RECIPIENT_USER_ID.
        int workspaceId = createWorkspace();
        int actor = workspaceUserId(workspaceId, createMember(workspaceId, "Ada", "Actor"));
        int editor = workspaceUserId(workspaceId, createMember(workspaceId, "Eve", "Editor"));
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);

        // Inside the still-open transaction nothing is visible yet, and setRollbackOnly then
        // discards the work, so collection 41 must have no notification after the block either.
        transaction.executeWithoutResult(status -> {
            notifier.notifyEditorsAdded(workspaceId, 41, "Past bids", Set.of(actor, editor), actor);
            assertThat(collectionNotices(editor, 41)).isZero();
            status.setRollbackOnly();
        });
        assertThat(collectionNotices(editor, 41)).isZero();

        // This transaction commits: the editor gets exactly one notification for collection 42,
        // while the actor, though included in the editor set, gets none.
        transaction.executeWithoutResult(status ->
                notifier.notifyEditorsAdded(workspaceId, 42, "Past bids", Set.of(actor, editor), actor));
        assertThat(collectionNotices(editor, 42)).isEqualTo(1);
        assertThat(collectionNotices(actor, 42)).isZero();
        // jOOQ's fetchOne throws if more than one row matches, so this also confirms that the
        // rolled-back call left no row for the editor; the expected message combines the actor's
        // first and last name with the collection name in quotes.
        assertThat(dsl.select(NOTIFICATION.MESSAGE).from(NOTIFICATION)
                .where(NOTIFICATION.RECIPIENT_USER_ID.eq(editor)).fetchOne(NOTIFICATION.MESSAGE))
                .isEqualTo("Ada Actor made you an Editor of \"Past bids\"");

        // With the workspace setting switched off, a committed call for collection 43 creates
        // nothing.
        settingsRepository.upsertCollectionEditorAddedEnabled(workspaceId, false, actor);
        transaction.executeWithoutResult(status ->
                notifier.notifyEditorsAdded(workspaceId, 43, "Past bids", Set.of(editor), actor));
        assertThat(collectionNotices(editor, 43)).isZero();
    }

    /**
     * Counts only COLLECTION_EDITOR_ADDED rows for one recipient on one COLLECTION entity id.
     */
    private int collectionNotices(int recipient, int collectionId) {
        return dsl.fetchCount(NOTIFICATION, NOTIFICATION.RECIPIENT_USER_ID.eq(recipient)
                .and(NOTIFICATION.ENTITY_TYPE.eq("COLLECTION")).and(NOTIFICATION.ENTITY_ID.eq(collectionId))
                .and(NOTIFICATION.TYPE.eq("COLLECTION_EDITOR_ADDED")));
    }
}
