/*
 * @-mention autocomplete: licensed members of the caller's workspace whose user name, first name,
 * last name or full name starts with the query (ignoring case), at most 10, by display name. A
 * blank query lists the first 10 members.
 */
package com.calvitra.comment.service;

import static com.calvitra.documentstore.db.Tables.ROLES;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.USER_ROLES;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.dto.MentionCandidatesResponse;
import com.calvitra.common.ContextManagerService;
import com.calvitra.enums.Roles;
import com.calvitra.notification.fanout.NotificationLabelResolver;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MentionCandidateService {

    /**
     * The limit is applied after sorting, so the result is the first 10 matches by display name,
     * not the first 10 rows the database returns.
     */
    static final int MAX_CANDIDATES = 10;

    private final DSLContext dslContext;
    private final ContextManagerService contextManagerService;

    public MentionCandidatesResponse search(String query) {
        // The workspace comes from the current thread's request context, so a context must already
        // be set before search is called.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // A null query counts as blank, and trimming means " ann " searches for "ann".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // For example, "a_b" becomes "a\_b%", so the underscore matches only itself and does not
        // stand for any single character.
        String prefix = escapeLike(q) + "%";
        // With a blank query there is no filter, so every USER-role member qualifies. The
        // full-name test joins first and last name with one space, so "ann sm" matches Ann Smith.
        Condition matches = q.isEmpty() ? DSL.noCondition()
                : DSL.lower(WORKSPACE_USERS.USER_NAME).like(prefix, '\\')
                .or(DSL.lower(USERS.FIRST_NAME).like(prefix, '\\'))
                .or(DSL.lower(USERS.LAST_NAME).like(prefix, '\\'))
                .or(DSL.lower(DSL.concat(USERS.FIRST_NAME, DSL.inline(" "), USERS.LAST_NAME)).like(prefix, '\\'));
        // The left join keeps members who have no users row, whose names then reach displayName as
        // null. selectDistinct merges the duplicate rows that several matching role rows would
        // give. Every candidate is marked active.
        List<CommentUser> candidates = dslContext.selectDistinct(WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(WORKSPACE_USERS)
                .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                .leftJoin(USERS).on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))
                .and(matches)
                .fetch(row -> new CommentUser(row.value1(),
                        NotificationLabelResolver.displayName(row.value1(), row.value2(), row.value3()), true))
                .stream()
                .sorted(Comparator.comparing(CommentUser::displayName, String.CASE_INSENSITIVE_ORDER))
                .limit(MAX_CANDIDATES)
                .toList();
        // The response echoes the query as given, untrimmed and possibly null.
        return new MentionCandidatesResponse(query, candidates);
    }

    /**
     * Backslashes are escaped first, so the backslashes added for % and _ are not doubled.
     */
    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
