package com.calvitra.watchwords.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a watchword list save. The categories replace the stored ones; a null types list leaves
 * the type links unchanged.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateWatchWordListRequest {

    @NotBlank
    private String name;
    private String description;
    private List<WatchWordListResponse.WatchWordCategory> categories;
    private List<WatchWordListResponse.WatchWordListType> types;
}
