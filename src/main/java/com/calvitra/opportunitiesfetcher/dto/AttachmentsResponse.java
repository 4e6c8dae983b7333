package com.calvitra.opportunitiesfetcher.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The fetcher's overall attachment status of a notice ("ready", "failed" or pending) and its items. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AttachmentsResponse(String status, List<AttachmentItem> items) {

    public AttachmentsResponse {
        items = items == null ? List.of() : List.copyOf(items);
    }
}
