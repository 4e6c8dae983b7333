/*
 * The workspace activity log (workspace_activity): records events of the current request's user
 * and workspace, and reads them back for the activity statistics, the per-user usage counts and
 * the tracking export; a sign-in also goes to the activity log (activity_log). Event types are
 * workspace_activity.type_id values; the usage counts read uploads, analyses and downloads.
 */
package com.calvitra.common.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.SortDirection;
import com.calvitra.common.repository.WorkspaceActivityRepository;
import com.calvitra.documentstore.db.tables.records.WorkspaceActivityRecord;
import com.calvitra.entity.Context;
import com.calvitra.usagedashboard.workspace.Column;
import com.calvitra.usagedashboard.workspace.DateFilter;
import com.calvitra.workspaceactivity.WorkspaceActivity;
import com.calvitra.workspaceactivity.WorkspaceActivityColumn;
import com.calvitra.workspaceactivity.dto.ActivityStatsResponse;
import com.calvitra.workspaceactivity.dto.UserUsageStatsResponse;
import com.calvitra.workspaceactivity.util.UserUsageAction;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceActivity.WORKSPACE_ACTIVITY;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

@Slf4j
@Service
public class WorkspaceActivityService {

    /** type_id of a document upload (as written by the upload pipeline). */
    public static final int UPLOAD_EVENT = 1;
    /** type_id of a document (re-)analysis. */
    public static final int ANALYSIS_EVENT = 2;
    /** type_id of a report or document download. */
    public static final int DOWNLOAD_EVENT = 3;
    /** type_id of a username/password sign-in. */
    public static final int SIGN_IN_EVENT = 20;

    /**
     * Reads query workspace_activity directly through jOOQ, while writes go through
     * workspaceActivityRepository.
     */
    private final DSLContext dslContext;
    private final WorkspaceActivityRepository workspaceActivityRepository;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    public WorkspaceActivityService(DSLContext dslContext, WorkspaceActivityRepository workspaceActivityRepository,
                                    ContextManagerService contextManagerService, ActivityLogService activityLogService) {
        this.dslContext = dslContext;
        this.workspaceActivityRepository = workspaceActivityRepository;
        this.contextManagerService = contextManagerService;
        this.activityLogService = activityLogService;
    }

    /** Records a folder event of the current user in the current workspace. */
    public void logFolderEvent(int typeId, String description) throws SQLException {
        // The workspace and the username both come from the current request's context; the last
        // two logActivity arguments are passed as null.
        Context context = contextManagerService.getContext();
        workspaceActivityRepository.logActivity(context.getWorkspaceId(), context.getUsername(), typeId, description,
                null, null);
    }

    /**
     * Records that the current user signed in to the current workspace, here and in the activity
     * log, where the usage figures count sign-ins.
     */
    public void logSignIn() throws SQLException {
        Context context = contextManagerService.getContext();
        // Without a context or a chosen workspace, nothing is recorded in either log.
        if (context == null || context.getWorkspaceId() == null) {
            return;
        }
        // The workspace_activity row is written first; if it throws SQLException, the activity-log
        // record below is not made either.
        workspaceActivityRepository.logActivity(context.getWorkspaceId(), context.getUsername(), SIGN_IN_EVENT,
                "Signed in", null, null);
        activityLogService.record(ActivityEvent.builder()
                .actor(context.getUsername())
                .workspace(context.getWorkspaceId())
                .area(Area.SYSTEM).subArea(SubArea.AUTH).action(ActionType.LOGIN)
                .describedAs(ActivityEventDescription.USER_AUTH_LOGIN)
                .build());
    }

    /** The events of the current workspace, sorted by the column. */
    public List<ActivityStatsResponse> getActivityStats(WorkspaceActivityColumn column, SortDirection order) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Events come only from the context's workspace. A row without a timestamp is reported
        // with date 0.
        return dslContext.selectFrom(WORKSPACE_ACTIVITY)
                .where(WORKSPACE_ACTIVITY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(sortField(column, order))
                .fetch(row -> ActivityStatsResponse.builder()
                        .date(row.getEventTimestamp() == null ? 0 : row.getEventTimestamp().toInstant().toEpochMilli())
                        .event(row.getDescription())
                        .username(row.getUserName())
                        .build());
    }

