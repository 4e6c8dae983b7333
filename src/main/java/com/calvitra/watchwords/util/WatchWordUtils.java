package com.calvitra.watchwords.util;

import com.calvitra.watchwords.dto.WatchWordListResponse;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class WatchWordUtils {

    private WatchWordUtils() {
    }

    /**
     * The trimmed name when no other list of the workspace has it (ignoring case), otherwise the
     * name with the first free " (n)" suffix, n from 1. The list with id {@code currentId} (the one
     * being saved) does not count as a clash, so a list can keep its own name.
     */
    public static String resolveUniqueWatchWordListName(String name, UUID currentId,
                                                        List<WatchWordListResponse> existingLists) {
        String base = name == null ? "" : name.trim();
        Set<String> taken = existingLists.stream()
                .filter(list -> !Objects.equals(list.getId(), currentId))
                .map(WatchWordListResponse::getName)
                .filter(Objects::nonNull)
                .map(existing -> existing.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        if (!taken.contains(base.toLowerCase(Locale.ROOT))) {
            return base;
        }
        int suffix = 1;
        while (taken.contains((base + " (" + suffix + ")").toLowerCase(Locale.ROOT))) {
            suffix++;
        }
        return base + " (" + suffix + ")";
    }
}
