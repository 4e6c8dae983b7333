/*
 * The hourly deadline sweep (the scheduled checkDeadlines): an owner hears once about an
 * opportunity due within the workspace's lead time, once about one whose deadline just passed, and
 * nothing about one due beyond the lead time; a second sweep repeats nothing.
 */
package com.calvitra.notification.deadline;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_OWNERS;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.IntegrationTest;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Calls checkDeadlines directly rather than waiting for its schedule, against opportunities
 * inserted at fixed offsets from the current time.
 */
class DeadlineNotificationSchedulerTest extends IntegrationTest {

    @Autowired
    private DeadlineNotificationScheduler scheduler;

    @Test
    void ownersAreRemindedOnceAndToldWhenTheDeadlinePassed() {
        int workspaceId = createWorkspace();
        String owner = createMember(workspaceId, "Olga", "Owner");
        int ownerId = workspaceUserId(workspaceId, owner);
        // The due dates fall on both sides of the lead time, which the settings test shows is 7
        // days for a new workspace: +2 days is inside it, −1 hour has already passed, and +30 days
        // is beyond it.
        OffsetDateTime now = OffsetDateTime.now();
        int dueSoon = ownedOpportunity(workspaceId, ownerId, now.plusDays(2));
        int justPassed = ownedOpportunity(workspaceId, ownerId, now.minusHours(1));
        int dueLater = ownedOpportunity(workspaceId, ownerId, now.plusDays(30));

        // Two sweeps in a row; the exact counts of 1 below show that the second one adds nothing.
        scheduler.checkDeadlines();
        scheduler.checkDeadlines();

        assertThat(notices(ownerId, dueSoon, "DEADLINE_REMINDER")).isEqualTo(1);
        assertThat(notices(ownerId, justPassed, "DEADLINE_PASSED")).isEqualTo(1);
        // A passed deadline produces only the passed notice, not a reminder as well.
        assertThat(notices(ownerId, justPassed, "DEADLINE_REMINDER")).isZero();
        // For the far deadline, any notification on that opportunity would fail the test, whatever
        // its recipient or type.
        assertThat(dsl.fetchCount(NOTIFICATION, NOTIFICATION.ENTITY_ID.eq(dueLater)
                .and(NOTIFICATION.ENTITY_TYPE.eq("OPPORTUNITY")))).isZero();
        // fetchOne requires exactly one notification for dueSoon; its message starts with the
        // opportunity title and states the remaining days.
        assertThat(dsl.select(NOTIFICATION.MESSAGE).from(NOTIFICATION)
                .where(NOTIFICATION.ENTITY_ID.eq(dueSoon)).fetchOne(NOTIFICATION.MESSAGE))
                .startsWith("Reminder target").contains("is due in 2 days");
    }

    /**
     * Writes the opportunity titled "Reminder target", its due date in the manual details table
     * and its owner link, and returns the opportunity id.
     */
    private int ownedOpportunity(int workspaceId, int ownerId, OffsetDateTime dueDate) {
        int id = dsl.insertInto(OPPORTUNITY).set(OPPORTUNITY.WORKSPACE_ID, workspaceId)
                .set(OPPORTUNITY.TITLE, "Reminder target").returning(OPPORTUNITY.ID).fetchOne(OPPORTUNITY.ID);
        dsl.insertInto(OPPORTUNITY_DETAILS_MANUAL).set(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID, id)
                .set(OPPORTUNITY_DETAILS_MANUAL.DUE_DATE, dueDate).execute();
        dsl.insertInto(OPPORTUNITY_OWNERS).set(OPPORTUNITY_OWNERS.OPPORTUNITY_ID, id)
                .set(OPPORTUNITY_OWNERS.WORKSPACE_USER_ID, ownerId).execute();
        return id;
    }

    /**
     * Counts one recipient's notifications of one type on one opportunity id; unlike the dueLater
     * query, it does not filter by entity type.
     */
    private int notices(int recipientId, int opportunityId, String type) {
        return dsl.fetchCount(NOTIFICATION, NOTIFICATION.RECIPIENT_USER_ID.eq(recipientId)
                .and(NOTIFICATION.ENTITY_ID.eq(opportunityId)).and(NOTIFICATION.TYPE.eq(type)));
    }
}