    /**
     * Per member of the current workspace: uploads, analyses and downloads, over the period of the
     * filter, and the time of the member's last event; users are sorted by the chosen column.
     */
    public UserUsageStatsResponse getUserUsage(UserUsageAction action, Column column, SortDirection order,
                                               DateFilter filter) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Members are keyed by lower-cased username, so an event whose user name differs only in
        // case still counts for the member. The LinkedHashMap keeps the members' query order, and
        // the stable sort leaves ties in that order.
        Map<String, UserUsageStatsResponse.UserUsage> usage = new LinkedHashMap<>();
        // Only workspace members that have a users row appear, each starting with whatever counts
        // and lastActive the builder leaves unset.
        dslContext.select(WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(WORKSPACE_USERS.join(USERS).on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME)))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .forEach(r -> usage.put(r.value1().toLowerCase(), UserUsageStatsResponse.UserUsage.builder()
                        .username(r.value1()).firstName(r.value2()).lastName(r.value3()).build()));

        // With a filter that has days, only events at or after now minus that many days count; for
        // example, days = 7 keeps the last 7 × 24 hours. A null filter or null days reads every
        // event of the workspace.
        for (WorkspaceActivityRecord event : dslContext.selectFrom(WORKSPACE_ACTIVITY)
                .where(WORKSPACE_ACTIVITY.WORKSPACE_ID.eq(workspaceId))
                .and(filter == null || filter.getDays() == null ? DSL.noCondition()
                        : WORKSPACE_ACTIVITY.EVENT_TIMESTAMP.ge(OffsetDateTime.now().minusDays(filter.getDays())))
                .fetch()) {
            // Events with no user name, or from users who are not members of the workspace, are
            // skipped entirely.
            UserUsageStatsResponse.UserUsage user = event.getUserName() == null ? null : usage.get(event.getUserName().toLowerCase());
            if (user == null) {
                continue;
            }
            // A null type_id becomes -1, which matches none of the three counted types. Any event
            // type, sign-ins (20) included, still moves lastActive forward, even though only types
            // 1, 2 and 3 increase counters.
            int type = event.getTypeId() == null ? -1 : event.getTypeId();
            // Only the requested kind is counted; with action DOWNLOAD, for example, uploads and
            // analyses keep their initial values.
            if (type == UPLOAD_EVENT && counts(action, UserUsageAction.UPLOAD)) {
                user.setFilesUploaded(user.getFilesUploaded() + 1);
            } else if (type == ANALYSIS_EVENT && counts(action, UserUsageAction.ANALYSIS)) {
                user.setFilesAnalysed(user.getFilesAnalysed() + 1);
            } else if (type == DOWNLOAD_EVENT && counts(action, UserUsageAction.DOWNLOAD)) {
                user.setFilesDownloaded(user.getFilesDownloaded() + 1);
            }
            if (event.getEventTimestamp() != null) {
                long time = event.getEventTimestamp().toInstant().toEpochMilli();
                // Keeps the latest epoch millisecond seen, whatever order the rows arrive in;
                // events at 1000 and 3000 leave 3000.
                if (user.getLastActive() == null || user.getLastActive() < time) {
                    user.setLastActive(time);
                }
            }
        }

        // A null column sorts by files uploaded.
        Comparator<UserUsageStatsResponse.UserUsage> byColumn = switch (column == null ? Column.FILES_UPLOADED : column) {
            case USER -> Comparator.comparing(UserUsageStatsResponse.UserUsage::getUsername, String.CASE_INSENSITIVE_ORDER);
            case FILES_UPLOADED -> Comparator.comparingInt(UserUsageStatsResponse.UserUsage::getFilesUploaded);
            case FILES_ANALYSED -> Comparator.comparingInt(UserUsageStatsResponse.UserUsage::getFilesAnalysed);
            case FILES_DOWNLOADED -> Comparator.comparingInt(UserUsageStatsResponse.UserUsage::getFilesDownloaded);
            // Members without any timestamped event have a null lastActive. nullsFirst puts them
            // first when ascending, and because reversed() also reverses that placement, they come
            // last when descending.
            case LAST_ACTIVE -> Comparator.comparing(UserUsageStatsResponse.UserUsage::getLastActive,
                    Comparator.nullsFirst(Comparator.naturalOrder()));
        };
        List<UserUsageStatsResponse.UserUsage> users = usage.values().stream()
                .sorted(order == SortDirection.ASC ? byColumn : byColumn.reversed())
                .toList();
        return UserUsageStatsResponse.builder().action(action).users(users).build();
    }

    /** The workspace's events between the two dates (inclusive), oldest first. */
    public List<WorkspaceActivity> getActivityInterval(int workspaceId, Date start, Date end) {
        // Both ends of between are inclusive. The dates are converted in the server's default
        // zone, which leaves the instants themselves unchanged.
        return dslContext.selectFrom(WORKSPACE_ACTIVITY)
                .where(WORKSPACE_ACTIVITY.WORKSPACE_ID.eq(workspaceId))
                .and(WORKSPACE_ACTIVITY.EVENT_TIMESTAMP.between(toOffset(start), toOffset(end)))
                .orderBy(WORKSPACE_ACTIVITY.EVENT_TIMESTAMP.asc())
                .fetch(WorkspaceActivity::getWorkspaceActivityFromRecord);
    }

    /**
     * A null or ALL request counts every kind; otherwise only the matching kind counts.
     */
    private static boolean counts(UserUsageAction requested, UserUsageAction kind) {
        return requested == null || requested == UserUsageAction.ALL || requested == kind;
    }

    private static SortField<?> sortField(WorkspaceActivityColumn column, SortDirection order) {
        // A null column sorts by event time. DOC_SET sorts by folder id.
        Field<?> field = switch (column == null ? WorkspaceActivityColumn.EVENT_TIMESTAMP : column) {
            case DESCRIPTION -> WORKSPACE_ACTIVITY.DESCRIPTION;
            case DOC_SET -> WORKSPACE_ACTIVITY.FOLDER_ID;
            case USER -> WORKSPACE_ACTIVITY.USER_NAME;
            case EVENT_TIMESTAMP -> WORKSPACE_ACTIVITY.EVENT_TIMESTAMP;
        };
        // Anything but ASC, null included, gives a descending sort.
        return order == SortDirection.ASC ? field.asc() : field.desc();
    }

    private static OffsetDateTime toOffset(Date date) {
        // Only the offset representation changes; the point in time is the same, so comparisons
        // against the timestamp column are not shifted.
        return date.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }
}
