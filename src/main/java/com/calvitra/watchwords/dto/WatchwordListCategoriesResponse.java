package com.calvitra.watchwords.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The workspace's watchword list categories and who, if anyone, is editing them. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchwordListCategoriesResponse {

    @Builder.Default
    private List<WatchwordListCategory> categories = new ArrayList<>();
    private boolean locked;
    private String lockedBy;
}
