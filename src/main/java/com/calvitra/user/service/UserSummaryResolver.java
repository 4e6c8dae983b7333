/*
 * Looks up the names of users by username, ignoring case, across the whole installation.
 */
package com.calvitra.user.service;

import static com.calvitra.documentstore.db.tables.Users.USERS;

import com.calvitra.user.dto.UserSummary;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UserSummaryResolver {

    private final DSLContext dslContext;

    /**
     * The known users among the names, keyed by the name as given (in the order given); unknown
     * names are left out.
     */
    public Map<String, UserSummary> resolveUnscoped(Collection<String> userNames) {
        Map<String, UserSummary> result = new LinkedHashMap<>();
        if (userNames == null || userNames.isEmpty()) {
            return result;
        }
        List<String> lower = userNames.stream().filter(Objects::nonNull)
                .map(name -> name.toLowerCase(Locale.ROOT)).distinct().toList();
        if (lower.isEmpty()) {
            return result;
        }
        Map<String, UserSummary> byLower = new LinkedHashMap<>();
        dslContext.select(USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(USERS)
                .where(DSL.lower(USERS.USER_NAME).in(lower))
                .forEach(r -> byLower.put(r.value1().toLowerCase(Locale.ROOT),
                        new UserSummary(r.value1(), r.value2(), r.value3())));
        for (String name : userNames) {
            if (name != null && byLower.containsKey(name.toLowerCase(Locale.ROOT))) {
                result.put(name, byLower.get(name.toLowerCase(Locale.ROOT)));
            }
        }
        return result;
    }
}
