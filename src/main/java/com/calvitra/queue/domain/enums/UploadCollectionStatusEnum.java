/*
 * Statuses of an upload collection. CREATED and IN_PROGRESS count as incomplete, and
 * getIncompleteStatuses returns them as one shared, immutable list built with List.of.
 */
package com.calvitra.queue.domain.enums;

import java.util.List;

public enum UploadCollectionStatusEnum {
    CREATED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;
    private static final List<UploadCollectionStatusEnum> INCOMPLETE_STATUSES =
            List.of(CREATED, IN_PROGRESS);
    public static List<UploadCollectionStatusEnum> getIncompleteStatuses() {
        return INCOMPLETE_STATUSES;
    }
}
