/*
 * Turns user names into the users comments show: display name ("First Last", else the user name)
 * and whether they are still an active (licensed) member of the workspace. Names are matched
 * ignoring case; names of no known user are left out of the result.
 */
package com.calvitra.comment.service;

import static com.calvitra.documentstore.db.Tables.USERS;

import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.repository.CommentReadRepository;
import com.calvitra.notification.fanout.NotificationLabelResolver;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CommentUserResolver {

    private final DSLContext dslContext;
    private final CommentReadRepository commentReadRepository;

    /** The known users among the names, keyed by the name as given. */
    public Map<String, CommentUser> resolve(Collection<String> userNames, int workspaceId) {
        Set<String> names = userNames.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (names.isEmpty()) {
            return Map.of();
        }
        Map<String, CommentUser> byLowerName = new HashMap<>();
        Set<String> active = commentReadRepository.findActiveMemberUserNames(names, workspaceId).stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        dslContext.select(USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(USERS)
                .where(DSL.lower(USERS.USER_NAME).in(names.stream().map(name -> name.toLowerCase(Locale.ROOT)).toList()))
                .fetch()
                .forEach(row -> {
                    String lower = row.value1().toLowerCase(Locale.ROOT);
                    byLowerName.put(lower, new CommentUser(row.value1(),
                            NotificationLabelResolver.displayName(row.value1(), row.value2(), row.value3()),
                            active.contains(lower)));
                });
        Map<String, CommentUser> users = new LinkedHashMap<>();
        for (String name : names) {
            CommentUser user = byLowerName.get(name.toLowerCase(Locale.ROOT));
            if (user != null) {
                users.put(name, user);
            }
        }
        return users;
    }
}
