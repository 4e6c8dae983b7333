/*
 * Fills in the names of the users that responses refer to. The actor fields of every item are
 * collected, all usernames are resolved in one lookup, and each field is replaced with the
 * resolved user; a user that no longer exists keeps the bare username.
 */
package com.calvitra.user.service;

import com.calvitra.user.dto.UserSummary;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ActorEnricher {

    private final UserSummaryResolver userSummaryResolver;

    public <T> void enrich(T item, List<ActorField<T>> fields) {
        if (item != null) {
            enrich(List.of(item), fields);
        }
    }

    public <T> void enrich(Collection<? extends T> items, List<ActorField<T>> fields) {
        if (items == null || items.isEmpty() || fields == null || fields.isEmpty()) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (T item : items) {
            for (ActorField<T> field : fields) {
                UserSummary user = field.getter().apply(item);
                if (user != null && user.userName() != null) {
                    names.add(user.userName());
                }
            }
        }
        if (names.isEmpty()) {
            return;
        }
        Map<String, UserSummary> resolved = userSummaryResolver.resolveUnscoped(names);
        for (T item : items) {
            for (ActorField<T> field : fields) {
                UserSummary user = field.getter().apply(item);
                if (user != null && resolved.containsKey(user.userName())) {
                    field.setter().accept(item, resolved.get(user.userName()));
                }
            }
        }
    }
}
