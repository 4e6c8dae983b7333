package com.calvitra.watchwords.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.styleguide.dto.TermListGuideRef;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A watchword list with its categories of watchwords, its types (the workspace's watchword list
 * categories it is filed under), lock state and the style guides using it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordListResponse {

    private UUID id;
    /** The row's integer key, used only for the type link rows. */
    @JsonIgnore
    private int internalId;
    private String name;
    private String description;
    @Builder.Default
    private List<WatchWordCategory> categories = new ArrayList<>();
    @Builder.Default
    private List<WatchWordListType> types = new ArrayList<>();
    @Builder.Default
    private List<TermListGuideRef> usedBy = new ArrayList<>();
    private boolean defaultList;
    private boolean locked;
    private String lockedBy;
    /** True when the list is locked by the user the response was built for. */
    private boolean lockedByCurrentUser;
    private String createdBy;
    private String updatedBy;
    private OffsetDateTime updatedOn;

    /** One category of watchwords inside a list. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WatchWordCategory {
        private String id;
        private String name;
        @Builder.Default
        private List<WatchWord> terms = new ArrayList<>();
    }

    /** One watchword: the term, why it is flagged, what to use instead, and when it applies. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WatchWord {
        private String id;
        private String term;
        private String description;
        @Builder.Default
        private List<String> changeTo = new ArrayList<>();
        private boolean caseSensitive;
        private String language;
    }

    /** A workspace watchword list category (type) the list is filed under. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WatchWordListType {
        private UUID id;
        private String name;
    }
}
