/*
 * Runs an hourly sweep that sends deadline reminders and passed-deadline notices for entities in
 * each workspace. One query fetches every deadline between a fixed look-back and the broadest lead
 * time of any workspace. Each deadline is then tested against its own workspace's lead time and
 * the look-back window. A notice is sent only after the repository grants a claim for that entity,
 * notice kind and deadline instant, which keeps overlapping sweeps from sending it twice. The
 * claim is released when nothing was delivered, so a later sweep can try again.
 */
package com.calvitra.notification.deadline;

import com.calvitra.notification.connection.ConnectedUserResolver;
import com.calvitra.notification.deadline.repository.EntityDeadlineRepository;
import com.calvitra.notification.deadline.repository.NotificationDeadlineNoticeRepository;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;
import com.calvitra.notification.settings.repository.NotificationSettingsRepository;
import com.calvitra.targetref.TargetRef;
import com.calvitra.utils.DisplayDateFormats;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class DeadlineNotificationScheduler {

    /**
     * With hourly sweeps, a deadline stays inside the passed-notice window for six consecutive
     * runs. A notice whose claim was released therefore gets several more chances before the
     * window moves past it.
     */
    private static final int PASSED_NOTICE_WINDOW_HOURS = 6;

    private final EntityDeadlineRepository entityDeadlineRepository;
    private final NotificationDeadlineNoticeRepository notificationDeadlineNoticeRepository;
    private final NotificationSettingsRepository notificationSettingsRepository;
    private final ConnectedUserResolver connectedUserResolver;
    private final InAppNotificationService inAppNotificationService;
    private final NotificationLabelResolver notificationLabelResolver;

    /** Hourly, on the hour. */
    @Scheduled(cron = "0 0 * * * *")
    public void checkDeadlines() {
        // The sweep instant comes from the system clock and its default offset. That offset also
        // sets the dates shown in messages.
        checkDeadlines(OffsetDateTime.now());
    }

    /**
     * Performs one sweep at the given instant. The query is bounded by the passed-notice window behind and the
     * broadest reminder lead time ahead.
     */
    void checkDeadlines(OffsetDateTime now) {
        int reminders = 0;
        int passed = 0;
        // Caches each workspace's lead time for this sweep only, so the setting is read once per
        // workspace rather than once per deadline.
        Map<Integer, Integer> leadTimeDaysByWorkspace = new HashMap<>();
        // look back over recently passed deadlines and ahead by the maximum lead time
        OffsetDateTime windowStart = now.minusHours(PASSED_NOTICE_WINDOW_HOURS);
        // Using the maximum lead time lets one query cover every workspace; the narrower
        // per-workspace lead time is applied by isDueForReminder.
        OffsetDateTime windowEnd = now.plusDays(notificationSettingsRepository.getMaxDeadlineLeadTimeDays());
        for (EntityDeadline deadline : entityDeadlineRepository.findDeadlinesBetween(windowStart, windowEnd)) {
            try {
                int leadTimeDays = leadTimeDaysByWorkspace.computeIfAbsent(
                        deadline.workspaceId(), notificationSettingsRepository::getDeadlineLeadTimeDays);
                // an upcoming deadline inside the lead-time window gets a reminder; one that has just passed gets a single notice
                if (isDueForReminder(deadline, now, leadTimeDays) && sendIfClaimed(
                        deadline, "DEADLINE_REMINDER",
                        NotificationType.DEADLINE_REMINDER, now)) {
                    reminders++;
                }
                if (hasJustPassed(deadline, now) && sendIfClaimed(
                        deadline, "DEADLINE_PASSED",
                        NotificationType.DEADLINE_PASSED, now)) {
                    passed++;
                }
            } catch (Exception e) {
                log.warn("Skipping deadline notices for entityType={}, entityId={} after an error",
                        deadline.entityType(), deadline.entityId(), e);
            }
        }
        // Nothing is logged on quiet sweeps, which keeps the hourly job from logging every hour.
        if (reminders > 0 || passed > 0) {
            log.info("Deadline notification check: sent {} reminder notice(s), {} passed-deadline notice(s)",
                    reminders, passed);
        }
    }

    /** A reminder is due for an upcoming deadline within the lead-time window. */
    private boolean isDueForReminder(EntityDeadline deadline, OffsetDateTime now, int leadTimeDays) {
        // For example, with now at 12:00 Monday and a lead time of 2, deadlines after 12:00 Monday
        // up to and including 12:00 Wednesday qualify. A deadline exactly at now goes to
        // hasJustPassed instead.
        return deadline.deadlineAt().isAfter(now)
                && !deadline.deadlineAt().isAfter(now.plusDays(leadTimeDays));
    }

    /** A passed-deadline notice is due once the deadline falls inside the catch-up window, including its instant. */
    private boolean hasJustPassed(EntityDeadline deadline, OffsetDateTime now) {
        // For example, with now at 12:00, a deadline at 12:00 counts as passed, one at 06:00 is
        // excluded and one just after 06:00 is included.
        return !deadline.deadlineAt().isAfter(now)
                && deadline.deadlineAt().isAfter(now.minusHours(PASSED_NOTICE_WINDOW_HOURS));
    }

    /**
     * Claims the (entity, kind, deadline) notice and then sends it to the connected users. A notice that cannot be
     * claimed is skipped. The claim is released when nothing was delivered or sending threw, so a later sweep can
     * retry; otherwise the claim is kept.
     */
    private boolean sendIfClaimed(EntityDeadline deadline, String noticeKind, NotificationType type,
                                  OffsetDateTime now) {
        // A false result means the notice for this entity, kind and deadline instant is already
        // claimed, for example by an earlier sweep.
        boolean claimed = notificationDeadlineNoticeRepository.claim(
                deadline.entityType(), deadline.entityId(), noticeKind, deadline.deadlineAt());
        if (!claimed) {
            return false;
        }
        DeliveryOutcome outcome;
        try {
            outcome = notifyConnectedUsers(deadline, type, now);
        } catch (RuntimeException e) {
            notificationDeadlineNoticeRepository.release(
                    deadline.entityType(), deadline.entityId(), noticeKind, deadline.deadlineAt());
            throw e;
        }
        // This covers both no connected users and every create failing. A passed notice can be
        // retried only while it stays inside the six-hour window; a reminder can be retried until
        // the deadline itself.
        if (outcome.delivered() == 0) {
            notificationDeadlineNoticeRepository.release(
                    deadline.entityType(), deadline.entityId(), noticeKind, deadline.deadlineAt());
            return false;
        }
        // A partial delivery keeps the claim, so the recipients whose create failed are not
        // retried by later sweeps.
        if (outcome.delivered() < outcome.attempted()) {
            log.warn("Deadline notice {} for entityType={}, entityId={} reached {} of {} recipients",
                    noticeKind, deadline.entityType(), deadline.entityId(),
                    outcome.delivered(), outcome.attempted());
        }
        return true;
    }

    /** Resolves the connected users and raises one notification each; returns how many were attempted and delivered. */
    private DeliveryOutcome notifyConnectedUsers(EntityDeadline deadline, NotificationType type,
                                                  OffsetDateTime now) {
        Set<Integer> recipientUserIds = connectedUserResolver.resolve(deadline.workspaceId(),
                deadline.entityType(), deadline.entityId());
        // Returning early avoids building the message and resolving the label when no one will
        // receive them.
        if (recipientUserIds.isEmpty()) {
            return new DeliveryOutcome(0, 0);
        }
        // The message depends only on the deadline, type and sweep instant, so one instance serves
        // every recipient.
        NotificationMessage message = buildMessage(deadline, type, now);
        // build the entity segment once and reuse it across the fan-out
        String entityLabel = notificationLabelResolver.resolveEntityLabel(
                deadline.workspaceId(), deadline.entityType(), deadline.entityId(), fallbackEntityLabel(deadline));
        int delivered = 0;
        for (Integer recipientUserId : recipientUserIds) {
            if (notifyOne(deadline, type, recipientUserId, message, entityLabel)) {
                delivered++;
            }
        }
        // Attempted is the number of resolved recipients, and delivered counts only the creates
        // that returned a notification.
        return new DeliveryOutcome(recipientUserIds.size(), delivered);
    }

    /** Raises one notification, returning whether it was delivered; a per-recipient failure is logged and swallowed. */
    private boolean notifyOne(EntityDeadline deadline, NotificationType type, Integer recipientUserId,
                              NotificationMessage message, String entityLabel) {
        // A system event with no actor, so the actor segment is null and only the entity label
        // fills the message.
        try {
            // an empty result means no notification was created
            return inAppNotificationService.create(NotificationCreateRequest.builder()
                    .workspaceId(deadline.workspaceId())
                    .recipientUserId(recipientUserId)
                    .type(type)
                    .entityType(deadline.entityType().name())
                    .entityId(deadline.entityId())
                    .systemEvent(true)
                    .messageSegments(message, null, entityLabel)
                    .targetRef(TargetRef.forEntity(deadline.entityType(), deadline.entityId()))
                    .build()).isPresent();
        } catch (RuntimeException e) {
            log.warn("Failed to raise deadline notice for recipientUserId={}, entityType={}, entityId={}",
                    recipientUserId, deadline.entityType(), deadline.entityId(), e);
            return false;
        }
    }

    /** The last-resort label for a deadline entity when the resolver yields nothing. */
    private String fallbackEntityLabel(EntityDeadline deadline) {
        // Lower-casing with Locale.ROOT keeps the result independent of the server's default
        // locale; a constant named ABC gives "This abc".
        return "This " + deadline.entityType().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the notice text: a due phrase for reminders, otherwise the date the deadline passed, both taken in the
     * sweep instant's offset.
     */
    private NotificationMessage buildMessage(EntityDeadline deadline, NotificationType type, OffsetDateTime now) {
        // Any type other than DEADLINE_REMINDER gets the passed-deadline wording.
        if (type == NotificationType.DEADLINE_REMINDER) {
            return NotificationMessage.aboutEntity("", " is due " + dueInPhrase(deadline, now));
        }
        return NotificationMessage.aboutEntity("", " passed its deadline on "
                + DisplayDateFormats.DATE.format(deadlineDateInSweepZone(deadline, now)));
    }

    /** "today", "tomorrow" or "in N days", from the sweep's date to the deadline date. */
    private String dueInPhrase(EntityDeadline deadline, OffsetDateTime now) {
        // Counts calendar dates, not elapsed hours. With now at 23:00 Monday and the deadline at
        // 01:00 Tuesday in the same offset, days is 1, so the text says "tomorrow" though only two
        // hours remain.
        long days = ChronoUnit.DAYS.between(now.toLocalDate(), deadlineDateInSweepZone(deadline, now));
        if (days <= 0) {
            return "today";
        }
        return days == 1 ? "tomorrow" : "in " + days + " days";
    }

    private LocalDate deadlineDateInSweepZone(EntityDeadline deadline, OffsetDateTime now) {
        // Converting the deadline into the sweep's offset puts both dates on the same calendar, so
        // a deadline stored in another offset is not shifted to the wrong day.
        return deadline.deadlineAt().withOffsetSameInstant(now.getOffset()).toLocalDate();
    }

    /**
     * Carries the two counts sendIfClaimed needs to decide between releasing the claim, keeping
     * it, or keeping it and warning about a partial send.
     */
    private record DeliveryOutcome(int attempted, int delivered) {
    }
}
